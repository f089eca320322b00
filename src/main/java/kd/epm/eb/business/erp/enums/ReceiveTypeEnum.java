package kd.epm.eb.business.erp.enums;

/**
 * How a received record is taken in: to be added, marked for adding, mapped to an existing record, referenced, already received, or to be checked.
 */
public enum ReceiveTypeEnum {
    NEEDNEW("needNew"),
    MARKEDNEW("markedNew"),
    SETEDMAPPING("setedMapping"),
    REFERENCE("reference"),
    RECEIVED("received"),
    CHECK("check");

    private final String value;

    ReceiveTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a stored value, or null. */
    public static ReceiveTypeEnum getByValue(String value) {
        for (ReceiveTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
