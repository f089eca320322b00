package kd.epm.eb.common.versioncopy;

public enum CopyConditionTypeEnum {
    TAR("tar"),
    NORMAL("normal"),
    SRC("src");

    private final String number;

    CopyConditionTypeEnum(String number) {
        this.number = number;
    }

    public Object getCode() {
        return null;
    }
}
