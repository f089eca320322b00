/*
 * Maps the status codes "0" to "4", stored as strings, to statuses with localized names.
 * getEnumByIndex returns null for an unknown or null code.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.bos.dataentity.resource.ResManager;

/** The status of an execute record (field "executestatus"): "0" is running. */
public enum ExecuteStatusEnum {
    EXECUTING("0", "执行中"),
    SUCCESS("1", "执行成功"),
    FAILED("2", "执行失败"),
    PARTFAILED("3", "部分失败"),
    CANCEL("4", "取消执行");

    private final String index;
    private final String name;

    ExecuteStatusEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // The resource key is built from the code, e.g. "ExecuteStatusEnum_2" for FAILED, and the
        // Chinese name is the fallback text.
        return ResManager.loadKDString(name, "ExecuteStatusEnum_" + index, "epm-eb-formplugin");
    }

    public static ExecuteStatusEnum getEnumByIndex(String index) {
        for (ExecuteStatusEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
