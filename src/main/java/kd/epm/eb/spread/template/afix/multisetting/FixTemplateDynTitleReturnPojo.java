package kd.epm.eb.spread.template.afix.multisetting;

import java.util.ArrayList;
import java.util.List;

public class FixTemplateDynTitleReturnPojo {

    private String areaRangeString;
    private List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList = new ArrayList<>();
    private List<FixTemplateDynTitle> fixTemplateDynTitleList = new ArrayList<>();

    public void setAreaRangeString(String arg0) {
        this.areaRangeString = arg0;
    }

    public void setFixTemplateDynLocalStringTitleList(List<FixTemplateDynLocalStringTitle> arg0) {
        this.fixTemplateDynLocalStringTitleList = arg0;
    }

    public void setFixTemplateDynTitleList(List<FixTemplateDynTitle> arg0) {
        this.fixTemplateDynTitleList = arg0;
    }
}
