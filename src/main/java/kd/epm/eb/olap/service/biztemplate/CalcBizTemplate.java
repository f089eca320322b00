package kd.epm.eb.olap.service.biztemplate;

public class CalcBizTemplate {

    private boolean returnChangeData;

    public static CalcBizTemplate newInstance() {
        throw new UnsupportedOperationException("newInstance");
    }

    public void setReturnChangeData(boolean arg0) {
        this.returnChangeData = arg0;
    }
}
