/*
 * Carries what opening the dynamic titles of a fixed template's area needs, as a serializable bean
 * with no logic: the area's range and start position as strings, its column dimension numbers, the
 * row header count, the model id, and the lists of dynamic and localized titles.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FixTemplateDynTitleOpenPojo implements Serializable {
    /**
     * Fixed, so a serialized copy still loads after the class changes, as long as the field
     * changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String areaRangeString;
    /**
     * The lists start empty, so their getters return a non-null list until a setter stores null;
     * each setter keeps the list it is given rather than a copy, so later changes to that list
     * show here.
     */
    private List<String> coldimStringList = new ArrayList<>();
    private List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList = new ArrayList<>();
    private List<FixTemplateDynTitle> fixTemplateDynTitleList = new ArrayList<>();
    private Long modelIdLong;
    /**
     * Null until set; the setter takes an int, so once it has been called this is never null
     * again.
     */
    private Integer rowHeaderSizeInteger;
    private String startPositionString;

    public String getAreaRangeString() {
        return areaRangeString;
    }

    public List<String> getColdimStringList() {
        return coldimStringList;
    }

    public List<FixTemplateDynLocalStringTitle> getFixTemplateDynLocalStringTitleList() {
        return fixTemplateDynLocalStringTitleList;
    }

    public List<FixTemplateDynTitle> getFixTemplateDynTitleList() {
        return fixTemplateDynTitleList;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Integer getRowHeaderSizeInteger() {
        return rowHeaderSizeInteger;
    }

    public String getStartPositionString() {
        return startPositionString;
    }

    public void setAreaRangeString(String areaRangeString) {
        this.areaRangeString = areaRangeString;
    }

    public void setColdimStringList(List<String> coldimStringList) {
        this.coldimStringList = coldimStringList;
    }

    public void setFixTemplateDynTitleList(List<FixTemplateDynTitle> fixTemplateDynTitleList) {
        this.fixTemplateDynTitleList = fixTemplateDynTitleList;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public void setRowHeaderSizeInteger(int rowHeaderSizeInteger) {
        this.rowHeaderSizeInteger = rowHeaderSizeInteger;
    }

    public void setStartPositionString(String startPositionString) {
        this.startPositionString = startPositionString;
    }

    public void setFixTemplateDynLocalStringTitleList(List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList) {
        this.fixTemplateDynLocalStringTitleList = fixTemplateDynLocalStringTitleList;
    }
}
