package kd.epm.eb.spread.report.excel.entity.request;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/** What to export of a report: template, entity, process, members of the page, file and sheet, and the display switches. */
public class ReportExportDataRequest {

    public ReportExportDataRequest() {
    }

    public ReportExportDataRequest(Long templateId, Long entityId, Long entityViewId, Long reportProcessId, Long processId,
            ProcessTypeEnum processType, Long modelId, boolean divideCell, boolean includePageDim, Map<String, String> defaultDimMemberMap,
            String fileName, String sheetName, ReportExportTypeEnum exportTypeEnum, boolean exportData) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.reportProcessId = reportProcessId;
        this.processId = processId;
        this.processType = processType == null ? null : processType.getNumber();
        this.modelId = modelId;
        this.divideCell = divideCell;
        this.includePageDim = includePageDim;
        this.defaultDimMemberMap = defaultDimMemberMap == null ? new LinkedHashMap<>() : defaultDimMemberMap;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
        this.exportData = exportData;
    }


    private Long dataSetId;
    private Long dataTypeId;
    private Object dataUnit;
    private Map<String,String> defaultDimMemberMap = new LinkedHashMap<>();
    private Boolean divideCell;
    private Long entityId;
    private Long entityViewId;
    private RangeEnum exportByOrgRange;
    private Set<Long> exportByOrgTemplateIdSet = new LinkedHashSet<>();
    private Object exportTimeout;
    private ReportExportTypeEnum exportTypeEnum;
    private String fileName;
    private List<Map<String,List<MemberCondition>>> filterMemberList = new ArrayList<>();
    private String formId;
    private Boolean includePageDim;
    private Long modelId;
    private Long periodId;
    private Long processId;
    private String processType;
    private Long reportProcessId;
    private Long schemeId;
    private String sheetName;
    private Map<String,List<MemberCondition>> sysCurVarMember = new LinkedHashMap<>();
    private Long templateId;
    private Long versionId;
    private boolean exportData;
    private boolean removeRange;
    private boolean showDimLongName;
    private boolean showDimLongNameNumber;
    private boolean showDimLongNumber;
    private boolean showDimLongNumberName;
    private boolean showDimName;
    private boolean showDimNameNumber;
    private boolean showDimNumber;
    private boolean showDimNumberName;
    private boolean showDimNumberSimName;
    private boolean showDimSimNameNumber;
    private boolean showEmptyCol;
    private boolean showEmptyRow;
    private boolean showSimName;
    private Long userId;

    public Long getDataSetId() {
        return dataSetId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Object getDataUnit() {
        return dataUnit;
    }

    public Map<String,String> getDefaultDimMemberMap() {
        return defaultDimMemberMap;
    }

    public Boolean getDivideCell() {
        return divideCell;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public RangeEnum getExportByOrgRange() {
        return exportByOrgRange;
    }

    public Set<Long> getExportByOrgTemplateIdSet() {
        return exportByOrgTemplateIdSet;
    }

    public Object getExportTimeout() {
        return exportTimeout;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public String getFileName() {
        return fileName;
    }

    public List<Map<String,List<MemberCondition>>> getFilterMemberList() {
        return filterMemberList;
    }

    public String getFormId() {
        return formId;
    }

    public Boolean getIncludePageDim() {
        return includePageDim;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getProcessId() {
        return processId;
    }

    public String getProcessType() {
        return processType;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public Map<String,List<MemberCondition>> getSysCurVarMember() {
        return sysCurVarMember;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public boolean isExportData() {
        return exportData;
    }

    public boolean isRemoveRange() {
        return removeRange;
    }

    public boolean isShowDimLongName() {
        return showDimLongName;
    }

    public boolean isShowDimLongNameNumber() {
        return showDimLongNameNumber;
    }

    public boolean isShowDimLongNumber() {
        return showDimLongNumber;
    }

    public boolean isShowDimLongNumberName() {
        return showDimLongNumberName;
    }

    public boolean isShowDimName() {
        return showDimName;
    }

    public boolean isShowDimNameNumber() {
        return showDimNameNumber;
    }

    public boolean isShowDimNumber() {
        return showDimNumber;
    }

    public boolean isShowDimNumberName() {
        return showDimNumberName;
    }

    public boolean isShowDimNumberSimName() {
        return showDimNumberSimName;
    }

    public boolean isShowDimSimNameNumber() {
        return showDimSimNameNumber;
    }

    public boolean isShowEmptyCol() {
        return showEmptyCol;
    }

    public boolean isShowEmptyRow() {
        return showEmptyRow;
    }

    public boolean isShowSimName() {
        return showSimName;
    }

    public void setDataTypeId(Long arg0) {
        this.dataTypeId = arg0;
    }

    public void setDefaultDimMemberMap(Map<String,String> arg0) {
        this.defaultDimMemberMap = arg0;
    }

    public void setEntityId(Long arg0) {
        this.entityId = arg0;
    }

    public void setEntityViewId(Long arg0) {
        this.entityViewId = arg0;
    }

    public void setExportData(boolean arg0) {
        this.exportData = arg0;
    }

    public void setExportTypeEnum(ReportExportTypeEnum arg0) {
        this.exportTypeEnum = arg0;
    }

    public void setFileName(String arg0) {
        this.fileName = arg0;
    }

    public void setFilterMemberList(List<Map<String,List<MemberCondition>>> arg0) {
        this.filterMemberList = arg0;
    }

    public void setFormId(String arg0) {
        this.formId = arg0;
    }

    public void setModelId(Long arg0) {
        this.modelId = arg0;
    }

    public void setPeriodId(Long arg0) {
        this.periodId = arg0;
    }

    public void setProcessId(Long arg0) {
        this.processId = arg0;
    }

    public void setProcessType(String arg0) {
        this.processType = arg0;
    }

    public void setReportProcessId(Long arg0) {
        this.reportProcessId = arg0;
    }

    public void setSheetName(String arg0) {
        this.sheetName = arg0;
    }

    public void setShowDimLongName(boolean arg0) {
        this.showDimLongName = arg0;
    }

    public void setShowDimLongNameNumber(boolean arg0) {
        this.showDimLongNameNumber = arg0;
    }

    public void setShowDimLongNumber(boolean arg0) {
        this.showDimLongNumber = arg0;
    }

    public void setShowDimLongNumberName(boolean arg0) {
        this.showDimLongNumberName = arg0;
    }

    public void setShowDimName(boolean arg0) {
        this.showDimName = arg0;
    }

    public void setShowDimNameNumber(boolean arg0) {
        this.showDimNameNumber = arg0;
    }

    public void setShowDimNumber(boolean arg0) {
        this.showDimNumber = arg0;
    }

    public void setShowDimNumberName(boolean arg0) {
        this.showDimNumberName = arg0;
    }

    public void setShowDimNumberSimName(boolean arg0) {
        this.showDimNumberSimName = arg0;
    }

    public void setShowDimSimNameNumber(boolean arg0) {
        this.showDimSimNameNumber = arg0;
    }

    public void setShowSimName(boolean arg0) {
        this.showSimName = arg0;
    }

    public void setSysCurVarMember(Map<String,List<MemberCondition>> arg0) {
        this.sysCurVarMember = arg0;
    }

    public void setTemplateId(Long arg0) {
        this.templateId = arg0;
    }

    public void setUserId(Long arg0) {
        this.userId = arg0;
    }

    public void setVersionId(Long arg0) {
        this.versionId = arg0;
    }
}
