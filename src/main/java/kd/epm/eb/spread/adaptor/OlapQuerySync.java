package kd.epm.eb.spread.adaptor;

import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.ITemplateModel;
import org.apache.commons.lang3.tuple.Pair;

public class OlapQuerySync {

    private Object relationGraphAreasStyle;
    private boolean findRelationGraphPointCell;
    private Set<Long> bizRules = new LinkedHashSet<>();
    private boolean export;
    private List<Map<String,Set<String>>> filterMemberNumberList = new ArrayList<>();
    private Long processId;
    private String processType;
    private Long rptEntityId;

    public static BigDecimal getDataUnit(String arg0) {
        throw new UnsupportedOperationException("getDataUnit");
    }

    public Object getRelationGraphAreasStyle() {
        return relationGraphAreasStyle;
    }

    public static Map<String,Pair<Boolean,BigDecimal>> getUnitSettings(ITemplateModel arg0) {
        throw new UnsupportedOperationException("getUnitSettings");
    }

    public boolean isFindRelationGraphPointCell() {
        return findRelationGraphPointCell;
    }

    public int refreshCellData(boolean arg0) {
        throw new UnsupportedOperationException("refreshCellData");
    }

    public void setBizRules(Set<Long> arg0) {
        this.bizRules = arg0;
    }

    public void setExport(boolean arg0) {
        this.export = arg0;
    }

    public void setFilterMemberNumberList(List<Map<String,Set<String>>> arg0) {
        this.filterMemberNumberList = arg0;
    }

    public void setProcessId(Long arg0) {
        this.processId = arg0;
    }

    public void setProcessType(String arg0) {
        this.processType = arg0;
    }

    public void setRptEntityId(Long arg0) {
        this.rptEntityId = arg0;
    }

    public static class ViewArea {
    }
}
