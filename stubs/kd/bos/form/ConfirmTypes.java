// Stand-in for the host platform: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default(0), Save(1);

    private final int value;

    ConfirmTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
