package kd.epm.eb.spread.template.spreadmanager;

public class MetricCellDimMember extends CellDimMember {

    private int datatype;
    private Object decimalnum;
    private String dimMemberNumber;
    private Object sign;

    public int getDatatype() {
        return datatype;
    }

    public Object getDecimalnum() {
        return decimalnum;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public Object getSign() {
        return sign;
    }
}
