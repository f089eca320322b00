package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validates one sheet of an imported Excel workbook against its budget template and the current
 * report or batch context, and prepares the template model and spread manager for the import. The
 * check methods record problems in the ImportErrorManager and return false at the first failure
 * instead of throwing.
 */
public class ImportSheetManager {

    private static final Log log = LogFactory.getLog(ImportSheetManager.class);
    private ImportBaseManager importBaseManager;
    private ITemplateModel currentTemplateModel;
    private AbstractReportPlugin abstractReportPlugin;

    private IEbSpreadManager currentEbSpreadManager;

    private Map<String, String> pageDimMemberMap;

    private Long currentEntityId;
    private String fileName;
    private String sheetName;
    private Stopwatch stopwatch;
    /**
     * Rows may be missing, empty or of different lengths, so all reads go through getCellValue.
     */
    private final List<List<ImportCell>> tableData;

    private static final Set<String> specialCharacters = Sets.newHashSet("--","-", "/","——");

    private final Map<ISpreadLockControl, Map<Integer, Set<Integer>>> lockCellsMap = new HashMap<>(16);
    private final Set<String> templateLockCellSet = new HashSet<>(128);

    private boolean pageAndViewMemIsNoleaf = false;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 获取单元格数据
     */
    public String getCellValue(int rowIndex, int colIndex) {
        // An out-of-range row or column, an empty row, and a null or empty cell value all return
        // "". Callers never get null.
        if (CollectionUtils.isEmpty(tableData)) {
            return "";
        }
        if (rowIndex >= tableData.size()) {
            return "";
        }
        List<ImportCell> colList = tableData.get(rowIndex);
        if (CollectionUtils.isEmpty(colList)) {
            return "";
        }
        if (colIndex >= colList.size()) {
            return "";
        }
        ImportCell importCell = colList.get(colIndex);
        String result = importCell.getValue();

        if (StringUtils.isEmpty(result)) {
            return "";
        }
        return result;
    }

    /**
     * Only this constructor sets importBaseManager and currentEntityId. The check and init methods
     * dereference importBaseManager, so a sheet built with the two-argument constructor can only
     * be read through the cell getters.
     */
    public ImportSheetManager(String sheetName, List<List<ImportCell>> tableData, final ImportBaseManager importBaseManager) {
        this.sheetName = sheetName;
        this.tableData = tableData;
        this.importBaseManager = importBaseManager;
        this.currentEntityId = importBaseManager.getCurrentEntityId();
    }

    public ImportSheetManager(String sheetName, List<List<ImportCell>> tableData) {
        this.sheetName = sheetName;
        this.tableData = tableData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * A1 holds the template-format flag that checkTemplateLegal checks.
     */
    public String getKingdeeStr() {
        return getCellValue(0, 0);
    }

    public String getTemplateNumber() {
        if (CollectionUtils.isEmpty(tableData)) {
            return "";
        }
        // B1 holds the template number, which is used to look up the template within the current
        // model.
        return getCellValue(0, 1);
    }

    public String getDataUnit() {
        if (CollectionUtils.isEmpty(tableData)) {
            return "";
        }
        // D1 holds the data unit, which is compared with the report or template unit.
        return getCellValue(0, 3);
    }

    public boolean getIncludeFilter() {
        if (CollectionUtils.isEmpty(tableData)) {
            return Boolean.FALSE;
        }
        String cellValue = getCellValue(0, 5);
        // Only the exact lowercase string "true" in F1 sets the filter flag. "TRUE" or " true"
        // give false.
        if (StringUtils.isNotBlank(cellValue) && "true".equals(cellValue)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private DynamicObject queryTemplateObj() {
        // The template is matched by model and number, so the same number in another model is not
        // found. checkTemplateLegal and initImportReportDataModel both run this lookup, and the
        // row comes from the cache.
        QFilter filter = new QFilter("model", "=", importBaseManager.getModelId());
        filter.and("number", "=", getTemplateNumber());
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation,dimrelationinfo,dimrelationinfo2,data,spreadserial,isreadonly, varbaseforeb";
        return BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity", selectFields, filter.toArray());
    }

    /**
     * 校验模板是否合法
     */
    private boolean checkTemplateLegal() {

        // 错误码8
        if (StringUtils.isEmpty(getKingdeeStr()) || !getKingdeeStr().startsWith("Kingdee")) {
            String errorInfo = ResManager.loadKDString("非法的导入模板", "BgmReportImportDataPlugin_08", "epm-eb-formplugin", new Object[]{});
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return Boolean.FALSE;
        }

        // The "Kingdee" prefix check above runs first, so a sheet that is not an export at all
        // gets the generic illegal-template error. With BG018 on, A1 must be exactly "Kingdee_1";
        // otherwise it must be exactly "Kingdee". A sheet exported under the other setting is
        // rejected.
        Boolean nopagemumber = ParamQueryServiceHelper.getBoolean(importBaseManager.getModelId(), ParamEnum.BG018);
        String flagKey = nopagemumber ? "Kingdee_1" : "Kingdee";
        if (!StringUtils.equals(flagKey, getKingdeeStr())) {
            String errorInfo = ResManager.loadKDString("导入模板格式与当前\"导出模板不含页面维\"参数关系不一致。", "BgmReportImportDataPlugin_59", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return Boolean.FALSE;
        }

        // 错误码9
        DynamicObject templateDynamicObject = queryTemplateObj();
        if (templateDynamicObject == null) {
            String errorInfo = ResManager.loadKDString("导入模板中B2单元格的模板编码对应的模板不存在", "BgmReportImportDataPlugin_09", "epm-eb-formplugin", new Object[]{});
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return Boolean.FALSE;
        }

        // 错误码54 判断模板的只读属性，只读模板不允许导入
        boolean isreadonly = templateDynamicObject.getBoolean("isreadonly");
        if (isreadonly) {
            String errorInfo = ResManager.loadKDString("当前模板为只读模板，不允许导入数据。", "BgmReportImportDataPlugin_54", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return Boolean.FALSE;
        }

        log.info("beforeImport templateNumber:" + templateDynamicObject.getString("number") +
                ";importType:" + importBaseManager.getImportDataTypeEnum().getDesc());
        return Boolean.TRUE;
    }

    /**
     * 初始化导入的报表数据模型
     */
    private void initImportReportDataModel() {
        // If the template is missing, this returns quietly and leaves currentTemplateModel and
        // pageDimMemberMap unset. checkTemplateLegal is the method that reports that case.
        DynamicObject templateDynamicObject = queryTemplateObj();
        if (templateDynamicObject == null) {
            return;
        }
        IFormView iFormView = importBaseManager.getFormView();
        this.currentTemplateModel = ExportHelper.buildTemplateModel(templateDynamicObject.getLong("id"), iFormView.getPageCache(),
                importBaseManager.getCurrentEntityViewId(),true);

        //这边用导出的模板进行导入的时候，需要用表单的单位
        if (StringUtils.isNotEmpty(importBaseManager.getCurrentDataUnit())) {
            // The form's data unit replaces the template's. checkBatchImport later reads the unit
            // from this model, so it compares D1 against the form unit whenever one is set.
            currentTemplateModel.getTemplateBaseInfo().setDataunit(importBaseManager.getCurrentDataUnit());
        }
        // initSpreadManager and checkSingleImport both read pageDimMemberMap, so this method must
        // run before them.
        this.pageDimMemberMap = getPageDimMemberMap(this.currentTemplateModel);
    }

    /**
     * 初始化报表插件及表格管理器
     */
    private void initSpreadManager() {
        try {
            this.abstractReportPlugin = initReportPlugin(this.pageDimMemberMap, importBaseManager.getModelCacheHelper());
        } catch (Exception e) {
            log.error("import initSpreadManager exception.");
            log.error(e);
            // A business exception becomes a sheet error. Any other exception propagates to the
            // caller.
            if (e instanceof KDBizException) {
                String errorInfo = e.getMessage();
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            } else {
                throw e;
            }
        }
        this.currentEbSpreadManager = this.abstractReportPlugin.getSpreadManager();
    }

    /**
     * 单个报表导入时，校验模板编码、单位、报表状态及页面维是否与当前报表一致
     */
    private boolean checkSingleImport() {
        // Only single imports are checked here. Every other import type passes.
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
            String currentTemplateNumber = importBaseManager.getCurrentTemplateNumber();
            String templateNumberFromSheet = getTemplateNumber();
            if (!StringUtils.equals(currentTemplateNumber, templateNumberFromSheet)) {
                // 错误码10
                String errorInfo = ResManager.loadKDString("请检查导入的预算模板编码是否与当前报表一致。", "BgmReportImportDataPlugin_10", "epm-eb-formplugin", new Object[]{});
                // A mismatch in template number, unit or report status is recorded as a file
                // error, not a sheet error.
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return Boolean.FALSE;
            } else {
                String currentDataUnit = importBaseManager.getCurrentDataUnit();
                String dataUnitFromSheet = getDataUnit();
                if (!StringUtils.equals(currentDataUnit, dataUnitFromSheet)) {
                    String errorInfo = null;
                    if (StringUtils.isEmpty(dataUnitFromSheet)) {
                        errorInfo = ResManager.loadResFormat("Excel模板中“%1”单元格设置的单位为空，请重新导出模板。", "BgmReportImportDataPlugin_011", "epm-eb-formplugin", new Object[]{"D1"});
                    } else {
                        errorInfo = ResManager.loadResFormat("Excel模板中“%1”单元格设置的单位与报表的单位不一致，请检查。", "BgmReportImportDataPlugin_010", "epm-eb-formplugin", new Object[]{"D1"});
                    }
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return Boolean.FALSE;
                } else {
                    boolean includeFilter = getIncludeFilter();
                    if (includeFilter) {
                        if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                            // 设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。
                            String errorInfo = ResManager.loadResFormat("设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。", "BgmReportImportDataPlugin_012", "epm-eb-formplugin", new Object[]{"D1"});
                            importBaseManager.getImportErrorManager().addFileError(errorInfo);
                            return Boolean.FALSE;
                        }
                    }
                }
            }

            if (checkCurrentRptStatus(importBaseManager.getCurrentReportProcessId())) {
                String errorInfo = ResManager.loadKDString("报表已提交，禁止导入。", "BgmReportImportDataPlugin_11", "epm-eb-formplugin", new Object[]{});
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return Boolean.FALSE;
            }

            Map<String, String> pageDimMemberMapFromSingle = null;
            FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
            final Object customParam = formShowParameter.getCustomParam("defaultPageDimMap");
            if (customParam != null) {
                // The form passes its page-dimension map Base64-serialized in the
                // "defaultPageDimMap" custom parameter. Without that parameter, the page-dimension
                // checks are skipped.
                pageDimMemberMapFromSingle = (Map<String, String>) SerializationUtils.deSerializeFromBase64(customParam.toString());
            }
            // 页面维不为空，进行相关校验
            if (pageDimMemberMapFromSingle != null) {
                Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(importBaseManager.getModelId(), ParamEnum.BG018);
                // 导入的页面维不等于报表的页面维，直接错误
                if (pageDimMemberMapFromSingle.size() != pageDimMemberMap.size() || !pageDimMemberMapFromSingle.keySet().equals(pageDimMemberMap.keySet())) {
                    // keySet is a view, so removeAll also removes those entries from the
                    // deserialized map; the method returns right after. The message lists only
                    // dimensions the form has that the template lacks. Example: form {A,B,C} with
                    // template {A,B} lists "C". Form {A,B} with template {A,B,C} lists nothing.
                    Set<String> keySet = pageDimMemberMapFromSingle.keySet();
                    keySet.removeAll(pageDimMemberMap.keySet());
                    String errorInfo = ResManager.loadResFormat("导入模板中的页面维数量与当前报表不一致，差异维度%1，请检查。", "BgmReportImportDataPlugin_60", "epm-eb-formplugin", new Object[]{String.join(",", keySet)});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return Boolean.FALSE;
                }

                for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String s = pageDimMemberMapFromSingle.get(key);
                    //导出模板不含页面维时，实体、版本和数据类型维度不用校验
                    if (nopagenumber && StringUtils.equalsAny(key, new CharSequence[]{SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber()})) {
                        continue;
                    }
                    if (!StringUtils.equals(s, value)) {
                        Dimension dimension = importBaseManager.getModelCacheHelper().getDimension(key);
                        String errorInfo = ResManager.loadResFormat("请检查导入模板中的页面维“%1”与当前报表是否一致。",
                                "BgmReportImportDataPlugin_21", "epm-eb-formplugin", new Object[]{dimension == null ? key : dimension.getName()});
                        importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                        return Boolean.FALSE;
                    }
                }

            }
        }
        return Boolean.TRUE;
    }

    /**
     * 批量导入时，校验单位及任务/编制方案的权限
     */
    private boolean checkBatchImport() {
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        Long schemeId = importBaseManager.getSchemeId();
        Long schemeBizRange = importBaseManager.getSchemeBizRange();
        Long modelId = importBaseManager.getModelId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long currentPeriodId = importBaseManager.getCurrentPeriodId();
        // The template id and unit come from currentTemplateModel, so initImportReportDataModel
        // must have built it.
        Long currentTemplateId = this.currentTemplateModel.getTemplateBaseInfo().getId();
        String currentDataUnit = this.currentTemplateModel.getTemplateBaseInfo().getDataunit();
        String processType = importBaseManager.getProcessType();

        String importSource = importBaseManager.getImportSource();
        if ("workbenchMain".equals(importSource)){
            // For workbench imports the process type is derived from the template and the current
            // dimension members. schemeId is read again afterwards, so any value stored during
            // that call is used.
            processType = fillProcessTypeForWorkbench(modelId,currentTemplateId,currentVersionId,currentPeriodId,currentDataTypeId,currentEntityViewId);
            schemeId = importBaseManager.getSchemeId();
            // This check applies to workbench imports of every import type and runs before the
            // batch-only checks.
            if (StringUtils.isBlank(processType)){
                String errorInfo = ResManager.loadKDString("未找到模板关联的任务或编制方案，无法导入。", "BgmReportImportDataPlugin_013", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return Boolean.FALSE;
            }
        }

        //导入类型为批量导入，需要校验任务/编制方案权限
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_BATCH) {
            String dataUnitFromSheet = getDataUnit();
            if (!StringUtils.equals(currentDataUnit, dataUnitFromSheet)) {
                String errorInfo = null;
                if (StringUtils.isEmpty(dataUnitFromSheet)) {
                    errorInfo = ResManager.loadResFormat("Excel模板中“%1”单元格设置的单位为空，请重新导出模板。", "BgmReportImportDataPlugin_011", "epm-eb-formplugin", new Object[]{"D2"});
                } else {
                    errorInfo = ResManager.loadResFormat("Excel模板中“%1”单元格设置的单位与报表的单位不一致，请检查。", "BgmReportImportDataPlugin_010", "epm-eb-formplugin", new Object[]{"D2"});
                }
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return Boolean.FALSE;
            }
            boolean includeFilter = getIncludeFilter();
            if (includeFilter) {
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    // 设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。
                    String errorInfo = ResManager.loadResFormat("设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。", "BgmReportImportDataPlugin_012", "epm-eb-formplugin", new Object[]{"D1"});
                    // Unlike the unit mismatch above, this case is recorded as a file error.
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return Boolean.FALSE;
                }
            }
            // A REPORT process type is checked against the scheme. Any other type is treated as a
            // task, which must be enabled before its permission is checked.
            if (StringUtils.equals(processType, ProcessTypeEnum.REPORT.getNumber())) {
                return checkReportProcessPermByScheme(modelId, schemeId, schemeBizRange, currentEntityViewId,
                        currentPeriodId, currentDataTypeId, currentVersionId, currentTemplateId);
            } else {
                // 判断任务是否启用，如果未启用，则不允许导入
                if (BgTaskExecuteHelper.importDataTaskIsNotEnable(this.currentEntityId, currentTemplateId)) {
                    String errorInfo = ResManager.loadKDString("任务未启用，不允许导入数据。", "BgmReportImportDataTask_004", "epm-eb-formplugin", new Object[]{});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return Boolean.FALSE;
                }
                // 判断任务的权限
                else {
                    return checkReportProcessPermByTask();
                }
            }
        }
        return Boolean.TRUE;
    }

}
