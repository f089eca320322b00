package kd.epm.eb.spread.template.spreadmanager;

/** The metric member on a row or column, with its data type, decimals and sign. */
public class MetricCellDimMember extends CellDimMember {

    public MetricCellDimMember() {
        setMetric(true);
    }

    public MetricCellDimMember(boolean isleaf, String dimMemberNumber) {
        super(isleaf, dimMemberNumber);
        setMetric(true);
    }


    private int datatype;
    private String decimalnum;
    private Object sign;

    public Integer getDatatype() {
        return datatype;
    }

    public String getDecimalnum() {
        return decimalnum;
    }

    public Object getSign() {
        return sign;
    }

    public void setDatatype(Integer datatype) {
        this.datatype = datatype;
    }
}
