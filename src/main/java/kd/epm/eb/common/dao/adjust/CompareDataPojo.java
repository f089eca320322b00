package kd.epm.eb.common.dao.adjust;

public class CompareDataPojo {
    private Object row;
    private String preiod;

    public Object getRow() {
        return row;
    }

    public String getPreiod() {
        return preiod;
    }
}
