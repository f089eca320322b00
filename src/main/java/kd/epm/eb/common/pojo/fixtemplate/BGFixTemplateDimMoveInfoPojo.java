/*
 * Exposes, through getters only, two integer lists (col and row) and a string-to-string map named
 * areaRangeChange. All three start null.
 */
package kd.epm.eb.common.pojo.fixtemplate;

import java.util.List;
import java.util.Map;

public class BGFixTemplateDimMoveInfoPojo {
    private List<Integer> col;
    private List<Integer> row;
    private Map<String, String> areaRangeChange;

    public List<Integer> getCol() {
        return col;
    }

    public List<Integer> getRow() {
        return row;
    }

    public Map<String, String> getAreaRangeChange() {
        return areaRangeChange;
    }
}
