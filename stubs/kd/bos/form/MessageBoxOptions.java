// Stand-in for the host platform: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    None(0), OK(1), OKCancel(2), YesNo(3), YesNoCancel(4);

    private final int value;

    MessageBoxOptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
