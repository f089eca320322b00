package kd.epm.eb.spread.template.headerarea;

import java.util.Map;

public interface IHeaderAreaSetting {

    void setHeaderAreaInfo(HeaderAreaInfo arg0);

    void setHeaderTable(Map<String,Object> arg0);
}
