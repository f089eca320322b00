package kd.epm.eb.common.templateperm;

public enum EntityTypeEnum {
    DEFINED_PROPERTY("defined_property"),
    ENTITY("entity");

    private final String number;

    EntityTypeEnum(String number) {
        this.number = number;
    }

    public Object getCode() {
        return null;
    }
}
