package kd.epm.eb.common.olapdao;

public class FloatRows {
    private String number;
    private Object floatDims;
    private int seq;
    private String rangeType;

    public String getNumber() {
        return number;
    }

    public Object getFloatDims() {
        return floatDims;
    }

    public int getSeq() {
        return seq;
    }

    public String getRangeType() {
        return rangeType;
    }
}
