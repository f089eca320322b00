/*
 * Holds the shared state of one import of report data and has no logic of its own. Callers fill it
 * through setters, and the same instance is passed to ImportManager and to each ImportSheetManager
 * that ImportManager creates. ImportManager reads the error collector, the sheet limit and the
 * form view from it. It also updates the current workbook index as it walks the files, so a value
 * set here is seen by every sheet of every workbook.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

/**
 * What an import of report data from Excel works with: the form, the report's dimension members,
 * the scheme, limits, the error collector and the workbook being read.
 */
public class ImportBaseManager {

    /**
     * Must be set before ImportManager runs, because ImportManager calls into it without a null
     * check. Every sheet of every workbook reports into this one collector, which later decides
     * the result's success and the error file.
     */
    private ImportErrorManager importErrorManager;
    private ReportImportTypeEnum importTypeEnum;
    /**
     * When an error workbook is written, ImportManager puts its url into this view's page cache,
     * so an import that can fail needs a view here.
     */
    private IFormView formView;
    /**
     * The ids are boxed Longs: one never set reads null, not 0, and unboxing it into a long throws
     * NullPointerException.
     */
    private Long currentPeriodId;
    private Long currentDataTypeId;
    private Long currentVersionId;
    private Long currentEntityId;
    private Long currentEntityViewId;
    private Long modelId;
    private Long currentReportProcessId;
    private Long taskProcessId;
    private String currentTemplateNumber;
    private String currentDataUnit;
    /**
     * Kept next to modelId; nothing here checks that the two refer to the same model.
     */
    private IModelCacheHelper modelCacheHelper;
    private Long schemeId;
    private Long schemeAssignId;
    private Long schemeBizRange;
    private String processType;
    /**
     * ImportManager skips a workbook with more sheets than this and records a file error instead;
     * 0 or less means no limit. Example: with a limit of 5, a workbook of 6 sheets gives one file
     * error and none of its sheets is imported.
     */
    private int maxSheetCount;
    private int maxCellCount;
    private ImportDataTypeEnum importDataTypeEnum;
    private String importSource;
    /**
     * Null until set; the getter returns the stored map itself, so changes made through it are
     * seen by every holder of this instance.
     */
    private Map<String, List<MemberCondition>> sysCurVarMember;
    /**
     * ImportManager sets it to the file's 0-based position in its list before reading that file.
     * ImportErrorManager files sheet and row errors by this index, so a sheet reports against
     * whichever workbook is current at that time.
     */
    private int currentWorkBookIndex;
    /**
     * Starts at 0 and is not bounded here; its range is whatever the writers keep to.
     */
    private int importProgress;
    private BgmReportImportDataTask bgmReportImportDataTask;

    public ImportErrorManager getImportErrorManager() {
        return importErrorManager;
    }

    public void setImportErrorManager(ImportErrorManager importErrorManager) {
        this.importErrorManager = importErrorManager;
    }

    public ReportImportTypeEnum getImportTypeEnum() {
        return importTypeEnum;
    }

    public void setImportTypeEnum(ReportImportTypeEnum importTypeEnum) {
        this.importTypeEnum = importTypeEnum;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public Long getCurrentDataTypeId() {
        return currentDataTypeId;
    }

    public void setCurrentDataTypeId(Long currentDataTypeId) {
        this.currentDataTypeId = currentDataTypeId;
    }

    public Long getCurrentVersionId() {
        return currentVersionId;
    }

    public void setCurrentVersionId(Long currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public Long getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public void setCurrentEntityViewId(Long currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getCurrentReportProcessId() {
        return currentReportProcessId;
    }

    public void setCurrentReportProcessId(Long currentReportProcessId) {
        this.currentReportProcessId = currentReportProcessId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public String getCurrentTemplateNumber() {
        return currentTemplateNumber;
    }

    public void setCurrentTemplateNumber(String currentTemplateNumber) {
        this.currentTemplateNumber = currentTemplateNumber;
    }

    public String getCurrentDataUnit() {
        return currentDataUnit;
    }

    public void setCurrentDataUnit(String currentDataUnit) {
        this.currentDataUnit = currentDataUnit;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public Long getSchemeBizRange() {
        return schemeBizRange;
    }

    public void setSchemeBizRange(Long schemeBizRange) {
        this.schemeBizRange = schemeBizRange;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }



    public BgmReportImportDataTask getBgmReportImportDataTask() {
        return bgmReportImportDataTask;
    }

    public void setBgmReportImportDataTask(BgmReportImportDataTask bgmReportImportDataTask) {
        this.bgmReportImportDataTask = bgmReportImportDataTask;
    }

    public int getMaxSheetCount() {
        return maxSheetCount;
    }

    public void setMaxSheetCount(int maxSheetCount) {
        this.maxSheetCount = maxSheetCount;
    }

    public void setMaxCellCount(int maxCellCount) {
        this.maxCellCount = maxCellCount;
    }

    public ImportDataTypeEnum getImportDataTypeEnum() {
        return importDataTypeEnum;
    }

    public void setImportDataTypeEnum(ImportDataTypeEnum importDataTypeEnum) {
        this.importDataTypeEnum = importDataTypeEnum;
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }

    public Map<String, List<MemberCondition>> getSysCurVarMember() {
        return sysCurVarMember;
    }

    public void setSysCurVarMember(Map<String, List<MemberCondition>> sysCurVarMember) {
        this.sysCurVarMember = sysCurVarMember;
    }

    public int getCurrentWorkBookIndex() {
        return currentWorkBookIndex;
    }

    /**
     * ImportManager calls this once per file, in list order 0, 1, 2 and so on, including for a
     * file that is then skipped for having too many sheets.
     */
    public void setCurrentWorkBookIndex(int currentWorkBookIndex) {
        this.currentWorkBookIndex = currentWorkBookIndex;
    }

    public int getImportProgress() {
        return importProgress;
    }

    public void setImportProgress(int importProgress) {
        this.importProgress = importProgress;
    }
}
