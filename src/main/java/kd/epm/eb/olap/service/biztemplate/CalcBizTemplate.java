package kd.epm.eb.olap.service.biztemplate;

import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

public class CalcBizTemplate {

    private boolean returnChangeData;

    public List<BGCell> doService(AlgoCalcRequest arg0) {
        throw new UnsupportedOperationException("doService");
    }

    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    public void setReturnChangeData(boolean arg0) {
        this.returnChangeData = arg0;
    }
}
