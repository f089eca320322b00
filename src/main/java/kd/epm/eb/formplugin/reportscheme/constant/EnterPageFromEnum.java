package kd.epm.eb.formplugin.reportscheme.constant;

/**
 * Where the report preparation page was opened from.
 */
public enum EnterPageFromEnum {
    NORMAL("normal"),
    APPROVE("approve"),
    MSGAPPROVE("msgapprove");

    private final String code;

    EnterPageFromEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
