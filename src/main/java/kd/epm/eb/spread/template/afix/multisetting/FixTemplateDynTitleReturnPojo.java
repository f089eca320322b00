/*
 * Carries one area's range text together with a FixTemplateDynTitle list and a
 * FixTemplateDynLocalStringTitle list, and offers setters only.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.ArrayList;
import java.util.List;

public class FixTemplateDynTitleReturnPojo {

    private String areaRangeString;
    /**
     * Both lists start empty. Each setter stores the list it is given rather than a copy, so
     * passing null replaces the empty default with null.
     */
    private List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList = new ArrayList<>();
    private List<FixTemplateDynTitle> fixTemplateDynTitleList = new ArrayList<>();

    public void setAreaRangeString(String areaRangeString) {
        this.areaRangeString = areaRangeString;
    }

    public void setFixTemplateDynLocalStringTitleList(List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList) {
        this.fixTemplateDynLocalStringTitleList = fixTemplateDynLocalStringTitleList;
    }

    public void setFixTemplateDynTitleList(List<FixTemplateDynTitle> fixTemplateDynTitleList) {
        this.fixTemplateDynTitleList = fixTemplateDynTitleList;
    }
}
