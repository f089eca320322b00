/*
 * Maps each rule status to the text stored for it: NOT_ENABLE to "0" and ENABLE to "1".
 */
package kd.epm.eb.common.orm;

/**
 * 业务规则状态（eb_bizruleset.status）
 */
public enum EbBizrulesetStatusEnum {
    NOT_ENABLE("0"),
    ENABLE("1");

    private final String dbStatusString;

    EbBizrulesetStatusEnum(String dbStatusString) {
        this.dbStatusString = dbStatusString;
    }

    public String getDbStatusString() {
        return dbStatusString;
    }
}
