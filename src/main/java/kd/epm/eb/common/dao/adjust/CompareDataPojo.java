package kd.epm.eb.common.dao.adjust;

public class CompareDataPojo {
    private int row;
    private String preiod;

    public int getRow() {
        return row;
    }

    public String getPreiod() {
        return preiod;
    }
}
