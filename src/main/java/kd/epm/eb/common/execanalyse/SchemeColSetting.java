/*
 * A serializable bean holding one column's settings: display name, description, visibility,
 * analysis info, id and number, a new flag, order, owning scheme, formula, a raw data map and the
 * column type. Each field has one getter and one setter. Because the object is serialized, every
 * value it holds, including the map's contents, must itself be serializable.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.Map;

/** A column of an execution analysis scheme; kept serialized in the page cache while it is edited. */
public class SchemeColSetting implements Serializable {
    /**
     * Kept at 1 so that copies serialized earlier still read back after compatible field changes;
     * changing it makes those copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String showName;
    private String desc;
    /**
     * A Boolean, so null (unset) is distinct from false.
     */
    private Boolean show;
    private String analyseInfo;
    private Long id;
    private String number;
    /**
     * Exposed as getNew and setNew, and defaults to false.
     */
    private boolean isNew;
    /**
     * Defaults to 0 when it is never set.
     */
    private int order;
    private Long schemeId;
    private String formula;
    /**
     * A raw Map with no type arguments; serialization fails if it holds a value that is not
     * serializable.
     */
    private Map dataMap;
    /**
     * An enum, so serialization stores the constant's name, and renaming a constant breaks copies
     * stored earlier.
     */
    private SchemeColType colType;

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public String getAnalyseInfo() {
        return analyseInfo;
    }

    public void setAnalyseInfo(String analyseInfo) {
        this.analyseInfo = analyseInfo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean getNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Map getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map dataMap) {
        this.dataMap = dataMap;
    }

    public SchemeColType getColType() {
        return colType;
    }

    public void setColType(SchemeColType colType) {
        this.colType = colType;
    }
}
