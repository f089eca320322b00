package kd.epm.eb.common.applybill;

public enum ApplyBillType {
    ;

    private final String number;

    ApplyBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return number;
    }

    public Object getBillPlugin() {
        return null;
    }
}
