package kd.epm.eb.spread.template.headerarea;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultHeaderAreaSetting implements IHeaderAreaSetting {

    private HeaderAreaInfo headerAreaInfo;
    private Map<String,Object> headerTable = new LinkedHashMap<>();

    public void setHeaderAreaInfo(HeaderAreaInfo arg0) {
        this.headerAreaInfo = arg0;
    }

    public void setHeaderTable(Map<String,Object> arg0) {
        this.headerTable = arg0;
    }
}
