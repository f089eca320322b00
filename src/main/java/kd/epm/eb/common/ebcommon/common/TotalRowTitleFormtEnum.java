/*
 * Maps each title format to its stored string, from "0" for REPORT to "5" for SIMPLENUMBER in
 * declaration order; there is no lookup back from the string here.
 */
package kd.epm.eb.common.ebcommon.common;

/**
 * 合计行标题的格式：index 为存储值
 */
public enum TotalRowTitleFormtEnum {
    REPORT("0"),
    NONE("1"),
    NAME("2"),
    SIMPLE("3"),
    NAMENUMBER("4"),
    SIMPLENUMBER("5");

    private final String index;

    TotalRowTitleFormtEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
