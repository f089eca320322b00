package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.ITemplateModel;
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

    public void setAreaFloatDimEntryMap(Object arg0) {
        this.areaFloatDimEntryMap = (Map<String,Map<String,Map<Integer,List<IRowColDimensionEntry>>>>) arg0;
    }
}
