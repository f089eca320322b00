/*
 * One storage type, STORAGE, coded "1", whose code getIndex returns.
 */
package kd.epm.eb.common.enums;

public enum StorageTypeEnum {
    STORAGE("1", "storage");

    private final String code;
    private final String name;

    StorageTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
