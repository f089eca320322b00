package kd.epm.eb.common.dimension.property;

public enum PropertyEnum {
    LIST("list"),
    DATE("date"),
    TEXT("text");

    private final String number;

    PropertyEnum(String number) {
        this.number = number;
    }

    public String getType() {
        return number;
    }
}
