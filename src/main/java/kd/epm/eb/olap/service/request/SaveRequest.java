package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;

public class SaveRequest {

    private List<BGCell> datas = new ArrayList<>();
    private Object viewMap;

    public List<BGCell> getDatas() {
        return datas;
    }

    public Object getViewMap() {
        return viewMap;
    }

    public void setDatas(List<BGCell> arg0) {
        this.datas = arg0;
    }
}
