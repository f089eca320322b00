package kd.epm.eb.spread.template.afix.multisetting;

import java.util.ArrayList;
import java.util.List;

public class FixTemplateDynTitleOpenPojo {

    private String areaRangeString;
    private List<String> coldimStringList = new ArrayList<>();
    private List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList = new ArrayList<>();
    private List<FixTemplateDynTitle> fixTemplateDynTitleList = new ArrayList<>();
    private Long modelIdLong;
    private Integer rowHeaderSizeInteger;
    private Object startPositionString;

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

    public Object getStartPositionString() {
        return startPositionString;
    }

    public void setAreaRangeString(String arg0) {
        this.areaRangeString = arg0;
    }

    public void setColdimStringList(List<String> arg0) {
        this.coldimStringList = arg0;
    }

    public void setFixTemplateDynTitleList(List<FixTemplateDynTitle> arg0) {
        this.fixTemplateDynTitleList = arg0;
    }

    public void setModelIdLong(Long arg0) {
        this.modelIdLong = arg0;
    }

    public void setRowHeaderSizeInteger(int arg0) {
        this.rowHeaderSizeInteger = (Integer) (Object) arg0;
    }

    public void setStartPositionString(String arg0) {
        this.startPositionString = (Object) (Object) arg0;
    }
}
