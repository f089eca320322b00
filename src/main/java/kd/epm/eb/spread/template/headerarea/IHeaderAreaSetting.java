/*
 * Setter-only contract for a header area's info and header table.
 */
package kd.epm.eb.spread.template.headerarea;

import java.util.Map;

public interface IHeaderAreaSetting {

    void setHeaderAreaInfo(HeaderAreaInfo headerAreaInfo);

    void setHeaderTable(Map<String,Object> headerTable);
}
