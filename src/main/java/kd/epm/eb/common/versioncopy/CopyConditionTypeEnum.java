/*
 * Enumerates three version-copy condition types, each with a string code ("0" to "2") that getCode
 * returns and a display name.
 */
package kd.epm.eb.common.versioncopy;

public enum CopyConditionTypeEnum {
    NORMAL("0", "普通"),
    SRC("1", "源"),
    TAR("2", "目标");

    private final String code;
    private final String name;

    CopyConditionTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
