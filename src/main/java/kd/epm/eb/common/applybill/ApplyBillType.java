package kd.epm.eb.common.applybill;

/** Types of budget application bills: number kept in the bill's billtype, the caption, and the plug-in the bill form runs. */
public enum ApplyBillType {
    APPLY("apply", "预算申请单", "kd.epm.eb.formplugin.applybill.BgApplyBillPlugin"),
    ADJUST("adjust", "预算调整单", "kd.epm.eb.formplugin.applybill.BgAdjustBillPlugin"),
    ADJUST_APPLY("adjustapply", "预算调剂单", "kd.epm.eb.formplugin.applybill.BgAdjustApplyBillPlugin");

    private final String number;
    private final String name;
    private final String billPlugin;

    ApplyBillType(String number, String name, String billPlugin) {
        this.number = number;
        this.name = name;
        this.billPlugin = billPlugin;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getBillPlugin() {
        return billPlugin;
    }

    /** The type of the number; the application bill for an unknown one. */
    public static ApplyBillType getBillTypeByNumber(String number) {
        for (ApplyBillType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return APPLY;
    }
}
