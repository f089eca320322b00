package kd.epm.eb.olap.service.biztemplate;

import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.SaveRequest;

public class SaveBizTemplate {

    public List<BGCell> doService(SaveRequest arg0) {
        throw new UnsupportedOperationException("doService");
    }

    public static SaveBizTemplate newInstance() {
        throw new UnsupportedOperationException("newInstance");
    }
}
