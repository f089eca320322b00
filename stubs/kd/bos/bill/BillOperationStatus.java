// Stand-in for the host platform: the status a bill is opened in, with its number (as OperationStatus's).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0),
    EDIT(1);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
