package kd.epm.eb.spread.template.afix;

import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

public class FixTemplateModel extends DefaultTemplateModel {

    private List<IMultiAreaSetting> areaRanges;
    private Map<String,Long> dimemsionViews;

    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public Map<String,Long> getDimemsionViews() {
        return dimemsionViews;
    }
}
