package kd.epm.eb.olap.service.biztemplate;

import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.request.SaveRequest;

public class SaveBizTemplate {

    private OlapWriteOption olapWriteOption;

    public List<BGCell> doService(SaveRequest arg0) {
        throw new UnsupportedOperationException("doService");
    }

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    public void setOlapWriteOption(OlapWriteOption arg0) {
        this.olapWriteOption = arg0;
    }
}
