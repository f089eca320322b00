package kd.epm.eb.common.analysereport.constants;

public enum UnitEnum {
    ;

    private final String number;

    UnitEnum(String number) {
        this.number = number;
    }

    public Object getUnit() {
        return null;
    }
}
