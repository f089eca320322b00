package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

public class FixSpreadManager extends EbSpreadManager {

    private Object alldimensionWithMembers;
    private Object areaFloatDimEntryMap;
    private Object dimemsionViews;
    private Object membersWithFloat;
    private List<MultiAreaManager> multiAreaManager;
    private Map<String,PageViewDimMember> pageViewDims;

    public Object getAlldimensionWithMembers() {
        return alldimensionWithMembers;
    }

    public Object getAreaFloatDimEntryMap(boolean arg0) {
        throw new UnsupportedOperationException("getAreaFloatDimEntryMap");
    }

    public Object getDimemsionViews() {
        return dimemsionViews;
    }

    public Object getMembersWithFloat(ITemplateModel arg0) {
        throw new UnsupportedOperationException("getMembersWithFloat");
    }

    public List<MultiAreaManager> getMultiAreaManager() {
        return multiAreaManager;
    }

    public Map<String,PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    public Object initModelObj(ITemplateModel arg0) {
        throw new UnsupportedOperationException("initModelObj");
    }

    public void setAreaFloatDimEntryMap(Object arg0) {
        this.areaFloatDimEntryMap = arg0;
    }
}
