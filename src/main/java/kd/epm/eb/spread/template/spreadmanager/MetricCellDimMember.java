package kd.epm.eb.spread.template.spreadmanager;

public class MetricCellDimMember extends CellDimMember {

    private int datatype;
    private String decimalnum;
    private Object sign;

    public int getDatatype() {
        return datatype;
    }

    public String getDecimalnum() {
        return decimalnum;
    }

    public Object getSign() {
        return sign;
    }

    public void setDatatype(Integer arg0) {
        this.datatype = (int) arg0;
    }
}
