package kd.epm.eb.common.utils.lock;

public enum LimiterBizEnum {
    REPORT_OPEN("1", "report open"),
    TEMPLATE_OPEN("2", "template open"),
    PERMISSION_QUERY("3", "permission query");

    private final String code;
    private final String name;

    LimiterBizEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
