package kd.epm.eb.spread.utils;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import org.apache.commons.lang3.tuple.Triple;

public class ReportEditHelper {

    private Map<String,Map<String,Set<String>>> allMemberWithArea = new LinkedHashMap<>();
    private Object dataUnit;
    private List<Long> dimRelation = new ArrayList<>();
    private Map<String,Set<String>> dimRelationMap = new LinkedHashMap<>();
    private Map<String,Long> dimensionViewByCell = new LinkedHashMap<>();
    private Triple<Map<String,Long>,Map<String,Map<String,Long>>,Map<String,Map<String,Long>>> dimensionViewByRange;
    private MemberDisplayTypeEnum memberDisplayType;
    private Map<String,String> memberMapByCell = new LinkedHashMap<>();
    private List<Map<String,String>> memberMapByRange = new ArrayList<>();
    private String metricFmt;
    private IPageCache pageCache;
    private Map<String,String> pageViewMember = new LinkedHashMap<>();
    private Object rangeStyle;
    private Object reportOrgMem;
    private Long reportOrgViewId;
    private Long reportPeriod;
    private Object reportPlugin;
    private List<String> selectedRange = new ArrayList<>();
    private String settingDataUnit;
    private IEbSpreadManager spreadManager;
    private Object spreadSelector;
    private ITemplateModel templateModel;
    private boolean hideEmptyCol;
    private boolean hideEmptyRow;

    public Object existsMultiView(Map<String,Map<String,Long>> arg0) {
        throw new UnsupportedOperationException("existsMultiView");
    }

    public Map<String,Map<String,Set<String>>> getAllMemberWithArea(boolean arg0) {
        throw new UnsupportedOperationException("getAllMemberWithArea");
    }

    public Object getDataUnit() {
        return dataUnit;
    }

    public List<Long> getDimRelation() {
        return dimRelation;
    }

    public Map<String,Set<String>> getDimRelationMap() {
        return dimRelationMap;
    }

    public Map<String,Long> getDimensionViewByCell(Object arg0) {
        throw new UnsupportedOperationException("getDimensionViewByCell");
    }

    public Triple<Map<String,Long>,Map<String,Map<String,Long>>,Map<String,Map<String,Long>>> getDimensionViewByRange(List<String> arg0) {
        throw new UnsupportedOperationException("getDimensionViewByRange");
    }

    public MemberDisplayTypeEnum getMemberDisplayType() {
        return memberDisplayType;
    }

    public Map<String,String> getMemberMapByCell(String arg0) {
        throw new UnsupportedOperationException("getMemberMapByCell");
    }

    public List<Map<String,String>> getMemberMapByRange(List<String> arg0) {
        throw new UnsupportedOperationException("getMemberMapByRange");
    }

    public String getMetricFmt(MetricCellDimMember arg0) {
        throw new UnsupportedOperationException("getMetricFmt");
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public Map<String,String> getPageViewMember() {
        return pageViewMember;
    }

    public Object getRangeStyle(List<ECell> arg0) {
        throw new UnsupportedOperationException("getRangeStyle");
    }

    public Object getReportOrgMem() {
        return reportOrgMem;
    }

    public Long getReportOrgViewId() {
        return reportOrgViewId;
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public Object getReportPlugin() {
        return reportPlugin;
    }

    public List<String> getSelectedRange() {
        return selectedRange;
    }

    public String getSettingDataUnit() {
        return settingDataUnit;
    }

    public IEbSpreadManager getSpreadManager() {
        return spreadManager;
    }

    public Object getSpreadSelector() {
        return spreadSelector;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public boolean isHideEmptyCol() {
        return hideEmptyCol;
    }

    public boolean isHideEmptyRow() {
        return hideEmptyRow;
    }

    public void updateCellBkColor(List<ECell> arg0, String arg1) {
        throw new UnsupportedOperationException("updateCellBkColor");
    }
}
