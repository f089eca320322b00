/*
 * Carries the settings of one report export as a plain mutable bean: the ids of template, entity,
 * process, model, period and version, the page's default members and member filters, the output
 * file and sheet name, the export kind and a set of display flags. It can be built empty and
 * filled by setters, or through the fourteen-argument constructor, which sets the core fields at
 * once. Collections start empty, the Boolean switches start FALSE and the ids start null. Getters
 * hand back the stored objects themselves, so changes made through them stay in the request.
 */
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

    /**
     * Leaves every field at its initial value. divideCell and includePageDim keep FALSE, since
     * only the other constructor changes them.
     */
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
        this.processType = processType;
        this.modelId = modelId;
        // The primitive booleans are boxed here, so getDivideCell and getIncludePageDim never
        // return null.
        this.divideCell = divideCell;
        this.includePageDim = includePageDim;
        // Null becomes an empty map, so getDefaultDimMemberMap is non-null after this constructor.
        // setDefaultDimMemberMap has no such check.
        this.defaultDimMemberMap = defaultDimMemberMap == null ? new LinkedHashMap<>() : defaultDimMemberMap;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
        this.exportData = exportData;
    }


    private Long dataSetId;
    private Long dataTypeId;
    private Object dataUnit;
    /**
     * LinkedHashMap keeps dimension entries in the order they were put.
     */
    private Map<String,String> defaultDimMemberMap = new LinkedHashMap<>();
    /** Off unless asked: a request made per organisation (by-organisation export) sets neither. */
    private Boolean divideCell = Boolean.FALSE;
    private Long entityId;
    private Long entityViewId;
    private RangeEnum exportByOrgRange;
    /**
     * Starts empty. LinkedHashSet drops repeated template ids and keeps the first-seen order.
     */
    private Set<Long> exportByOrgTemplateIdSet = new LinkedHashSet<>();
    /** Seconds an export may take (as long as an export command allows by default). */
    private int exportTimeout = 1800;
    private ReportExportTypeEnum exportTypeEnum;
    private String fileName;
    /**
     * Starts empty. It is a list with one map per entry, each from a string key to a list of
     * member conditions.
     */
    private List<Map<String,List<MemberCondition>>> filterMemberList = new ArrayList<>();
    private String formId;
    private Boolean includePageDim = Boolean.FALSE;
    private Long modelId;
    private Long periodId;
    private Long processId;
    private ProcessTypeEnum processType;
    private Long reportProcessId;
    private Long schemeId;
    private String sheetName;
    /**
     * Starts empty. setSysCurVarMember replaces the map itself rather than merging into it.
     */
    private Map<String,List<MemberCondition>> sysCurVarMember = new LinkedHashMap<>();
    private Long templateId;
    private Long versionId;
    private boolean exportData;
    private boolean removeRange;
    /**
     * Each show flag is a separate boolean that starts false. Nothing in this class clears one
     * when another is set, so any combination can be on at once.
     */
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

    /**
     * Returns the stored map, so entries added through it change this request.
     */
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

    /**
     * Hands out the set itself, so callers fill it in place.
     */
    public Set<Long> getExportByOrgTemplateIdSet() {
        return exportByOrgTemplateIdSet;
    }

    /**
     * 1800 seconds is 30 minutes.
     */
    public int getExportTimeout() {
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

    /**
     * Boolean rather than boolean, yet never null, as shown at the constructor.
     */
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

    /**
     * Null unless set by the full constructor or by setProcessType.
     */
    public ProcessTypeEnum getProcessType() {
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

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    /**
     * Stores the argument as it is, null included. Later changes to the caller's map show in this
     * request.
     */
    public void setDefaultDimMemberMap(Map<String,String> defaultDimMemberMap) {
        this.defaultDimMemberMap = defaultDimMemberMap;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public void setExportData(boolean exportData) {
        this.exportData = exportData;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Replaces the list without copying it.
     */
    public void setFilterMemberList(List<Map<String,List<MemberCondition>>> filterMemberList) {
        this.filterMemberList = filterMemberList;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setShowDimLongName(boolean showDimLongName) {
        this.showDimLongName = showDimLongName;
    }

    public void setShowDimLongNameNumber(boolean showDimLongNameNumber) {
        this.showDimLongNameNumber = showDimLongNameNumber;
    }

    public void setShowDimLongNumber(boolean showDimLongNumber) {
        this.showDimLongNumber = showDimLongNumber;
    }

    public void setShowDimLongNumberName(boolean showDimLongNumberName) {
        this.showDimLongNumberName = showDimLongNumberName;
    }

    public void setShowDimName(boolean showDimName) {
        this.showDimName = showDimName;
    }

    public void setShowDimNameNumber(boolean showDimNameNumber) {
        this.showDimNameNumber = showDimNameNumber;
    }

    public void setShowDimNumber(boolean showDimNumber) {
        this.showDimNumber = showDimNumber;
    }

    public void setShowDimNumberName(boolean showDimNumberName) {
        this.showDimNumberName = showDimNumberName;
    }

    public void setShowDimNumberSimName(boolean showDimNumberSimName) {
        this.showDimNumberSimName = showDimNumberSimName;
    }

    public void setShowDimSimNameNumber(boolean showDimSimNameNumber) {
        this.showDimSimNameNumber = showDimSimNameNumber;
    }

    public void setShowSimName(boolean showSimName) {
        this.showSimName = showSimName;
    }

    public void setSysCurVarMember(Map<String,List<MemberCondition>> sysCurVarMember) {
        this.sysCurVarMember = sysCurVarMember;
    }

    /**
     * Overrides whatever the full constructor set. The other setters here behave the same way.
     */
    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
}
