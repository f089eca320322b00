package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;

public class FixTemplateDynTitleOpenPojo {

    private String areaRangeString;
    private List<String> coldimStringList;
    private List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList;
    private List<FixTemplateDynTitle> fixTemplateDynTitleList;
    private boolean modelIdLong;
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

    public boolean getModelIdLong() {
        return modelIdLong;
    }

    public Integer getRowHeaderSizeInteger() {
        return rowHeaderSizeInteger;
    }

    public Object getStartPositionString() {
        return startPositionString;
    }

    public void setModelIdLong(Long arg0) {
        this.modelIdLong = (boolean) arg0;
    }

    public void setStartPositionString(String arg0) {
        this.startPositionString = (Object) (Object) arg0;
    }
}
