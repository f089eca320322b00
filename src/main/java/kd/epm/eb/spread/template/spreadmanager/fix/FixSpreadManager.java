package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

public class FixSpreadManager extends EbSpreadManager {

    private Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>> areaFloatDimEntryMap = new LinkedHashMap<>();
    private Object membersWithFloat;

    public Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>> getAreaFloatDimEntryMap(boolean arg0) {
        throw new UnsupportedOperationException("getAreaFloatDimEntryMap");
    }

    public Object getMembersWithFloat(ITemplateModel arg0) {
        throw new UnsupportedOperationException("getMembersWithFloat");
    }

    public Object parseFloatMember(Long arg0, Map<String,Map<String,String>> arg1, IMultiAreaSetting arg2, FloatInfo arg3, IRowColDimensionEntry arg4, MemberPropCache arg5, Map<String,Set<String>> arg6, int arg7) {
        throw new UnsupportedOperationException("parseFloatMember");
    }

    public void setAreaFloatDimEntryMap(Object arg0) {
        this.areaFloatDimEntryMap = (Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>>) arg0;
    }
}
