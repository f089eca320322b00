package kd.epm.eb.olap.service.biztemplate;

public class CalcBizTemplate {

    private boolean returnChangeData;

    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    public void setReturnChangeData(boolean arg0) {
        this.returnChangeData = arg0;
    }
}
