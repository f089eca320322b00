package kd.epm.eb.olap.service.request;

import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;

public class SaveRequest {

    private List<BGCell> datas;
    private Object viewMap;

    public List<BGCell> getDatas() {
        return datas;
    }

    public Object getViewMap() {
        return viewMap;
    }
}
