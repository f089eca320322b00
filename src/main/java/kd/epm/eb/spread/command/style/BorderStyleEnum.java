package kd.epm.eb.spread.command.style;

public enum BorderStyleEnum {

    ;

    public static Object getBorderStyleByIndex(int arg0) {
        throw new UnsupportedOperationException("getBorderStyleByIndex");
    }
}
