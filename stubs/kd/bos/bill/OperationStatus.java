// Stand-in for the host platform: the status a form is opened in, with its number.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW(0),
    EDIT(1),
    VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
