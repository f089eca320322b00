/*
 * A serializable bag of display settings, filled and read only through its accessors, with no
 * checks. The maps start empty so callers can put into them at once. The getters return the stored
 * maps themselves, and the setters accept any map, null included.
 */
package kd.epm.eb.formplugin.report.designer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The display settings of a shared report query: member display, decimals per metric, data unit,
 * empty rows and columns, and which dimensions show.
 */
public class ShareSettingDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberShowType;
    /**
     * Values are boxed, so a metric missing from the map gives null on get, not 0.
     */
    private Map<String, Integer> metricDisplay = new HashMap<>(16);
    private String dataUnit;
    /**
     * Both hide flags are Strings, so what counts as on is decided by the code that writes and
     * reads them.
     */
    private String hideEmptyDataRow;
    private String hideEmptyDatCol;
    private Map<String, String> dimVisible = new HashMap<>(16);

    public String getMemberShowType() {
        return memberShowType;
    }

    public void setMemberShowType(String memberShowType) {
        this.memberShowType = memberShowType;
    }

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map<String, Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getHideEmptyDataRow() {
        return hideEmptyDataRow;
    }

    public void setHideEmptyDataRow(String hideEmptyDataRow) {
        this.hideEmptyDataRow = hideEmptyDataRow;
    }

    public String getHideEmptyDatCol() {
        return hideEmptyDatCol;
    }

    public void setHideEmptyDatCol(String hideEmptyDatCol) {
        this.hideEmptyDatCol = hideEmptyDatCol;
    }

    public Map<String, String> getDimVisible() {
        return dimVisible;
    }

    public void setDimVisible(Map<String, String> dimVisible) {
        this.dimVisible = dimVisible;
    }
}
