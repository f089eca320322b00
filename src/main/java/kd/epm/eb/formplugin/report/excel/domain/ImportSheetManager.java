/*
 * Imports one worksheet of an uploaded workbook into a budget report: execute runs beforeImport,
 * then doImport only if every check passed, then always afterImport. beforeImport validates the
 * header row, loads the template, checks single or batch import rules, report status and
 * permissions, builds a POI-backed report plugin with its spread manager, checks page and
 * viewpoint members, and collects lock cells. doImport sets report process status to temp-save,
 * writes sheet values into either the fixed multi-area spread or the dynamic spread, and saves.
 * Failed checks record errors on the shared import error manager rather than throwing, and later
 * steps test hasSheetError to stop, so the order of calls inside beforeImport matters.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.task.util.DateCheckUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataFloatArea;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one sheet: counters such as preAreaInsertFloatRow, the permission caches and
 * the enum cache are filled during a run and never reset.
 */
public class ImportSheetManager {

    private static final Log log = LogFactory.getLog(ImportSheetManager.class);
	// 导入管理器
	private ImportBaseManager importBaseManager;
	// 当前Sheet对应的模板
	private ITemplateModel currentTemplateModel;
    //插件指针
    private AbstractReportPlugin abstractReportPlugin;

	// 当前Sheet的表格管理器
	private IEbSpreadManager currentEbSpreadManager;

    /**
     * Page dimension number to member number, read from column C of the sheet in the sorted
     * page-dimension order that the LinkedHashMap keeps; a blank cell gives a null value.
     */
    private Map<String, String> pageDimMemberMap;

	/**
	 * Starts as the manager's current entity and may be replaced by setCurrentReportEntityId with
	 * the organisation named in the viewpoint or page dimensions; checkBatchImport and its helpers
	 * run before that call, so they see the manager's entity.
	 */
	private Long currentEntityId;
    private String fileName;
    private String sheetName;
    /**
     * Started at the top of beforeImport and read in afterImport to log how many seconds the sheet
     * took.
     */
    private Stopwatch stopwatch;
    /**
     * Raw sheet cells by row and column. Row 0 is the header (A1 marker, B1 template number, D1
     * data unit, F1 filter flag); column A of later rows holds area or float positions separated
     * by ";", and column C holds page members.
     */
    private final List<List<ImportCell>> tableData;

    /**
     * Placeholder entries that mean "no value"; such cells are skipped when reading float members
     * and, outside empty-cover import, when writing values.
     */
    private static final Set<String> specialCharacters = Sets.newHashSet("--", "-", "/", "——");

	/**
	 * For each lock controller, table row mapped to the set of locked columns; filled by
	 * initLockCells and read by checkCellIsLock and checkCellIsNoLeafLock. Controllers that lock
	 * nothing get no entry.
	 */
	private final Map<ISpreadLockControl, Map<Integer, Set<Integer>>> lockCellsMap = new HashMap<>(16);
    /**
     * Keys of the form "row@col" in area table coordinates for data cells created by float-row
     * insertion whose template cell carries the "l" lock flag; checkDataCell refuses values for
     * these cells.
     */
    private final Set<String> templateLockCellSet = new HashSet<>(128);

    /**
     * Set when a page or viewpoint member is not a leaf; beforeImport then rejects the sheet
     * unless non-leaf editing is enabled for the model, and the cell checks route such cells
     * through the non-leaf lock test.
     */
    private boolean pageAndViewMemIsNoleaf = false;

    /**
     * File name passed on to the error workbook in afterImport.
     */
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
        // An empty table or row, an index past the end, or an empty value all give the empty
        // string, so callers can compare results without null checks.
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
     * Main constructor; it copies the manager's current entity id into currentEntityId.
     */
    public ImportSheetManager(String sheetName, List<List<ImportCell>> tableData, final ImportBaseManager importBaseManager) {
        this.sheetName = sheetName;
        this.tableData = tableData;
        this.importBaseManager = importBaseManager;
        this.currentEntityId = importBaseManager.getCurrentEntityId();
    }

    /**
     * Leaves importBaseManager null, so only the header readers such as getTemplateNumber are
     * usable; every validation and import step calls importBaseManager.
     */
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
     * Cell A1, written by the export; checkTemplateLegal tests its prefix and its exact value.
     */
    public String getKingdeeStr() {
        return getCellValue(0, 0);
    }

    /**
     * Cell B1 carries the template number that queryTemplateObj looks up.
     */
    public String getTemplateNumber() {
        if (CollectionUtils.isEmpty(tableData)) {
            return "";
        }
        return getCellValue(0, 1);
    }

    /**
     * Cell D1 carries the data unit that the single and batch checks compare with the report's
     * unit.
     */
    public String getDataUnit() {
        if (CollectionUtils.isEmpty(tableData)) {
            return "";
        }
        return getCellValue(0, 3);
    }

    /**
     * Cell F1 is "true" when the template was exported with filter dimensions; only that exact
     * lowercase text counts.
     */
    public boolean getIncludeFilter() {
        if (CollectionUtils.isEmpty(tableData)) {
            return Boolean.FALSE;
        }
        String cellValue = getCellValue(0, 5);
        if (StringUtils.isNotBlank(cellValue) && "true".equals(cellValue)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Looks up the template by model and the B1 number through the cached loader; null when no
     * template matches. It is called by both checkTemplateLegal and initImportReportDataModel.
     */
    private DynamicObject queryTemplateObj() {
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
            // A1 must begin with the export marker prefix; any other text means the sheet did not
            // come from a template export.
            String errorInfo = ResManager.loadKDString("非法的导入模板", "BgmReportImportDataPlugin_08", "epm-eb-formplugin", new Object[]{});
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return Boolean.FALSE;
        }

        // Parameter BG018 decides which exact marker is expected: when set, the export leaves out
        // entity, version and data type page dimensions and writes the "_1"-suffixed marker. A
        // sheet exported under the other setting is rejected even though its prefix is valid.
        Boolean nopagemumber = ParamQueryServiceHelper.getBoolean(importBaseManager.getModelId(), ParamEnum.BG018);
        String flagKey = nopagemumber ? "Kingdee_1" : "Kingdee";
        if (!StringUtils.equals(flagKey, getKingdeeStr())) {
            String errorInfo = ResManager.loadKDString("导入模板格式与当前\"导出模板不含页面维\"参数关系不一致。", "BgmReportImportDataPlugin_59", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return Boolean.FALSE;
        }

        // 错误码9
        DynamicObject templateDynamicObject = queryTemplateObj();
        // The B1 number must name a template of the current model.
        if (templateDynamicObject == null) {
            String errorInfo = ResManager.loadKDString("导入模板中B2单元格的模板编码对应的模板不存在", "BgmReportImportDataPlugin_09", "epm-eb-formplugin", new Object[]{});
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
            return Boolean.FALSE;
        }

        // 错误码54 判断模板的只读属性，只读模板不允许导入
        boolean isreadonly = templateDynamicObject.getBoolean("isreadonly");
        // Read-only templates stop here, before any model or plugin is built.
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
        // checkTemplateLegal has already shown that the template exists, so the null return only
        // guards direct calls; the model is built with the current entity view.
        DynamicObject templateDynamicObject = queryTemplateObj();
        if (templateDynamicObject == null) {
            return;
        }
        IFormView iFormView = importBaseManager.getFormView();
        this.currentTemplateModel = ExportHelper.buildTemplateModel(templateDynamicObject.getLong("id"), iFormView.getPageCache(),
                importBaseManager.getCurrentEntityViewId(),true);

        //这边用导出的模板进行导入的时候，需要用表单的单位
        if (StringUtils.isNotEmpty(importBaseManager.getCurrentDataUnit())) {
            // When the form supplies a data unit, it overrides the template's own unit, and
            // checkBatchImport later compares D1 with this overridden value.
            currentTemplateModel.getTemplateBaseInfo().setDataunit(importBaseManager.getCurrentDataUnit());
        }
        // Must run after the template model exists, because getPageDimMemberMap walks the model's
        // page-dimension entries to know which sheet rows to read.
        this.pageDimMemberMap = getPageDimMemberMap(this.currentTemplateModel);
    }

    /**
     * 初始化报表插件及表格管理器
     */
    private void initSpreadManager() {
        // A business exception while building the plugin becomes a sheet error and leaves
        // currentEbSpreadManager unset; beforeImport tests hasSheetError right after this call.
        // Any other exception propagates out of execute.
        try {
            this.abstractReportPlugin = initReportPlugin(this.pageDimMemberMap, importBaseManager.getModelCacheHelper());
        } catch (Exception e) {
            log.error("import initSpreadManager exception.");
            log.error(e);
            if (e instanceof KDBizException) {
                String errorInfo = e.getMessage();
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return;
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
        // Only single-report import is checked here: B1 template number, D1 data unit and the
        // filter flag are compared with the open report and recorded as file-level errors; then
        // report status and page members are checked.
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
            String currentTemplateNumber = importBaseManager.getCurrentTemplateNumber();
            String templateNumberFromSheet = getTemplateNumber();
            if (!StringUtils.equals(currentTemplateNumber, templateNumberFromSheet)) {
                // 错误码10
                String errorInfo = ResManager.loadKDString("请检查导入的预算模板编码是否与当前报表一致。", "BgmReportImportDataPlugin_10", "epm-eb-formplugin", new Object[]{});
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
                        // A template exported with filter dimensions cannot be combined with
                        // empty-cover import.
                        if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                            // 设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。
                            String errorInfo = ResManager.loadResFormat("设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。", "BgmReportImportDataPlugin_012", "epm-eb-formplugin", new Object[]{"D1"});
                            importBaseManager.getImportErrorManager().addFileError(errorInfo);
                            return Boolean.FALSE;
                        }
                    }
                }
            }

            // An underway or completed report process blocks a single import.
            if (checkCurrentRptStatus(importBaseManager.getCurrentReportProcessId())) {
                String errorInfo = ResManager.loadKDString("报表已提交，禁止导入。", "BgmReportImportDataPlugin_11", "epm-eb-formplugin", new Object[]{});
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return Boolean.FALSE;
            }

            Map<String, String> pageDimMemberMapFromSingle = null;
            FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
            // The opening form may pass its page members as a Base64-serialised map of dimension
            // number to member number.
            final Object customParam = formShowParameter.getCustomParam("defaultPageDimMap");
            if (customParam != null) {
                pageDimMemberMapFromSingle = (Map<String, String>) SerializationUtils.deSerializeFromBase64(customParam.toString());
            }
            // 页面维不为空，进行相关校验
            if (pageDimMemberMapFromSingle != null) {
                Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(importBaseManager.getModelId(), ParamEnum.BG018);
                // 导入的页面维不等于报表的页面维，直接错误
                if (pageDimMemberMapFromSingle.size() != pageDimMemberMap.size() || !pageDimMemberMapFromSingle.keySet().equals(pageDimMemberMap.keySet())) {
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
                    // Members are compared as exact numbers; two null values count as equal.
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
        // Collects the context ids first; the workbench source may rewrite processType and
        // schemeId before the batch checks use them.
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        Long schemeId = importBaseManager.getSchemeId();
        Long schemeBizRange = importBaseManager.getSchemeBizRange();
        Long modelId = importBaseManager.getModelId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long currentPeriodId = importBaseManager.getCurrentPeriodId();
        Long currentTemplateId = this.currentTemplateModel.getTemplateBaseInfo().getId();
        String currentDataUnit = this.currentTemplateModel.getTemplateBaseInfo().getDataunit();
        String processType = importBaseManager.getProcessType();

        String importSource = importBaseManager.getImportSource();
        // From the workbench the process type is not passed in, so fillProcessTypeForWorkbench
        // derives it and may store a scheme id on the manager, which is why schemeId is read
        // again.
        if ("workbenchMain".equals(importSource)){
            processType = fillProcessTypeForWorkbench(modelId,currentTemplateId,currentVersionId,currentPeriodId,currentDataTypeId,currentEntityViewId);
            schemeId = importBaseManager.getSchemeId();
            if (StringUtils.isBlank(processType)){
                String errorInfo = ResManager.loadKDString("未找到模板关联的任务或编制方案，无法导入。", "BgmReportImportDataPlugin_013", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                return Boolean.FALSE;
            }
        }

        //导入类型为批量导入，需要校验任务/编制方案权限
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_BATCH) {
            // Batch import compares D1 with the template unit, which initImportReportDataModel may
            // have replaced with the form's unit.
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
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return Boolean.FALSE;
                }
            }
            // A REPORT process type goes through the scheme-based permission check; every other
            // type is handled as a task.
            if (StringUtils.equals(processType, ProcessTypeEnum.REPORT.getNumber())) {
                return checkReportProcessPermByScheme(modelId, schemeId, schemeBizRange, currentEntityViewId,
                        currentPeriodId, currentDataTypeId, currentVersionId, currentTemplateId);
            } else {
                // 判断任务是否启用，如果未启用，则不允许导入
                if (BgTaskExecuteHelper.importDataTaskIsNotEnable(this.currentEntityId, currentTemplateId)) {
                    // A task that is not enabled for this entity and template blocks the import.
                    String errorInfo = ResManager.loadKDString("任务未启用，不允许导入数据。", "BgmReportImportDataTask_004", "epm-eb-formplugin", new Object[]{});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);
                    return Boolean.FALSE;
                }
                // 判断任务的权限
                else {
                    // An enabled task still needs the task-based organisation permission check.
                    return checkReportProcessPermByTask();
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Takes the first report process for the current entity and template, then the first quote
     * whose sourceId3 equals the entity view id; its map key gives the process type. A task quote
     * stores task ids as form custom params read later by getTaskPack and getTask; a scheme quote
     * stores the scheme id. Returns null when no process, no quote or no view match is found.
     */
    private String fillProcessTypeForWorkbench(long entityModelId, long reportId, long versionId, long periodId,
                                               long dataTypeId, long entityViewId) {
        String processType = null;
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(entityModelId, periodId, dataTypeId, versionId,
                Collections.singleton(currentEntityId), Collections.singleton(reportId));
        if (CollectionUtils.isNotEmpty(reportProcessList)) {
            ReportProcess reportProcess = reportProcessList.get(0);
            Long reportProcessId = reportProcess.getId();
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuote = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcessId, entityModelId);
            if (MapUtils.isNotEmpty(reportProcessQuote)) {
                ReportProcessQuote quote = null;
                for (Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> entry : reportProcessQuote.entrySet()) {
                    Set<ReportProcessQuote> quoteSet = entry.getValue();
                    for (ReportProcessQuote processQuote : quoteSet) {
                        // The break leaves only the inner loop; the quote test below leaves the
                        // outer one, so the first matching quote across all types wins.
                        if (entityViewId == processQuote.getSourceId3()) {//sourceId3 存放视图
                            processType = entry.getKey().getNumber();//TASK or SCHEME
                            quote = processQuote;
                            break;
                        }
                    }
                    if (quote != null) {
                        break;
                    }
                }

                // Task process id and process type go onto the manager only when a matching quote
                // was found.
                if (quote != null) {
                    if (ProcessTypeEnum.TASK.getNumber().equals(processType)) {
                        // 报表的参照来源是任务
                        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
                        formShowParameter.setCustomParam("current_taskp", quote.getSourceId());
                        formShowParameter.setCustomParam("current_task", quote.getReportOrTaskIdLong());

                    } else { // 报表的参照来源是方案
                        Long schemeId = quote.getSourceId();
                        importBaseManager.setSchemeId(schemeId);
                    }
                    importBaseManager.setTaskProcessId(quote.getSourceId2());
                    importBaseManager.setProcessType(processType);
                }

                return processType;
            }
        }
        return processType;
    }

	/**
	 * 检查当前导入的抬头维是不是存在于当前用户已选的组织编制权限里
	 * 任务工作协同（导入case)
	 */
	private boolean checkReportProcessPermByTask() {
        // Builds the set of organisations under the left-tree entity, narrows it to ids permitted
        // on the template's business model, requires ListPanelDraw to list at least one task
        // process for the template, and finally requires the page-dimension entity to lie in the
        // narrowed set.
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();

        // 取当前用户左树选中的组织
        Member currentMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        if (currentMember == null) {
            // An unresolved left-tree entity returns false and records no message.
            return false;
        }
        List<Member> children = importBaseManager.getModelCacheHelper().getChildren(currentMember, true);
        // 获取模板上带的组织
        Set<Long> hasPermOrgIdSet = new EntityDimPermHelper().getHasPermOrgIdSet(importBaseManager.getModelId(), currentTemplateModel.getTemplateBaseInfo().getBizModel(), currentEntityViewId);
        Set<Long> collect = children.stream().map(BaseCache::getId).collect(Collectors.toSet());
        if (hasPermOrgIdSet != null) {
            // A null permission set means no restriction, so the children stay as they are.
            collect.retainAll(hasPermOrgIdSet);
        }
        // 通过所有条件获取当前可以编制的表
        List<Map<String, Object>> taskProcessList = new ListPanelDraw(importBaseManager.getModelId(), getUserRole(), getTaskPack(), currentEntityId + "", getTask(), getFilterCache(),
                importBaseManager.getFormView(), true).hasTaskProcessList(currentTemplateModel.getTemplateBaseInfo().getId());
        if (taskProcessList == null || taskProcessList.isEmpty()) {
            String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。","BgmReportImportDataPlugin_19", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        // Without an entity page member only the task-process test applies.
        String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
            Member pageEntityDimMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumberStrInPageDim);
            if (pageEntityDimMember == null) {
                String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_17", "epm-eb-formplugin", new Object[]{entityNumberStrInPageDim});
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
            if (!collect.contains(pageEntityDimMember.getId())) {
                String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。", "BgmReportImportDataPlugin_19", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
        }
        return true;
    }

	/**
	 * 检查当前导入的抬头维是不是存在于当前用户已选的组织编制权限里
	 * 编制管理（导入case)
	 * @param schemeId 方案Id
	 */
	private boolean checkReportProcessPermByScheme(Long modelId, Long schemeId, Long schemeBizRange, Long currentEntityViewId,
                                                   Long currentPeriodId, Long currentDataTypeId, Long currentVersionId, Long currentTemplateId) {
        // Requires the scheme to have both organisations and templates; then walks every member in
        // the ALL range of the left-tree entity to build two sets: members inside the scheme's
        // organisation range, and members allowed by the template's dimension permission (null
        // means all).
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
       
        // 获取方案关联的组织维成员
        Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(importBaseManager.getModelId(), schemeId, schemeBizRange, currentEntityViewId);
        // 获取方案关联的模板
        Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(importBaseManager.getModelId(), schemeId);
        // 如果方案关联的组织维成员为空或是模板集合为空，则没有可编制的报表
        if (CollectionUtils.isEmpty(entityTreeIdSet) || CollectionUtils.isEmpty(templateTreeIdSet)) {
            String errorInfo = ResManager.loadKDString("当前用户没有可编制的报表，无法导入数据。", "BgmReportImportDataTask_007", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }

        // 取当前用户已选的左树节点的所有子孙节点，再与方案的组织范围取交集。
        Member leftTreeEntityMember  = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        if (leftTreeEntityMember != null) {
            // 获取模板上带的组织的范围内
            Set<Long> hasPermOrgIdSet = new EntityDimPermHelper().getHasPermOrgIdSet(importBaseManager.getModelId(), currentTemplateModel.getTemplateBaseInfo().getBizModel(), currentEntityViewId);

            Set<Long> hasPermEntityIds = new HashSet<>(16);
            Set<Long> hasPermEntityIdsOnlyFilterDimPerm = new HashSet<>(16);
            // For example, if the range yields B and C, the scheme covers only B and the
            // permission set is {C}, then hasPermEntityIds is {B} and the filter set is {C}: a
            // report process for B is required, and an entity page member C passes while B fails.
            List<Member> allRangeMembers = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, leftTreeEntityMember.getNumber(), RangeEnum.ALL.getIndex());
            for (Member allRangeMember : allRangeMembers) {
                if (entityTreeIdSet.contains(allRangeMember.getId())) {
                    hasPermEntityIds.add(allRangeMember.getId());
                }
                if (hasPermOrgIdSet != null && !hasPermOrgIdSet.contains(allRangeMember.getId())) {
                    continue;
                }
                hasPermEntityIdsOnlyFilterDimPerm.add(allRangeMember.getId());
            }
            if (CollectionUtils.isEmpty(hasPermEntityIds)) {
                String errorInfo = ResManager.loadKDString("当前用户选中的左树组织没有可编制的报表，无法导入数据。", "BgmReportImportDataTask_008", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
            // 判断该组织、期间、版本、数据类型下左树选定范围的组织下是否存在编制此模板的任务进度表
            List<ReportProcess> currentTemplateAllReportProcess = reportPreparationListHelper.getCurrentTemplateAllReportProcess(
                    modelId, currentPeriodId, currentDataTypeId, currentVersionId,
                    importBaseManager.getModelCacheHelper(), currentEntityViewId, schemeId, currentTemplateId, hasPermEntityIds);
            if (CollectionUtils.isEmpty(currentTemplateAllReportProcess)) {
                String errorInfo = ResManager.loadKDString("当前用户选中的左树组织没有编制当前模板的报表，无法导入数据。", "BgmReportImportDataTask_009", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
           
            String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
            if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
                Member pageEntityDimMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumberStrInPageDim);
                if (pageEntityDimMember == null) {
                    String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_17", "epm-eb-formplugin", new Object[]{entityNumberStrInPageDim});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
                // The page entity is checked against the permission-filtered set, not the scheme
                // set.
                if (!hasPermEntityIdsOnlyFilterDimPerm.contains(pageEntityDimMember.getId())) {
                    String errorInfo = ResManager.loadKDString("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。", "BgmReportImportDataPlugin_19", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
            }
        }

        return true;
    }

	/**
	 * 检查视图维和页面维度布局
	 */
	private boolean checkViewDimension() {
		 //当前视图
        Map<String, Long> dimensionViews = this.currentEbSpreadManager.getDimemsionViews();
        // Only flags non-leaf viewpoint members and always returns true; each viewpoint dimension
        // is looked up in the spread manager's page-view members under that dimension's view.
        Map<String, PageViewDimMember> pageViewDims = this.currentEbSpreadManager.getPageViewDims();
        List<IViewPointDimensionEntry> viewpointmembentry = this.currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
			IDimension dimension = viewPointDimensionEntry.getDimension();
			PageViewDimMember pageViewDimMember = pageViewDims.get(dimension.getNumber());
			Long viewId = dimensionViews.get(dimension.getNumber());
	        Member member = this.importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), viewId, pageViewDimMember.getNumber());
	        if(!member.isLeaf()){
	        	pageAndViewMemIsNoleaf = true;//标记一下视图维和页面维存在非明细成员  
			}
		}
		return true;
	}

	/**
	 * 检查页面维度
	 */
	private boolean checkPageDimension() {
		// An empty page map while the template still has page entries means no page members
		// reached the sheet.
		if (MapUtils.isEmpty(this.pageDimMemberMap)
				&& CollectionUtils.isNotEmpty(this.currentTemplateModel.getPagemembentry())) {
			String errorInfo = ResManager.loadKDString("请填写页面维成员后，再导入。", "BgmReportImportDataPlugin_16",
					"epm-eb-formplugin");
			importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
					errorInfo, sheetName);
			return false;
		}

		// Each page member is resolved in the dimension's view, except Entity, which uses the
		// import's entity view. It must exist, be writable, and for DataType and Version must
		// equal the context ids; non-leaf members only raise the flag.
		Map<String, Long> dimensionViews = this.currentEbSpreadManager.getDimemsionViews();
        Long currentVersionId = this.importBaseManager.getCurrentVersionId();
        Long currentDataTypeId = this.importBaseManager.getCurrentDataTypeId();
        Long datasetID = this.currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Long entityViewId = importBaseManager.getCurrentEntityViewId();
        for (Map.Entry<String, String> entry : this.pageDimMemberMap.entrySet()) {
			String dimNum = entry.getKey();
			String memberNum = entry.getValue();
			Dimension dimension = this.importBaseManager.getModelCacheHelper().getDimension(dimNum);
			// Entity is resolved again on the next line with the entity view of the import
			// context, replacing this lookup.
			Member member = this.importBaseManager.getModelCacheHelper().getMember(dimNum, dimensionViews.get(dimNum), memberNum);
			if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(),dimNum)){
				//组织维度取当前组织视图
				member = this.importBaseManager.getModelCacheHelper().getMember(dimNum, entityViewId, memberNum);
			}
			if(member == null){
				String errorInfo = ResManager.loadResFormat("请检查导入模板中的页面维“%1”成员是否存在。",
						"BgmReportImportDataPlugin_24", "epm-eb-formplugin",
						new Object[] { dimension == null ? dimNum : dimension.getName()});
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
						errorInfo, sheetName);
				return false;
			}
			
			//检查页面维成员的编辑权限
			if(!this.checkDimPermission(datasetID, dimNum, memberNum, dimensionViews.get(dimNum))) {
			    String errorInfo = ResManager.loadResFormat("请检查导入模板中“%1”页面维的维度成员是否具有编辑权限。",
			            "BgmReportImportDataPlugin_25", "epm-eb-formplugin",
			            new Object[] { dimension == null ? dimNum : dimension.getName()});
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
                        errorInfo, sheetName);
                return false;
			}
			
			// Non-leaf page members do not fail here; beforeImport decides after the viewpoint
			// check.
			if(!member.isLeaf()){
				pageAndViewMemIsNoleaf = true;//标记一下视图维和页面维存在非明细成员  
			}
			if(SysDimensionEnum.DataType.getNumber().equals(dimNum) && !currentDataTypeId.equals(member.getId())){
				String errorInfo = ResManager.loadKDString("导入模板与导入报表的数据类型不一致，不允许导入。", "BgmReportImportDataPlugin_27",
						"epm-eb-formplugin");
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
						errorInfo, sheetName);
				return false;
			}
			
			if(SysDimensionEnum.Version.getNumber().equals(dimNum) && !currentVersionId.equals(member.getId())){
				String errorInfo = ResManager.loadKDString("导入模板与导入报表的版本不一致，不允许导入。", "BgmReportImportDataPlugin_28",
						"epm-eb-formplugin");
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
				return false;
			}
		}
		return true;
	}

    /**
     * Member permission caches by business model, built on first use and kept for the whole sheet.
     */
    private Map<Long, IMemberPermCache> memberPermCacheMap = new HashMap<>(16);

    /**
     * Dataset id to business model id, filled once per dataset.
     */
    private Map<Long, Long> busModelIdMap = new HashMap<>(16);

    /**
     * Resolves the business model of the dataset and its permission cache once each, then answers
     * from the cache, so the many per-cell calls hit the services only on the first lookup for
     * each dataset.
     */
    protected boolean checkDimPermission(Long datasetId, String dimNum, String memberNum, Long viewId) {
        // 根据数据集查找所属的业务模型
        Long busModelId = busModelIdMap.computeIfAbsent(datasetId,
                t -> DatasetServiceHelper.getBusModelIdByDataset(datasetId));
        // 按业务模型缓存成员权限
        IMemberPermCache memberPermCache = memberPermCacheMap.computeIfAbsent(busModelId,
                t -> MemberPermCacheServiceHelper.build(null, importBaseManager.getModelId(), busModelId, null));
        return memberPermCache.hasWritePerm(dimNum, memberNum, viewId);
    }

	// 检查当前组织对应的报表的状态
	private boolean checkCurrentSheetReportProcess(){
		// 获取检查状态的主键
		Long currentPeriodId = importBaseManager.getCurrentPeriodId();
		// Checks the report process of currentEntityId for this template: underway or completed
		// blocks the import. With no process of its own, the organisation's parents are checked
		// and any underway or completed parent report blocks it too.
		Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
		Long currentVersionId = importBaseManager.getCurrentVersionId();
		Long modelId = importBaseManager.getModelId();
		Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
		// 从服务中获取当前组织对应的报表状态
		ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
		if(reportProcess != null){
			// 得到对应的状态
			String status = reportProcess.getStatus();
			// 当前组织在处理中
			if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
				String errorInfo = ResManager.loadKDString("当前组织对应的报表已提交，不允许导入。", "BgmReportImportDataPlugin_29", "epm-eb-formplugin", new Object[0]);
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
				return false;
			}else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
				String errorInfo = ResManager.loadKDString("当前组织对应的报表已完成，不允许导入。", "BgmReportImportDataPlugin_30", "epm-eb-formplugin", new Object[0]);
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
				return false;
			}
		}else{
			// 找到对应的组织的父组织
			Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), currentEntityId);
			// Parents come from the import's entity view; the false flag is passed through
			// unchanged.
			List<Member> parents = importBaseManager.getModelCacheHelper().getParents(importBaseManager.getCurrentEntityViewId(), member, false);
			Set<Long> parentIds = parents.stream().map(BaseCache::getId).collect(Collectors.toSet());
			// 上级组织的报表已提交或完成时，当前组织不能导入
			List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, currentPeriodId, currentDataTypeId, currentVersionId, parentIds, Collections.singleton(templateId));
			if(CollectionUtils.isNotEmpty(reportProcessList)){
				for (ReportProcess process : reportProcessList) {
					String status = process.getStatus();
					if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
						String errorInfo = ResManager.loadKDString("当前组织的上级组织对应的报表已提交，不允许导入。", "BgmReportImportDataPlugin_61", "epm-eb-formplugin", new Object[0]);
						importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
						return false;
					}else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
						String errorInfo = ResManager.loadKDString("当前组织的上级组织对应的报表已完成，不允许导入。", "BgmReportImportDataPlugin_62", "epm-eb-formplugin", new Object[0]);
						importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
						return false;
					}
				}
			}
		}
		return true;
	}

	// 导入前的处理
	private boolean beforeImport() {
		// Timing starts before any check so afterImport can always log it.
		stopwatch =Stopwatch.createStarted();
		// Errors recorded earlier for this sheet stop it before the template is touched.
		if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(),sheetName)) {
			return false;
		}
		// 做一些初始化的工作,判断模板是否合格
		boolean passLegal = checkTemplateLegal();
		if (!passLegal) {
			return false;
		}
		// 初始化导入的报表数据模型
		initImportReportDataModel();
		// Template initialisation must come after checkTemplateLegal, which proved the template
		// exists.
		log.info("importSheetManager:templateNumber:"+this.currentTemplateModel.getTemplateBaseInfo().getNumber());
		boolean passSingleCheck = checkSingleImport();
		if (!passSingleCheck) {
			return false;
		}
		// Needs currentTemplateModel, so it runs after initialisation.
		boolean passBatchCheck = checkBatchImport();
		if (!passBatchCheck) {
			return false;
		}
		// 确定当前报表对应的组织
		setCurrentReportEntityId();
		// 检测当前组织对应的报表状态，有没有已经提交过或者完成
		boolean passCheckReportProcess=checkCurrentSheetReportProcess();
		if(!passCheckReportProcess){
			return false;
		}
		// Needs pageDimMemberMap; its errors are recorded rather than thrown, hence the
		// hasSheetError test right after.
		initSpreadManager();
		if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
			return false;
		}

		// 页面维度是否合法
		boolean passPageDimensionCheck = checkPageDimension();
		if ( !passPageDimensionCheck) {
			return false;
		}


		// 视口维度是否合法
		boolean passViewDimensionCheck = checkViewDimension();
		if (!passViewDimensionCheck) {
			return false;
		}

		// Both dimension checks may have set the non-leaf flag; the model parameter decides
		// whether non-leaf cells may be edited.
		if(pageAndViewMemIsNoleaf && !CommonUtils.editNoLeafCell(importBaseManager.getModelId())){
			String errorInfo = ResManager.loadKDString("页面维或隐藏维存在非明细成员，不允许导入。", "BgmReportImportDataPlugin_69", "epm-eb-formplugin", new Object[0]);
			importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
			return false;
		}

		// Lock cells are collected last because the lock controllers work on the finished spread
		// manager.
		boolean passLock = initLockCells();
		if(!passLock) {
			return false;
		}

		return true;
	}

	/**
	 * Clears earlier results and asks each controller the plugin supplies to mark locks in import
	 * mode. A controller that stops the command means the whole report is locked and fails the
	 * sheet. Default templates return row-to-columns maps directly; fixed templates return style
	 * areas that are expanded here. updateFixSpreadManager calls this again after float rows
	 * change the table.
	 */
	private boolean initLockCells() {
		lockCellsMap.clear();

		List<ISpreadLockControl> spreadLockControls = new ArrayList<>(16);
		String lockTableErrorInfo = ResManager.loadKDString("当前报表已锁定，不允许导入数据。", "ImportSheetManager_01", "epm-eb-formplugin", new Object[0]);
		abstractReportPlugin.resolveSpreadLockController(spreadLockControls);
		if(this.currentTemplateModel instanceof DefaultTemplateModel) {
			for (ISpreadLockControl spreadLockControl : spreadLockControls) {
				SpreadLockContext spreadLockContext = new SpreadLockContext(this.currentEbSpreadManager, this.currentTemplateModel);
				spreadLockContext.setImportData(true);
				spreadLockControl.control(spreadLockContext);
				if(spreadLockContext.isStopcommand()) {
					log.info("lock table control:"+spreadLockControl.getClass().getSimpleName());
					importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, sheetName);
					return false;
				}
				Map<Integer, Set<Integer>> lockCells = spreadLockContext.getLockCells();

				if(lockCells != null && lockCells.size() > 0) {
					lockCellsMap.put(spreadLockControl, lockCells);
				}
			}
		} else {
			for (ISpreadLockControl spreadLockControl : spreadLockControls) {
				FixSpreadLockContext fixSpreadLockContext = new FixSpreadLockContext(this.currentEbSpreadManager, this.currentTemplateModel);
				fixSpreadLockContext.setImportData(true);
				spreadLockControl.controlfix(fixSpreadLockContext);
				if(fixSpreadLockContext.isStopcommand()) {
					log.info("lock table control:"+spreadLockControl.getClass().getSimpleName());
					importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, sheetName);
					return false;
				}
				if(CollectionUtils.isNotEmpty(fixSpreadLockContext.getAreasStyles())) {
					Map<Integer, Set<Integer>> lockCellsTemp = new HashMap<>(16);
					for (AreasStyle areasStyle : fixSpreadLockContext.getAreasStyles()) {
						List<CellArea> range = areasStyle.getRange();
						if(CollectionUtils.isNotEmpty(range)) {
							for (CellArea cellArea : range) {
								// Each area covers rows r to r+rc-1 and columns c to c+cc-1; for
								// example r=2, rc=2, c=5, cc=3 marks rows 2 and 3 with columns {5,
								// 6, 7}.
								int r = cellArea.getR();
								int rc = cellArea.getRc();
								int c = cellArea.getC();
								int cc = cellArea.getCc();
								for (int i = r; i < r + rc; i++) {
									Set<Integer> integers = lockCellsTemp.computeIfAbsent(i, (t) -> new HashSet<Integer>(16));
									for (int i1 = c; i1 < c + cc; i1++) {
										integers.add(i1);
									}
								}
							}
						}
					}
					if(lockCellsTemp.size() > 0) {
						lockCellsMap.put(spreadLockControl, lockCellsTemp);
					}
				}
			}
		}
		return true;
	}

	/**
	 * 从视口维和页面维中获取当前报表对应的组织id
	 */
	private void setCurrentReportEntityId() {
		// The first viewpoint Entity member that resolves in the import's entity view sets the
		// organisation; an Entity page member then takes priority when it resolves. If neither
		// resolves, currentEntityId keeps its earlier value.
		Long currentEntityViewId = this.importBaseManager.getCurrentEntityViewId();

		// 先从视口维中查找组织成员
		List<IViewPointDimensionEntry> viewpointmembentry = this.currentTemplateModel.getViewpointmembentry();
		for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
			IDimensionMember iDimensionMember = viewPointDimensionEntry.getMember();
			IDimension dimension = viewPointDimensionEntry.getDimension();
			if (dimension == null) {
				continue;
			}
			if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
				Member member = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), currentEntityViewId, iDimensionMember.getNumber());
				if(member != null) {
					this.currentEntityId = member.getId();
					break;
				}
			}
		}

		// 页面维中的组织成员优先
		for(Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
			String dimNum = entry.getKey();
			String memberNum = entry.getValue();
			if(!StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum)) {
				continue;
			}

			Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, currentEntityViewId, memberNum);
			if(member != null) {
				this.currentEntityId = member.getId();
			}
			// Only the Entity entry matters, so the loop stops after it whether or not its member
			// resolved.
			break;
		}
	}

	/**
	 * Reads the form's custom params; this and the three readers below give the empty string when
	 * the param is absent, otherwise its text form.
	 */
	private String getTaskPack() {
		FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
		Object customParamValue = formShowParameter.getCustomParam("current_taskp");
		return customParamValue == null?"":customParamValue+"";
	}

	private String getTask() {
		FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
		Object customParamValue = formShowParameter.getCustomParam("current_task");
		return customParamValue == null?"":customParamValue+"";
	}

	private String getFilterCache() {
		FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
		Object customParamValue = formShowParameter.getCustomParam("filterCache");
		return customParamValue == null?"":customParamValue+"";
	}

	/**
	 * Role text handed to ListPanelDraw together with task pack, task and filter cache.
	 */
	private String getUserRole() {
		FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
		Object customParamValue = formShowParameter.getCustomParam("userRole");
		return customParamValue == null?"":customParamValue+"";
	}

	/**
	 * EBFIX template type builds the fixed report process, any other type the dynamic one, both on
	 * a POI container flagged for rebuild and import. A missing report process id is looked up
	 * from the context. Default page members are pushed into the template model, which replaces
	 * currentTemplateModel; the entity view is put into the model's dimension views; template info
	 * and period go into the page cache before afterCreateNewData builds the spread that
	 * initSpreadManager reads.
	 */
	private AbstractReportPlugin initReportPlugin(Map<String, String> pageDimMemberMap, IModelCacheHelper modelCacheHelper) {
		boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(currentTemplateModel.getTemplateBaseInfo().getTemplatetype()));
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();

        POISpreadContainer poiSpreadContainer = new POISpreadContainer();
		poiSpreadContainer.setHasRebuild(true);
		poiSpreadContainer.setImportData(true);
		AbstractReportPlugin abstractReportPlugin = isFixReport ? new POIFixReportProcess(poiSpreadContainer, "", null, false):new POIDynamicReportProcess(poiSpreadContainer, "", false);
		abstractReportPlugin.setView(importBaseManager.getFormView());
		abstractReportPlugin.initialize();
		abstractReportPlugin.setTaskProcessId(importBaseManager.getTaskProcessId());

		Long reportProcessId = importBaseManager.getCurrentReportProcessId();
		// 没有报表处理ID时，按当前组织、期间、数据类型和版本查找
		if (IDUtils.isEmptyLong(reportProcessId)) {
			Long currentPeriodId = importBaseManager.getCurrentPeriodId();
			Long currentDataTypeId =importBaseManager.getCurrentDataTypeId();
			Long currentVersionId = importBaseManager.getCurrentVersionId();
			Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
			// Uses the manager's entity id, not the field that setCurrentReportEntityId may have
			// changed.
			Long currentEntityId = importBaseManager.getCurrentEntityId();
			ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(importBaseManager.getModelId(), templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
			if(reportProcess != null) {
				reportProcessId = reportProcess.getId();
			}
		}

		Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, importBaseManager.getCurrentEntityId());
		if(orgMember != null) {
			abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
			abstractReportPlugin.setCurrentEntityViewId(IDUtils.toString(currentEntityViewId));
			abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
		}

		abstractReportPlugin.setProcessId(reportProcessId);
		abstractReportPlugin.setProcessType(importBaseManager.getProcessType());

		// 设置默认页面维度值到TemplateModel中
		this.currentTemplateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(pageDimMemberMap, currentTemplateModel, modelCacheHelper);
		abstractReportPlugin.setTemplateModel(currentTemplateModel);

		Map<String, Long> dimensionView = currentTemplateModel.getDimensionView();
		// Entity always uses the import's entity view when default member ids are resolved.
		dimensionView.put(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId());
		abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(pageDimMemberMap,modelCacheHelper,dimensionView));
		importBaseManager.getFormView().getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(this.currentTemplateModel.getTemplateBaseInfo()));
		importBaseManager.getFormView().getPageCache().put("CURRENT_PERIOD", importBaseManager.getCurrentPeriodId()+"");
		if(!isFixReport){
			((POIDynamicReportProcess)abstractReportPlugin).setImportData(true);
		}else{
			((POIFixReportProcess)abstractReportPlugin).setImportData(true);
		}
		abstractReportPlugin.setSysCurVarMemberMap(importBaseManager.getSysCurVarMember());
		// Builds the spread data; getSpreadManager only returns a usable manager after this call.
		abstractReportPlugin.afterCreateNewData(null);
		return abstractReportPlugin;
	}

    /**
     * 前面的区域中已插入的浮动行数
     */
    private int preAreaInsertFloatRow = 0;

    /**
     * 获取页面维度成员
     */
    private Map<String, String> getPageDimMemberMap(ITemplateModel templateModel) {
        // Entry i of the sorted page list reads sheet row i+1 minus the dimensions skipped so far.
        // With BG018 set, Entity, Version and DataType are not in the sheet: their value comes
        // from the form's default map on single import, else from the context ids. For sorted
        // [Entity, Account, Version, Product], Account reads row 1 and Product reads row 2.
        Map<String, String> pageDimMemberMap = new LinkedHashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IPageDimensionEntry> iPageDimensionEntries = ReportExportHelper.getInstance().sortPageDimList(pagemembentry);
        Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(templateModel.getModelId(), ParamEnum.BG018);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        int notExportPageMumberCount = 0;
        if(CollectionUtils.isNotEmpty(iPageDimensionEntries)) {
            for (int i = 0 ;i< iPageDimensionEntries.size();i++) {
                IPageDimensionEntry pageDimensionEntry = iPageDimensionEntries.get(i);
                IDimension dimension = pageDimensionEntry.getDimension();
                String dimensionNumber = dimension.getNumber();
                String memberNum = getPageDimMemberFromSheet(i - notExportPageMumberCount);

                // Even when the cell at this shifted row has text, these three dimensions ignore
                // it, because that row belongs to the next exported dimension.
                if(nopagenumber && StringUtils.equalsAny(dimensionNumber,
                        SysDimensionEnum.Entity.getNumber(),
                        SysDimensionEnum.Version.getNumber(),
                        SysDimensionEnum.DataType.getNumber())) {
                    notExportPageMumberCount += 1;
                    memberNum = null;
                }
                if(StringUtils.isBlank(memberNum)){
                    // 组织、版本、数据类型页面维度
                    if(nopagenumber && StringUtils.equalsAny(dimensionNumber,
                            SysDimensionEnum.Entity.getNumber(),
                            SysDimensionEnum.Version.getNumber(),
                            SysDimensionEnum.DataType.getNumber())){
                        // 单个导入时，优先取界面传入的默认页面维度成员
                        Map<String, String> pageDimMemberMapFromSingle = null;
                        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
                            FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
                            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
                            if(defaultPageDimMap != null){
                                pageDimMemberMapFromSingle = (Map<String, String>) SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
                            }
                        }
                        // The switch matches the literal dimension numbers; a member that does not
                        // resolve is stored as null so the key still exists for later checks.
                        switch(dimensionNumber) {
                            case "Entity" :
                                Member member = modelCacheHelper.getMember(dimensionNumber,
                                        importBaseManager.getCurrentEntityViewId(),
                                        importBaseManager.getCurrentEntityId());
                                if(pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)){
                                    member = modelCacheHelper.getMember(dimensionNumber,
                                            importBaseManager.getCurrentEntityViewId(),
                                            pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if(member != null){
                                    pageDimMemberMap.put(dimensionNumber, member.getNumber());
                                }else{
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            case "Version":
                                // Version and data type are looked up with a null view, by id
                                // first and then by the form's number when one is given.
                                Member version = modelCacheHelper.getMember(dimensionNumber,
                                        null,
                                        importBaseManager.getCurrentVersionId());
                                if(pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)){
                                    version = modelCacheHelper.getMember(dimensionNumber,
                                            null,
                                            pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if(version != null){
                                    pageDimMemberMap.put(dimensionNumber, version.getNumber());
                                }else{
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            case "DataType":
                                Member dataType = modelCacheHelper.getMember(dimensionNumber,
                                        null,
                                        importBaseManager.getCurrentDataTypeId());
                                if(pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber)){
                                    dataType = modelCacheHelper.getMember(dimensionNumber,
                                            null,
                                            pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if(dataType != null){
                                    pageDimMemberMap.put(dimensionNumber, dataType.getNumber());
                                }else{
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            default:
                                break;
                        }

                    }else{
                        // Other dimensions with a blank cell keep their key with a null member.
                        pageDimMemberMap.put(dimensionNumber, null);
                    }
                }else {
                    pageDimMemberMap.put(dimensionNumber, memberNum);
                }
            }
        }

        return pageDimMemberMap;
    }

    /**
     * 从sheet中读取页面维度成员
     */
    private String getPageDimMemberFromSheet(int rowIndex) {
        // Row 0 is the header, so page member i sits in row i+1, column C.
        return getCellValue(rowIndex + 1, 2);
    }

    /**
     * 报表状态是否为进行中、已完成
     */
    private boolean checkCurrentRptStatus(Long currentRptId) {
        // A missing report process record counts as not submitted.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status", new QFilter[]{new QFilter("id", "=", currentRptId)});
        if (dynamicObject == null) {
            return false;
        }
        String status = dynamicObject.getString("status");
        return BgTaskStateEnum.COMPLETED.getNumber().equals(status) || BgTaskStateEnum.UNDERWAY.getNumber().equals(status);
    }

    /**
     * Spread key handed to both JS action classes for the report scenario.
     */
    private String getSpreadKey() {
        //当前场景为报表管理
        return "report";
    }

    /**
     * 判断导入的sheet中明细浮动区域的行范围是否只有一行
     */
    private boolean checkLeafFloatAreaRowIsOnlyOne(List<MultiAreaManager> multiAreaManager, ExportTemplateHelper exportTemplateHelper,
                                                   Map<Integer, String> areaPosMap, Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap) {
        // For every area, stores its range text under its index in areaPosMap and the first and
        // last positions and range type of each float area in floatAreaMap. A detail float area
        // (range type "0") whose first and last positions are equal spans one row, records a sheet
        // error and makes the method return true, which means the check failed.
        for (int i = 0; i < multiAreaManager.size(); i++) {
            MultiAreaManager areaManager = multiAreaManager.get(i);
            RangeModel areaRange = areaManager.getAreaRange();
            areaPosMap.put(i, areaRange.toString());
            Map<String, List<ECell>> floatAreaMapCells = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            String rangeTypeStr = "";
            for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                List<ECell> eCellList = entry.getValue();
                String floatAreaFirstPos = exportTemplateHelper.getFloatAreaFirstPos(eCellList, areaManager.getValueAreaStart());
                String floatAreaLastPos = exportTemplateHelper.getFloatAreaLastPos(eCellList, areaManager.getValueAreaStart());
                //取浮动类型
                ECell eCell = eCellList.get(0);
                Object rangeType = eCell.getUserObject("rangeType", 0);
                if (rangeType != null && StringUtils.equals(rangeType.toString(), "0")) {
                    //如果是明细浮动区域，则需要判断浮动行范围是否正确
                    if (StringUtils.equals(floatAreaFirstPos, floatAreaLastPos)) {
                        String errorInfo = ResManager.loadResFormat("浮动模板“%1”的每个明细浮动区域范围至少有两行才允许导入，请修改模板后导入。", "BgmReportImportDataPlugin_38",
                                "epm-eb-formplugin", currentTemplateModel.getTemplateBaseInfo().getName());
                        importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                        return true;
                    }
                }
                if (rangeType != null) {
                    rangeTypeStr = rangeType.toString();
                }
                // The range type is taken from the first cell of the float area; an absent type
                // leaves the value from the previous float area of the same area.
                ReportImportDataFloatArea reportImportDataFloatArea = new ReportImportDataFloatArea();
                reportImportDataFloatArea.setFloatAreaFirstPos(floatAreaFirstPos);
                reportImportDataFloatArea.setFloatAreaLastPos(floatAreaLastPos);
                reportImportDataFloatArea.setRangeType(rangeTypeStr);
                List<ReportImportDataFloatArea> reportImportDataFloatAreas = floatAreaMap.computeIfAbsent(i, t -> new ArrayList<>(16));
                reportImportDataFloatAreas.add(reportImportDataFloatArea);
            }
        }
        return false;
    }

    /**
     * 获取区域隐藏指标
     */
    private Member getAreaHiddenMetricMember(MultiAreaManager areaManager, Map<String, Long> dimemsionViews){
        //先检查区域隐藏维度中有没有指标维度
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        // Used as the metric fallback when the page view has none.
        if (areaPageViewDims!=null){
            PageViewDimMember pageViewDimMember = areaPageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null){
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, pageViewDimMember.getNumber());
            }
        }
        return null;
    }

    /**
     * 获取页面隐藏维度中的指标
     */
    private Member getPageViewMetricMember(Map<String, Long> dimemsionViews){
        // A metric pinned in the page view applies to every area.
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        if (pageViewDims != null) {
            PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null) {
                String number = pageViewDimMember.getNumber();
                Long metricViewId = dimemsionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, number);
            }
        }
        return null;
    }

    // 校验区域隐藏维度权限
    private boolean checkAreaHiddenDimPerm(IMultiAreaSetting setting, Long datasetID, Map<String, Long> dimemsionViews, String areaRangePos){
        // Every hidden member of the area must be writable in its area view; all failures are
        // recorded before returning, so one sheet can list several members.
        boolean flag = false;
        List<IViewPointDimensionEntry> areaViewpointmembentry = setting.getAreaViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : areaViewpointmembentry) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            IDimensionMember member = viewPointDimensionEntry.getMember();
            Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimension.getNumber(), setting.getAreaRangeStart());
            if(!checkDimPermission(datasetID, dimension.getNumber(), member.getNumber(), viewId)) {
                flag = true;
                //获取维度数据视角ID
                Long entityViewId = dimemsionViews.get(dimension.getNumber());
                Member member1 = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), entityViewId, member.getNumber());
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("数据区域“%1”隐藏维存在没有编辑权限的成员“%2”不存在，无法导入。", "BgmReportImportDataPlugin_40", "epm-eb-formplugin", areaRangePos,
                                (member1 == null ? member.getNumber() : member1.getName())), sheetName);
            }
        }
        return !flag;
    }

    /**
     * 更新浮动区域数据
     */
    private Map<Integer, Integer> updateFloatAreaMember(MultiAreaManager areaManager, List<ReportImportDataFloatArea> reportImportDataFloatAreas,
                                                        int rowOffset, int yOffset, int colOffset, String areaOverlap,
                                                        String areaRangePos, AutoFloatHelper autoFloatHelper,
                                                        Map<String, Long> dimensionViews, Set<Integer> notUpdateValueRowIndexSet) {
        // Returns sheet row to area row for float rows, empty when there is nothing to map or on
        // error. Each float area is located by its markers in column A; member cells are resolved
        // by code or name; float rows are inserted into the area; and
        // buildFloatAreaManagerAndExcelRowMap pairs the generated rows with sheet rows. Rows with
        // bad members go into notUpdateValueRowIndexSet so updateFixValue skips their values.
        Map<Integer, Integer> excelMaRowMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(reportImportDataFloatAreas)) {
            return excelMaRowMap;
        }
        // 判断当前sheet是否有错误 有则跳过生成多数据匹配信息
        if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return excelMaRowMap;
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        // A value of -1 means the area has no float; nothing is inserted.
        if (areaManager.getFloatonWhere() != -1) { // 只要有浮动行才创建
            MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
            int data_row_start = valueAreaStart.getData_row_start();
            int row_start = valueAreaStart.getRow_start();
            int col_start = valueAreaStart.getCol_start();
            String areaIndex = areaManager.getAreaIndex();

            Map<Integer, String> floatColDimMap = exportTemplateHelper.getFloatColDimMap(areaManager);
            Map<Integer, Map<Integer, List<Member>>> floatMemberIndexMapMap = new LinkedHashMap<>(16);
            //key：字符串数组逗号拼接后的生成的字符串  value：行号
            Map<String, List<Integer>> memberExcelRowMap = new LinkedHashMap<>(16);
            Map<Integer, List<String>> memberNumberRowMap = new LinkedHashMap<>(16);
            Map<String, Map<String, List<Member>>> dimMemNameCountMap = new HashMap<>(8);
            Map<Integer, StringBuilder> rowDimMemStrMap = new LinkedHashMap<>(100);
            Set<String> keyStringSet = new HashSet<>(16);
            Integer minRowIndex = null;
            Integer maxRowIndex = null;
            Set<Integer> containColIndexIntegerSet = new HashSet<>(16);
            for (ReportImportDataFloatArea reportImportDataFloatArea : reportImportDataFloatAreas) {
                String floatFirstPos = reportImportDataFloatArea.getFloatAreaFirstPos();
                String floatLastPos = reportImportDataFloatArea.getFloatAreaLastPos();
                Point firstPoint = ExcelUtils.pos2Point(floatFirstPos);
                Point lastPoint = ExcelUtils.pos2Point(floatLastPos);
                // The marker scan runs to the last sheet row.
                int lastRowNum = tableData.size();

                // Positions expected from the template, used when markers are not found; for
                // example template row 4 with rowOffset 3 and yOffset 2 gives sheet row 9.
                int excelFloatAreaFirstRow = firstPoint.y + rowOffset + yOffset;
                int excelFloatAreaLastRow = lastPoint.y + rowOffset + yOffset;
                int excelFloatAreaFirstCol = firstPoint.x + colOffset;
                int excelFloatAreaLastCol = lastPoint.x + colOffset;
                for (int c = excelFloatAreaFirstCol; c <= excelFloatAreaLastCol; c++) {
                    containColIndexIntegerSet.add(c);
                }
                boolean firstFlag = false;
                boolean lastFlag = false;
                // Scanning starts after the header rows the template adds; a cell may list several
                // positions joined by ";".
                for (int i = rowOffset; i < lastRowNum; i++) {
                    // 浮动区域隐藏的坐标行在第一列，直接判断第一列是否为浮动区域的第一个坐标（从偏移行开始）
                    String value = this.getCellValue(i, 0);
                    if (!StringUtils.isBlank(value)) {
                        String[] split = value.split(";");
                        for (String s : split) {
                            // Each break leaves the split loop, so one cell can set only one of
                            // the two flags per visit.
                            if (!firstFlag && StringUtils.equals(floatFirstPos, s)) {
                                firstFlag = true;
                                excelFloatAreaFirstRow = i;
                                break;
                            }
                            if (!lastFlag && StringUtils.equals(floatLastPos, s)) {
                                lastFlag = true;
                                excelFloatAreaLastRow = i;
                                break;
                            }
                        }
                        if (firstFlag && lastFlag) {
                            break;
                        }
                    }
                }
                // A single-row float area needs only its first marker.
                if (!lastFlag && StringUtils.equals(floatFirstPos, floatLastPos)) {
                    excelFloatAreaLastRow = excelFloatAreaFirstRow;
                } else if (!(firstFlag && lastFlag)) {
                    String errorInfo = ResManager.loadResFormat("未找到浮动区域“%1”，请重新导出模板，填写数据后再导入。", "BgmReportImportDataTask_002",
                            "epm-eb-formplugin", new Object[]{floatFirstPos + ":" + floatLastPos});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return excelMaRowMap;
                }
                // The smallest and largest float rows over all float areas bound the completeness
                // check that follows.
                if (minRowIndex == null || minRowIndex > excelFloatAreaFirstRow) {
                    minRowIndex = excelFloatAreaFirstRow;
                }
                if (maxRowIndex == null || maxRowIndex < excelFloatAreaLastRow) {
                    maxRowIndex = excelFloatAreaLastRow;
                }

                //循环excel中数据的行
                for (int rowIndex = excelFloatAreaFirstRow; rowIndex <= excelFloatAreaLastRow; rowIndex++) {
                    //循环excel中列
                    for (int colIndex = excelFloatAreaFirstCol; colIndex <= excelFloatAreaLastCol; colIndex++) {
                        int maCol = colIndex - colOffset;
                        // Float column dimensions are keyed by column relative to the area;
                        // colOffset 1 and col_start 2 put sheet column 4 at key 1.
                        String floatDimNum = floatColDimMap.get(colIndex - colOffset - col_start);
                        Object cellValue = getCellValue(rowIndex, colIndex);
                        if (cellValue != null && !StringUtils.isBlank(cellValue.toString())) {
                            String valueStr = cellValue.toString().trim();
                            if (specialCharacters.contains(valueStr)) {
                                continue;
                            }
                            Long dimViewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(dimensionViews, floatDimNum, areaIndex));
                            // Name lists are cached per dimension and view, so each view's members
                            // are loaded once per area call.
                            String cacheKey = floatDimNum + '.' + dimViewId;
                            // 同名成员计数集合
                            Map<String, List<Member>> memNameCountMap = dimMemNameCountMap.computeIfAbsent(cacheKey, key -> {
                                Member rootMember = importBaseManager.getModelCacheHelper().getRootMember(floatDimNum, dimViewId);
                                // 应用根节点编码 找不到根节点也取维度编码
                                String rootNumber = rootMember != null ? rootMember.getNumber() : floatDimNum;
                                List<Member> viewMembers = EpmThreadLocalUtils.getMemberRange(importBaseManager.getModelId(), floatDimNum, dimViewId, rootNumber, RangeEnum.ALL.getIndex());
                                // Members are grouped by name, so duplicate names merge into one
                                // list; a list longer than one marks an ambiguous name.
                                return viewMembers.stream().filter(item -> Objects.nonNull(item) && StringUtils.isNotBlank(item.getName())).collect(Collectors.toMap(Member::getName, memberItem -> Lists.newArrayList(memberItem), (existing, incoming) -> {
                                    existing.addAll(incoming);
                                    return existing;
                                }));
                            });
                            Member member = null;
                            //校验当前单元格的值是否填的是否在维度成员中存在
                            boolean find = false;
                            // "code@name" is resolved by the code alone; for example two members
                            // named "North" with codes N1 and N2 make "North" ambiguous, while
                            // "N2@North" resolves to N2.
                            if (valueStr.contains("@")) {
                                String[] split = valueStr.split("@");
                                String memberNum = split[0];
                                member = importBaseManager.getModelCacheHelper().getMember(floatDimNum, dimViewId, memberNum);
                                if (member != null) {
                                    find = true;
                                }
                                if (!find) {
                                    String errorInfo = ResManager.loadResFormat("%1单元格填入的成员不存在，请检查编码是否在视图成员范围内。", "BgmReportImportDataPlugin_58",
                                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(colIndex + 1, rowIndex)});
                                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, rowIndex);
                                    notUpdateValueRowIndexSet.add(rowIndex);
                                }
                            } else {
                                List<Member> matchMems = memNameCountMap.get(valueStr);
                                if (CollectionUtils.isEmpty(matchMems)) {
                                    String errorInfo = ResManager.loadResFormat("%1单元格填入的成员不存在，请检查名称是否在视图成员范围内。", "ImportSheetManager_2",
                                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(colIndex + 1, rowIndex)});
                                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, rowIndex);
                                    notUpdateValueRowIndexSet.add(rowIndex);
                                } else if (matchMems.size() > 1) {
                                    String errorInfo = ResManager.loadResFormat("“%1”单元格填入的成员在系统中存在多个同名成员，请以“编码@名称”重新填报，或于维度管理中修改维度成员名称使名称唯一。",
                                            "BgmReportImportDataPlugin_66", "epm-eb-formplugin",
                                            new Object[]{ExcelUtils.xy2Pos(colIndex + 1, rowIndex)});
                                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, rowIndex);
                                    notUpdateValueRowIndexSet.add(rowIndex);
                                } else {
                                    member = matchMems.get(0);
                                }
                            }

                            // Members are grouped by the float area's template row and area column
                            // in sheet order; an unresolved cell adds a null so later members keep
                            // their positions.
                            Map<Integer, List<Member>> rowMemberListMap = floatMemberIndexMapMap.computeIfAbsent(firstPoint.y, key -> new LinkedHashMap<>(16));
                            List<Member> members = rowMemberListMap.computeIfAbsent(maCol, key -> new ArrayList<>(16));
                            List<String> rowMemberNumList = memberNumberRowMap.computeIfAbsent(rowIndex, key -> new ArrayList<>(16));
                            if (member != null) {
                                members.add(member);
                                rowMemberNumList.add(member.getNumber());
                                // Per row, "code@" pieces build the signature used for the
                                // duplicate-row check.
                                StringBuilder sb = rowDimMemStrMap.computeIfAbsent(rowIndex, key -> new StringBuilder());
                                sb.append(member.getNumber()).append("@");
                            } else {
                                members.add(null);
                                rowMemberNumList.add("");
                            }
                            // Marks the cell as filled for the completeness check, even when its
                            // member did not resolve.
                            keyStringSet.add(rowIndex + "_" + colIndex);
                        }
                    }
                }
            }
            // A row with some but not all float columns filled stops the area before anything is
            // inserted.
            if (existEmptyInNotEmptyRowBoolean(keyStringSet, minRowIndex, maxRowIndex, containColIndexIntegerSet)) {
                return excelMaRowMap;
            }
            // 检测是否有成员相同的浮动行
            this.checkRepeatFloatRow(notUpdateValueRowIndexSet, rowDimMemStrMap);
            // Rows whose member lists match share one key, so rows with identical member
            // combinations end up under a single key.
            for (Map.Entry<Integer, List<String>> entry : memberNumberRowMap.entrySet()) {
                Integer key = entry.getKey();
                List<String> value = entry.getValue();
                List<Integer> integers = memberExcelRowMap.computeIfAbsent(String.join(",", value), key2 -> new ArrayList<>(16));
                integers.add(key);
            }
            //区域中插入的行数量
            int preInsertFloatRow = 0;
            int size = areaManager.getData().getDataSheet().getTable().size();
            for (Map.Entry<Integer, Map<Integer, List<Member>>> entry : floatMemberIndexMapMap.entrySet()) {
                Integer beginRow = entry.getKey();
                Map<Integer, List<Member>> value = entry.getValue();
                int beforeInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                boolean templateLockFlag = true;
                for (Map.Entry<Integer, List<Member>> integerListEntry : value.entrySet()) {
                    Integer maCol = integerListEntry.getKey();
                    List<Member> insertMembers = integerListEntry.getValue();
                    // Template row shifted by rows already inserted in this area and in earlier
                    // non-overlapping areas; for example row 10 after 3 earlier inserted rows
                    // becomes 13.
                    int realBeginRow = beginRow + preInsertFloatRow + preAreaInsertFloatRow;
                    ECell eCell = areaManager.getData().getDataSheet().getECellNotAdd(realBeginRow - row_start, maCol - col_start);
                    //判断单元格是否是固定成员
                    if (eCell != null && "true".equals(eCell.getUserObject("fixMember"))) {
                        // Cells holding a fixed member are left alone.
                        continue;
                    }
                    // Inserts the listed members as float rows starting at realBeginRow in this
                    // column.
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaManager, realBeginRow, maCol,
                            false, false, false, null, null);
                    // 锁定当前浮动区域插入生成的数据单元格
                    // 求出 浮动行生成数据行起始位置
                    if (templateLockFlag) {
                        // Only the first column handled for each template row checks lock flags,
                        // since the later columns expand the same rows.
                        int dataColSize = areaManager.getColpartitionDimMems().size();
                        for (int i = 0; i < dataColSize; i++) {
                            int dataFirstRow = realBeginRow - row_start;
                            // Data column derived from the float column; for example maCol 3,
                            // col_start 1, data_col_start 4 and i 0 give column 5.
                            int dataCol = maCol - col_start + valueAreaStart.getData_col_start() - col_start + i;
                            ECell dataCell = areaManager.getData().getDataSheet().getECellNotAdd(dataFirstRow,
                                    dataCol);
                            if (dataCell == null || !Boolean.TRUE.equals(dataCell.getUserObject("l"))) {
                                continue;
                            }
                            // Every inserted row inherits the template cell's lock, so one key is
                            // added per inserted member.
                            int floatRowSize = insertMembers.size();
                            for (int k = 0; k < floatRowSize; k++) {
                                templateLockCellSet.add((dataFirstRow + k) + "@" + dataCol);
                            }
                        }
                        // 同一列的后面的铺行浮动行不需要单独生成锁定单元格数据
                        templateLockFlag = false;
                    }
                }

                //浮动区域中插入的总行数
                int afterInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                // Table growth from this template row shifts the rows handled after it.
                preInsertFloatRow += afterInsertTableSize - beforeInsertTableSize;
            }
            // 浮动列不处理多浮动区域overlap
            if (!"row".equals(areaOverlap)) {
                // Areas stacked by row carry their growth into preAreaInsertFloatRow for later
                // areas; row-overlapping areas do not.
                preAreaInsertFloatRow += areaManager.getData().getDataSheet().getTable().size() - size;
            }

            // Pairs the area rows generated above with sheet rows that have the same member list.
            excelMaRowMap = buildFloatAreaManagerAndExcelRowMap(areaManager, memberExcelRowMap, data_row_start, row_start, areaOverlap, areaRangePos);
        }

        return excelMaRowMap;
    }

    public boolean existEmptyInNotEmptyRowBoolean(Set<String> keyStringSet, Integer minRowIndex, Integer maxRowIndex, Set<Integer> containColIndexIntegerSet) {
        // Between the first and last float rows, a row whose float columns are partly filled gets
        // one error per empty column and makes the result true. Fully empty and fully filled rows
        // pass, and a single float column can never be partly filled. For columns {3, 4}, a row
        // with only column 3 filled reports column 4.
        if (minRowIndex == null || maxRowIndex == null || CollectionUtils.isEmpty(keyStringSet) ||
                CollectionUtils.isEmpty(containColIndexIntegerSet)) {
            return false;
        }
        int colIndexIntegerListSizeInt = containColIndexIntegerSet.size();
        if (colIndexIntegerListSizeInt <= 1) {
            return false;
        }
        boolean existBoolean = false;

        for (int rowIndex = minRowIndex; rowIndex <= maxRowIndex; rowIndex++) {
            List<Boolean> existBooleanList = new ArrayList<>(colIndexIntegerListSizeInt);
            List<Integer> notExistColIndexIntegerList = new ArrayList<>(colIndexIntegerListSizeInt);
            for (Integer colIndex : containColIndexIntegerSet) {
                boolean cellExistMemberBoolean = keyStringSet.contains(rowIndex + "_" + colIndex);
                existBooleanList.add(cellExistMemberBoolean);
                if (!cellExistMemberBoolean) {
                    notExistColIndexIntegerList.add(colIndex);
                }
            }
            if (!(existBooleanList.size() > 1 && existBooleanList.contains(Boolean.TRUE) && existBooleanList.contains(Boolean.FALSE))) {
                continue;
            }
            if (!existBoolean) {
                existBoolean = true;
            }
            for (Integer notExistColIndexInteger : notExistColIndexIntegerList) {
                String errorInfo = ResManager.loadResFormat("%1单元格未填入成员，请填入。",
                        "BgmReportImportDataTask_010", "epm-eb-formplugin",
                        new Object[]{ExcelUtils.xy2Pos(notExistColIndexInteger + 1, rowIndex)});
                // The position is built from the 0-based column plus one and the row index as
                // stored.
                this.getImportBaseManager().getImportErrorManager().addCellError(this.getImportBaseManager().getCurrentWorkBookIndex(),
                        errorInfo, sheetName, rowIndex);
            }

        }
        return existBoolean;
    }

    public ImportBaseManager getImportBaseManager() {
        return importBaseManager;
    }

    /**
     * 检测是否有成员相同的浮动行
     *
     * @param notUpdateValueRowIndexSet
     * @param rowDimMemStrMap
     */
    private void checkRepeatFloatRow(Set<Integer> notUpdateValueRowIndexSet, Map<Integer, StringBuilder> rowDimMemStrMap) {
        // The first row with a given member signature is kept; later rows with the same signature
        // get an informational message naming the first row (1-based) but are not excluded. Rows
        // already in error are ignored, and rows with no resolved member have no signature.
        Map<String, Integer> rowDimMemMap = new HashMap<>(rowDimMemStrMap.size());
        for (Map.Entry<Integer, StringBuilder> entry : rowDimMemStrMap.entrySet()) {
            Integer excelRow = entry.getKey();
            if (notUpdateValueRowIndexSet.contains(excelRow)) {
                continue;
            }
            String memStr = entry.getValue().toString();
            Integer existRow = rowDimMemMap.get(memStr);
            if (existRow == null) {
                rowDimMemMap.put(memStr, excelRow);
            } else if (!existRow.equals(excelRow)) {
                importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("维度组合与“%1”行重复。", "BgmReportImportDataPlugin_68", "epm-eb-formplugin", existRow + 1), sheetName, excelRow);
            }
        }
    }

    /**
     * 构造 浮动区域和excel行映射
     * @param areaManager
     * @return
     */
    private Map<Integer, Integer> buildFloatAreaManagerAndExcelRowMap(MultiAreaManager areaManager, Map<String, List<Integer>> memberExcelRowMap
            , int data_row_start, int row_start, String areaOverlap, String areaRangePos){
        // Area rows are counted from data_row_start, or from row_start when the float is by column
        // (0), and every table row advances the count even when empty. Each row's member numbers
        // joined by "," select sheet rows with the same list; with several, the largest index is
        // used. For example a key matching rows [14, 20] maps row 20.
        Map<Integer, Integer> excelMaRowMap = new LinkedHashMap<>(16);
        int maDataRow = data_row_start - 1;
        if(areaManager.getFloatonWhere()==0){
            maDataRow = row_start-1;
        }

        for(List<ECell> eCells : areaManager.getData().getDataSheet().getTable()){
            maDataRow++;
            if(CollectionUtils.isEmpty(eCells)){
                continue;
            }
            List<String> rowMemberNumberList = new ArrayList<>(16);
            for(ECell eCell : eCells){
                if(eCell == null){
                    continue;
                }
                Object number = eCell.getUserObject("number");
                if(number != null && !StringUtils.isBlank(number.toString())){
                    rowMemberNumberList.add(number.toString());
                }
            }
            if(CollectionUtils.isEmpty(rowMemberNumberList)){
                continue;
            }
            List<Integer> integers = memberExcelRowMap.get(String.join(",", rowMemberNumberList));
            if(CollectionUtils.isEmpty(integers)){
                continue;
            }
            if(integers.size() != 1){
                // Use the last matching Excel row
                Collections.sort(integers);
                Collections.reverse(integers);
            }
            Integer i = integers.get(0);
            if(i == null){
                continue;
            }

            List<ImportCell> rowData = tableData.get(i);
            if(CollectionUtils.isEmpty(rowData)){
                continue;
            }
            // Stops at the first sheet row that starts another area.
            boolean nextArea = isNextArea(areaOverlap, areaManager, i, areaRangePos);
            if(nextArea){
                break;
            }
            excelMaRowMap.put(i, maDataRow);
        }
        return excelMaRowMap;
    }

    /**
     * Writes the sheet's cell values of one area into the spread.
     * @param areaManager
     * @param excelMaRowMap Excel row index to area manager row index, for float rows
     * @param rowOffset
     * @param yOffset
     * @param colOffset
     */
    private void updateFixValue(MultiAreaManager areaManager, Map<Integer, Integer> excelMaRowMap, int rowOffset, int yOffset
            , int colOffset ,String areaOverlap,String areaRangePos, Set<Integer> notUpdateValueRowIndexSet, SpreadJsAction spreadJsAction, Spread spread) {
        // Values are not written once the sheet has an error.
        if(importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)) {
            return;
        }

        RangeModel areaRange = areaManager.getAreaRange();
        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();

        // Columns run from the data start to the area's right edge, shifted by the marker column.
        int excelDataColStartIndex = data_col_start + colOffset;
        int excelDataColEndIndex = areaRange.getX_end() + colOffset;

        // Rows run from the area's data start in the sheet to the end of the table, unless
        // isNextArea stops earlier; for example rowOffset 3 and yOffset 2 map sheet row 10 to area
        // row 5.
        int excelDataRowStartIndex = data_row_start + yOffset + rowOffset;
        int excelDataRowEndIndex = tableData.size();

        List<String> colpartitionDims = areaManager.getColpartitionDims();
        List<String> rowpartitionDims = areaManager.getRowpartitionDims();
        int colDimSize = colpartitionDims.size();
        int rowDimSize = rowpartitionDims.size();

        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        for (int i = excelDataRowStartIndex; i < excelDataRowEndIndex; i++) {
            int maDataRow = i - yOffset - rowOffset;
            boolean nextArea = isNextArea(areaOverlap,areaManager,i,areaRangePos);
            if(nextArea){
                break;
            }

            // Float rows use the row mapped by buildFloatAreaManagerAndExcelRowMap instead of the
            // arithmetic row.
            if(excelMaRowMap.size() > 0) {
                Integer floatMaRow = excelMaRowMap.get(i);
                if(floatMaRow != null) {
                    maDataRow = floatMaRow;
                }
            }
            // Rows with unresolved or ambiguous float members are skipped entirely.
            if(CollectionUtils.isNotEmpty(notUpdateValueRowIndexSet) && notUpdateValueRowIndexSet.contains(i)){
                continue;
            }

            for (int j = excelDataColStartIndex; j <= excelDataColEndIndex; j++) {
                int maDataCol = j - colOffset;
                Object cellValue = getCellValue(i, j);
                // Blank cells only clear values when importing with empty cover
                if(cellValue == null || StringUtils.isBlank(cellValue.toString())){
                    // With empty-cover import a blank cell becomes null and is later queued for
                    // deletion.
                    if(importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import) {
                        continue;
                    }else{
                        cellValue = null;
                    }
                }

                if(cellValue != null && specialCharacters.contains(cellValue.toString().trim())){
                    continue;
                }

                // Row members are found relative to the data start, or the area start when the
                // float is by row (1); columns likewise use the area start when the float is by
                // column (0).
                Map<String, CellDimMember> rowpartitionDimMemsByRow = areaManager.getRowpartitionDimMemsByRow(maDataRow - data_row_start);
                if(areaManager.getFloatonWhere()==1){
                    rowpartitionDimMemsByRow= areaManager.getRowpartitionDimMemsByRow(maDataRow - row_start);
                }
                Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(maDataCol - data_col_start);
                if(areaManager.getFloatonWhere()==0){
                    colpartitionDimMemsByCol= areaManager.getColpartitionDimMemsByCol(maDataCol - col_start);
                }
                if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null || rowpartitionDimMemsByRow.size() == 0
                        || colpartitionDimMemsByCol.size() == 0) {
                    continue;
                }
                // Cells whose row or column lacks a member for any partition dimension are
                // skipped.
                if (colDimSize != colpartitionDimMemsByCol.size() || rowDimSize != rowpartitionDimMemsByRow.size()) {
                    continue;
                }
                // A row member that is missing or has no number means the row is not a real data
                // row.
                boolean b = false;
                for(Map.Entry<String, CellDimMember> entry : rowpartitionDimMemsByRow.entrySet()){
                    CellDimMember value = entry.getValue();
                    if(value == null){
                        b =true;break;
                    }
                    if(StringUtils.isBlank(value.getDimMemberNumber())){
                        b =true;break;
                    }
                }
                if(b){
                    continue;
                }
                HashMap<String, Object> valueMap = new LinkedHashMap<>(3);
                valueMap.put("r", maDataRow);
                valueMap.put("c", maDataCol);
                if (cellValue == null) {
                    // The delete key uses area-relative positions joined by the manager's
                    // separator.
                    areaManager.getToDeleteData().add((maDataRow - row_start) + currentEbSpreadManager.getDeleteSepar() + (maDataCol - col_start));
                }
                valueMap.put("v", cellValue == null ? null : StringUtils.trim(cellValue.toString()) );
                valueMapList.add(valueMap);
            }
        }
        // All values of the area go to the spread in one update event.
        if(valueMapList.size()>0) {
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            try {
                spreadJsAction.updateCellValue(spreadEvent);
            }catch (Exception e){
                log.error("BgmReportImportDataTask:valueMapList:");
                log.error(e);
                // A failure while applying values becomes a business exception naming the
                // template, which stops the import.
                throw new KDBizException(ResManager.loadResFormat("\u6a21\u677f\u201c%1\u201d\u4e0d\u7b26\u5408\u6d6e\u52a8\u6a21\u677f\u5bfc\u5165\u7684\u89c4\u5219\uff0c\u8bf7\u67e5\u770b\u6ce8\u610f\u4e8b\u9879\u540e\u8fdb\u884c\u4fee\u6539\u3002", "BgmReportImportDataTask_01",
                        "epm-eb-formplugin", currentTemplateModel.getTemplateBaseInfo().getName()));
            }
        }
    }

    /**
     * Validates float ranges, then for each area in order: picks the metric, checks hidden
     * dimension permissions, finds the area's start row in the sheet, inserts float members,
     * writes values, refreshes lock cells when the report floats, and validates the written cells.
     * Any sheet error ends the loop; a failed permission or area match returns at once.
     */
    private void updateFixSpreadManager() {
        ISpreadContainer spreadContainer = abstractReportPlugin.getspreadContainer();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimensionViews =currentEbSpreadManager.getDimemsionViews();

        Member pageViewMetricMember = getPageViewMetricMember(dimensionViews);

        List<MultiAreaManager> multiAreaManager = currentEbSpreadManager.getMultiAreaManager();
        Map<Integer, String> areaPosMap = new HashMap<>(16);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap = new LinkedHashMap<>(16);
        // A true result means a detail float area spans one row; the error is already recorded.
        boolean isOnlyOne = checkLeafFloatAreaRowIsOnlyOne(multiAreaManager, exportTemplateHelper, areaPosMap, floatAreaMap);
        if(isOnlyOne){
            return;
        }

        FixSpreadJsAction action = new FixSpreadJsAction(this.abstractReportPlugin,getSpreadKey());
        Spread spread = new Spread();
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(importBaseManager.getFormView(), currentEbSpreadManager, spreadContainer, currentTemplateModel,
                true, false);
        // The overlap result decides whether float growth carries into later areas and whether the
        // area end test runs.
        String areaOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(currentTemplateModel.getAreaRanges());
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel);
        // Sheet column 0 holds position markers, so data starts one column to the right.
        int colOffset = 1;
        int importProgress = importBaseManager.getImportProgress();
        int index = 0;
        for (MultiAreaManager areaManager : multiAreaManager) {
            if(importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), this.sheetName)) {
                break;
            }

            // Without a metric in the page view, fall back to the area's hidden metric
            Member metricMember = pageViewMetricMember;
            if(metricMember == null) {
                Member areaHiddenMetricMember = getAreaHiddenMetricMember(areaManager, dimensionViews);
                if(areaHiddenMetricMember != null) {
                    metricMember = areaHiddenMetricMember;
                }
            }

            // areaPosMap, floatAreaMap and the template's area list share the same index order.
            String areaRangePos = areaPosMap.get(index);

            IMultiAreaSetting setting = currentTemplateModel.getAreaRanges().get(index);
            boolean checkAreaHiddenDimPerm = checkAreaHiddenDimPerm(setting, datasetID, dimensionViews, areaRangePos);
            if(!checkAreaHiddenDimPerm){
                return;
            }

            int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
            // Areas below float rows move down in the sheet, so their real start is found from the
            // marker in column A.
            int floatAreaRowStartInSheet =  getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
            if(floatAreaRowStartInSheet == -1){
                floatAreaRowStartInSheet = defaultAreaRowStartIndex;
            }else if(floatAreaRowStartInSheet == -2){
                String errorInfo = ResManager.loadResFormat("\u6ca1\u6709\u5339\u914d\u5230\u6570\u636e\u533a\u57df\u201c%1\u201d\u3002", "BgmReportImportDataPlugin_39", "epm-eb-formplugin",
                        areaRangePos);
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, this.sheetName);

                return;
            }

            // Sheet start minus template start; for example template start 7 and marker at row 12
            // give yOffset 5.
            int yOffset = floatAreaRowStartInSheet -defaultAreaRowStartIndex ;
            Set<Integer> notUpdateValueRowIndexSet = new HashSet<>(16);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002", "BgmReportImportDataTask_0", "epm-eb-formplugin",
                    new Object[0]), null);
            Map<Integer, Integer> excelMaRowMap = updateFloatAreaMember(areaManager, floatAreaMap.get(index), rowOffset, yOffset, colOffset, areaOverlap, areaRangePos
                    , autoFloatHelper, dimensionViews, notUpdateValueRowIndexSet);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002", "BgmReportImportDataTask_0", "epm-eb-formplugin",
                    new Object[0]), null);
            // Must follow the float insertion, which fills excelMaRowMap and
            // notUpdateValueRowIndexSet.
            updateFixValue(areaManager, excelMaRowMap,rowOffset, yOffset, colOffset, areaOverlap, areaRangePos, notUpdateValueRowIndexSet, action, spread);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002", "BgmReportImportDataTask_0", "epm-eb-formplugin",
                    new Object[0]), null);
            // Inserted rows change table positions, so lock cells are collected again before the
            // cells are validated.
            if (currentEbSpreadManager.isHasFloat()) {
                initLockCells();
            }
            // Validates the cells just written, clearing values that fail.
            checkMultiAreaManagerTableData(areaManager, areaRangePos, metricMember);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002", "BgmReportImportDataTask_0", "epm-eb-formplugin",
                    new Object[0]), null);
            index++;
        }
    }

    /**
     * Finds the sheet row whose first column lists the given area position.
     * Returns -1 when there is no float area or the manager is a plain EbSpreadManager,
     * and -2 when no row matches.
     */
    private int getFloatAreaRowStartInSheet(IEbSpreadManager ebSpreadManager, String areaPosition){
        if(!ebSpreadManager.isHasFloat() || ebSpreadManager instanceof EbSpreadManager){
            return -1;
        }

        // Row 0 is the header and never holds area positions.
        for(int i =0; i<tableData.size(); i++){
            if (i == 0) {
                continue;
            }
            String value = getCellValue(i,0 );
            if(!StringUtils.isEmpty(value)){
                String[] split = value.split(";");
                for(String newPos : split){
                    if(StringUtils.equals(newPos, areaPosition)){
                        return  i;
                    }
                }
            }
        }
        return -2;
    }

    /**
     * 多维区域校验
     */
    private void checkMultiAreaManagerTableData(MultiAreaManager areaManager, String areaRangePos, Member metricMember) {
        // Walks the area table after values were written: float cells are checked against view, F7
        // scope, relations and permission; data cells against permission, locks and metric type. A
        // failing float member clears the whole row.
        if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return;
        }
        // the multi area template
        // check the page/view current member is no leaf
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        // A non-leaf member in the area's hidden dimensions sends every data cell through the lock
        // tests.
        boolean areaPageDimMemIsNoLeaf = false;
        if (areaPageViewDims != null) {
            for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                PageViewDimMember value = entry.getValue();
                if (value != null && !value.isIsleaf()) {
                    areaPageDimMemIsNoLeaf = true;
                }
            }
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel);
        int colOffset = 1;
        String areaIndex = areaManager.getAreaIndex();

        //start for row and colum
        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start(); //the fixed area
        int data_row_start = valueAreaStart.getData_row_start();//the data area position row index
        int row_start = valueAreaStart.getRow_start();//area spread model start row index
        int col_start = valueAreaStart.getCol_start(); // area spread model start col index

        //----- under check data should match this area position
        int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
        // Same area location logic as updateFixSpreadManager, so messages point at the sheet rows
        // the user sees.
        int areaRowStartIndexInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
        if (areaRowStartIndexInSheet == -1) {
            areaRowStartIndexInSheet = defaultAreaRowStartIndex;
        } else if (areaRowStartIndexInSheet == -2) {
            String errorInfo = ResManager.loadResFormat("没有匹配到数据区域“%1”。", "BgmReportImportDataPlugin_39", "epm-eb-formplugin",
                    new Object[]{areaRangePos});
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return;
        }
        // difference value between row index
        int yOffset = areaRowStartIndexInSheet - defaultAreaRowStartIndex;


        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        Map<Integer, String> currentColDimMap = new HashMap<>(16);

        // floating member access scope of the column
        Map<Integer, List<String>> backFloatF7ScopesMap = new HashMap<>(16);
        // The area's table, changed in place when rows are cleared.
        List<List<ECell>> table = areaManager.getData().getDataSheet().getTable();

        // View ids by dimension, shared by all data cells of this area.
        Map<String, Long> rowColDimensionViewMap = new HashMap<>(16);

        // floating member and report dim refer scope
        Map<String, Set<String>> relationMap = poiFixReportProcess.getDimRelationMap();
        // Member lookups by dimension and number, shared by the cells of this area.
        Map<String, Map<String, Member>> tmpDimMemCache = new HashMap<>(20);

        for (List<ECell> eCellList : table) {
            if (CollectionUtils.isEmpty(eCellList)) {
                continue;
            }
            boolean isClearRow = false;
            int excelRow = 0;
            for (ECell eCell : eCellList) {
                if (eCell == null) {
                    continue;
                }
                int row = eCell.getRow();
                int col = eCell.getCol();

                int rowIndex = eCell.getRow() + data_row_start;
                int colIndex = eCell.getCol() + col_start;
                // Runs before the clear-row test so every header cell updates the column
                // dimensions and F7 scopes.
                setSpreadSelector(eCell, rowIndex, colIndex, backFloatF7ScopesMap, currentColDimMap, poiFixReportProcess);

                if (isClearRow) {
                    break;
                }
                Object excelValue = eCell.getValue();
                // Outside empty-cover import, blank cells need no checks.
                if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import && (excelValue == null
                        || StringUtils.isBlank(excelValue.toString()))) {
                    continue;
                }
                // Sheet position for messages: the 1-based column and the row shifted by header
                // rows and area offset.
                int excelCol = col_start + col + colOffset + 1;
                excelRow = row_start + row + rowOffset + yOffset;

                AtomicBoolean isClearRowFlag = new AtomicBoolean(false);
                // The row flag stops the rest of the row once a float member fails.
                if (eCell.isFloatCell()) {
                    AtomicBoolean memberIsNoLeaf = new AtomicBoolean(false);
                    checkFloatCell(eCell, isClearRowFlag, memberIsNoLeaf, currentColDimMap, col, excelCol, excelRow,
                            areaIndex, dimemsionViews, tmpDimMemCache, backFloatF7ScopesMap, relationMap,
                            poiFixReportProcess);
                    isClearRow = isClearRowFlag.get();
                    continue;
                }

                // Real positions used for the lock lookups follow the float direction like
                // updateFixValue.
                int realCol = col + data_col_start;
                int realRow = row + data_row_start;
                // column prior
                if (areaManager.getFloatonWhere() == 0) {
                    realCol = col + col_start;
                }
                // row prior
                if (areaManager.getFloatonWhere() == 1) {
                    realRow = row + row_start;
                }
                // normal data cell
                checkDataCell(datasetID, eCell, isClearRowFlag, metricMember, row, col, realRow, realCol, excelCol,
                        excelRow, excelValue, areaManager, rowColDimensionViewMap,
                        tmpDimMemCache, areaPageDimMemIsNoLeaf);
                isClearRow = isClearRowFlag.get();
            }
            if (isClearRow) {
                // empty cover import: drop the row's pending deletions
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    // Empty-cover deletes queued for the row are withdrawn so a rejected row
                    // erases nothing.
                    for (ECell eCell : eCellList) {
                        if (eCell == null) {
                            continue;
                        }
                        areaManager.getToDeleteData().removeIf(t -> t.equals(
                                eCell.getRow() + currentEbSpreadManager.getDeleteSepar() + eCell.getCol()));
                    }
                }
                // A blank cell is appended and then every non-null entry is removed, the appended
                // one too, so the row keeps only its null slots.
                eCellList.add(new ECell());
                Iterator<ECell> iterator = eCellList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == null) {
                        continue;
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * excelColIndex receives the area column that keys currentColDimMap and the F7 scopes;
     * col_index and row_index are the sheet position for messages. A blank number or a failed test
     * sets the clear flag; member failures and scope or relation failures also record an error and
     * null the cell.
     */
    private void checkFloatCell(ECell floatCell, AtomicBoolean isClearRowFlag,
                                AtomicBoolean currentMemIsNoLeaf, Map<Integer, String> currentColDimMap,
                                int excelColIndex, int col_index, int row_index, String areaIndex,
                                Map<String, Long> dimemsionViews, Map<String, Map<String, Member>> tmpDimMemCache,
                                Map<Integer, List<String>> backFloatF7ScopesMap, Map<String, Set<String>> relationMap,
                                POIFixReportProcess poiFixReportProcess) {
        Object number = floatCell.getUserObject("number");
        if (number == null || StringUtils.isBlank(number.toString())) {
            // clear the row
            isClearRowFlag.set(true);
            return;
        }
        // Entity float members use the import's entity view; other dimensions use the area's view.
        String currentColDim = currentColDimMap.get(excelColIndex);
        Long viewId;
        if (SysDimensionEnum.Entity.getNumber().equals(currentColDim)) {
            viewId = importBaseManager.getCurrentEntityViewId();
        } else {
            viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, currentColDim, areaIndex);
        }
        Map<String, Member> tmpMemCache = tmpDimMemCache.computeIfAbsent(currentColDim, k -> new HashMap<>(1000));
        // computeIfAbsent stores no null result, so a missing member is looked up again each time.
        Member member = tmpMemCache.computeIfAbsent(number.toString(),
                k -> importBaseManager.getModelCacheHelper().getMember(currentColDim, viewId, number.toString()));
        if (member == null) {
            // the member does not exist in view, cannot import and clear the row
            isClearRowFlag.set(true);
            floatCell.setValue(null);
            importBaseManager.getImportErrorManager().addCellError(
                    importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                            "“%1”单元格浮动成员在区域视图中不存在，无法导入。",
                            "BgmReportImportDataPlugin_42", "epm-eb-formplugin",
                            ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
            return;
        }
        // An empty scope list, including one from a column with no F7 operations, rejects the
        // member.
        if (CollectionUtils.isNotEmpty(backFloatF7ScopesMap.get(excelColIndex))) {
            // the member is not within the floating scope, under limitation
            if (!backFloatF7ScopesMap.get(excelColIndex).contains(member.getNumber())) {
                // cannot import and clear the row
                isClearRowFlag.set(true);
                floatCell.setValue(null);
                importBaseManager.getImportErrorManager().addCellError(
                        importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                                "“%1”单元格浮动成员不在浮动范围内，无法导入。",
                                "BgmReportImportDataPlugin_43", "epm-eb-formplugin",
                                ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
                return;
            } else {
                // validation of relationship
                if (relationMap != null && relationMap.containsKey(currentColDim)) {
                    // With a relation for this dimension, the member must appear in the plugin's
                    // related members for the row dimension.
                    Set<String> relationMems = poiFixReportProcess.getRowDimRelationMemNum(currentColDim);
                    if (relationMems == null || !relationMems.contains(member.getNumber())) {
                        isClearRowFlag.set(true);
                        floatCell.setValue(null);
                        importBaseManager.getImportErrorManager().addCellError(
                                importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                                        "“%1”单元格浮动成员不在维度关系范围内，无法导入。",
                                        "BgmReportImportDataPlugin_64", "epm-eb-formplugin",
                                        ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
                        return;
                    }
                }
                // permission check
                Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(member.getDimension().getNumber(),
                        importBaseManager.getModelCacheHelper().getModelobj().getId(),
                        currentEbSpreadManager.getBusModelid(),
                        viewId, DimMembPermType.WRITE, true);
                // Null permission ids mean no restriction; an empty set rejects every member.
                if (permMembIds != null) {
                    if (CollectionUtils.isEmpty(permMembIds)) {
                        isClearRowFlag.set(true);
                        floatCell.setValue(null);
                        importBaseManager.getImportErrorManager().addCellError(
                                importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                                        "“%1”单元格浮动成员不在权限范围内，无法导入。",
                                        "BgmReportImportDataPlugin_65", "epm-eb-formplugin",
                                        ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
                    } else if (!permMembIds.contains(member.getId())) {
                        isClearRowFlag.set(true);
                        floatCell.setValue(null);
                        importBaseManager.getImportErrorManager().addCellError(
                                importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                                        "“%1”单元格浮动成员不在权限范围内，无法导入。",
                                        "BgmReportImportDataPlugin_65", "epm-eb-formplugin",
                                        ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
                    }
                }
                // Non-leaf float members only set the caller's flag.
                if (!member.isLeaf()) {
                    currentMemIsNoLeaf.set(true);
                }
                return;
            }
        } else {
            // scope is empty, not allowed to import float cell data
            isClearRowFlag.set(true);
            floatCell.setValue(null);
            importBaseManager.getImportErrorManager().addCellError(
                    importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                            "“%1”单元格浮动成员不在浮动范围内，无法导入。",
                            "BgmReportImportDataPlugin_43", "epm-eb-formplugin",
                            ExcelUtils.xy2Pos(col_index, row_index)), sheetName, row_index);
            return;
        }
    }

    private void checkDataCell(long datasetId, ECell eCell, AtomicBoolean isClearRowFlag, Member metricMember,
                               int row, int col, int realRow, int realCol, int excelCol, int excelRow,
                               Object excelValue, MultiAreaManager areaManager, Map<String, Long> rowColDimensionViewMap,
                               Map<String, Map<String, Member>> tmpDimMemCache, boolean areaPageDimMemIsNoLeaf) {
        String areaIndex = areaManager.getAreaIndex();
        // Column members win over row members with the same dimension key.
        Map<String, CellDimMember> rowPartitionDimMems = areaManager.getRowpartitionDimMemsByRow(row);
        Map<String, CellDimMember> colPartitionDimMems = areaManager.getColpartitionDimMemsByCol(col);
        if (rowPartitionDimMems == null || colPartitionDimMems == null || rowPartitionDimMems.size() == 0 || colPartitionDimMems.size() == 0) {
            return;
        }
        Map<String, CellDimMember> rowColMems = new HashMap<>(rowPartitionDimMems.size() + colPartitionDimMems.size());
        rowColMems.putAll(rowPartitionDimMems);
        rowColMems.putAll(colPartitionDimMems);
        Set<String> noPermissionSet = new HashSet<>(16);
        Set<String> noLeafSet = new HashSet<>(16);
        Set<String> keySet = rowColMems.keySet();
        // dimension views
        for (String dimNum : keySet) {
            // A view id is looked up once per dimension; an empty id is stored as 0.
            if (!rowColDimensionViewMap.containsKey(dimNum)) {
                Long viewId = DimensionViewServiceHelper.getViewId(rowColDimensionViewMap,
                        datasetId, dimNum, areaIndex);
                rowColDimensionViewMap.put(dimNum, IDUtils.isEmptyLong(viewId) ? 0L : viewId);
            }
        }
        // A leaf metric member found on the row or column replaces the page or area metric for
        // this cell.
        Member findedMetricMem = checkRowColMember(datasetId, isClearRowFlag, rowColMems,
                noPermissionSet, noLeafSet, rowColDimensionViewMap, tmpDimMemCache);
        if (findedMetricMem != null) {
            metricMember = findedMetricMem;
        }
        // controlled by permission
        if (CollectionUtils.isNotEmpty(noPermissionSet)) {
            // A cell with any member lacking write permission is cleared and reported with all
            // such member names.
            eCell.setValue(null);
            if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                // need to clean up
                areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
            }
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                    "“%1”单元格存在无编辑权限的成员“%2”，无法导入。",
                    "BgmReportImportDataPlugin_44", "epm-eb-formplugin",
                    ExcelUtils.xy2Pos(excelCol, excelRow), String.join(";", noPermissionSet)), sheetName, excelRow);
            return;
        }
        //----- the dimension member has no leaf, can import with lock
        if (CollectionUtils.isNotEmpty(noLeafSet) || this.pageAndViewMemIsNoleaf || areaPageDimMemIsNoLeaf) {
            // which area and which position is protected
            if (checkCellIsNoLeafLock(realCol, realRow)) {
                // Cells under the non-leaf lock are cleared silently; under empty-cover import
                // their pending delete is withdrawn so stored data is kept.
                eCell.setValue(null);
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    // need to clean up
                    areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                }
                return;
            } else if (checkCellIsLock(realCol, realRow)) {
                eCell.setValue(null);
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    // need to clean up
                    areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                }
                importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                        "“%1”单元格已锁定，无法导入。",
                        "BgmReportImportDataPlugin_48", "epm-eb-formplugin",
                        ExcelUtils.xy2Pos(excelCol, excelRow)), sheetName, excelRow);
                return;
            }
        } else if (checkCellIsLock(realCol, realRow)) {
            eCell.setValue(null);
            if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                // need to clean up
                areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
            }
            importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                    "“%1”单元格已锁定，无法导入。",
                    "BgmReportImportDataPlugin_48", "epm-eb-formplugin",
                    ExcelUtils.xy2Pos(excelCol, excelRow)), sheetName, excelRow);
            return;
        }

        //----- the template is locked
        Object lockFlag = eCell.getUserObject("l");
        // Template locks come from the cell's own "l" flag or from locks copied to inserted float
        // rows.
        if (templateLockCellSet.contains(eCell.getRow() + "@" + eCell.getCol()) || (lockFlag instanceof Boolean && (Boolean) lockFlag)) {
            eCell.setValue(null);
            importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), ResManager.loadResFormat(
                    "“%1”单元格模板设置为锁定，无法导入。",
                    "BgmReportImportDataPlugin_67", "epm-eb-formplugin",
                    ExcelUtils.xy2Pos(excelCol, excelRow)), sheetName, excelRow);
            return;
        }

        //------ verify metric data type
        if (metricMember != null) {
            // The metric's data type drives the value check; a failed check clears the cell.
            Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
            Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
            boolean b = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), sheetName,
                    metricDataType + "", metricMember.getNumber(), excelValue, excelCol, excelRow);
            if (!b) {
                eCell.setValue(null);
            }
        }
    }

    /**
     * Collects names of members lacking write permission and of non-leaf members, and returns the
     * last permitted leaf metric member. A missing member record sets the clear-row flag and
     * stops; blank numbers, property members and unresolved members are skipped.
     */
    private Member checkRowColMember(long datasetId, AtomicBoolean isClearRow,
                                     Map<String, CellDimMember> rowColMems,
                                     Set<String> noPermissionSet, Set<String> noLeafSet,
                                     Map<String, Long> dimensionViewMap, Map<String, Map<String, Member>> tmpDimMemCache) {
        Member metricMember = null;
        for (Map.Entry<String, CellDimMember> entry : rowColMems.entrySet()) {
            String dimNum = entry.getKey();
            CellDimMember value = entry.getValue();
            if (value == null) {
                isClearRow.set(true);
                break;
            }
            String dimMemberNumber = value.getDimMemberNumber();
            if (StringUtils.isBlank(dimMemberNumber)) {
                continue;
            }
            if (value.isProperty()) {
                continue;
            }
            Long viewId;
            // Entity matches case-insensitively and uses the import's entity view.
            if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum)) {
                viewId = importBaseManager.getCurrentEntityViewId();
            } else {
                viewId = dimensionViewMap.get(dimNum);
            }

            // Member lookups go through the area's shared cache.
            Map<String, Member> tmpMemCache = tmpDimMemCache.computeIfAbsent(dimNum, k -> new HashMap<>(1000));
            Member member = tmpMemCache.computeIfAbsent(dimMemberNumber, k -> importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber));
            if (null == member) {
                continue;
            }
            if (!this.checkDimPermission(datasetId, dimNum, dimMemberNumber, viewId)) {
                noPermissionSet.add(member.getName());
                continue;
            }
            if (!member.isLeaf()) {
                noLeafSet.add(member.getName());
                continue;
            }
            boolean metric = value.isMetric();
            if (metric) {
                metricMember = member;
            }
        }
        return metricMember;
    }

    /**
     * A cell whose scope is a row or column dimension entry records that column's dimension and
     * simulates an F7 click; the container's "backFloatF7Scopes" entry becomes the column's scope,
     * or an empty list when no operation was recorded. Every cell also moves the plugin's selector
     * onto itself.
     */
    private void setSpreadSelector(ECell eCell, int rowIndex, int colIndex, Map<Integer, List<String>> backFloatF7ScopesMap, Map<Integer, String> currentColDimMap, POIFixReportProcess poiFixReportProcess) {
        // 单元格为行列维度时，记录其维度并触发F7取得浮动范围
        Object scope = eCell.getUserObject("scope");
        if (scope instanceof DefaultRowColDimensionEntry) {
            // 当前行列维度
            DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
            IDimension dimension = rowColDimensionEntry.getDimension();
            currentColDimMap.put(eCell.getCol(), dimension.getNumber());

            SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
            poiFixReportProcess.setSpreadSelector(spreadSelector);

            poiFixReportProcess.spreadF7Click(rowIndex, colIndex);
            POISpreadContainer spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
            LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
            if (operateMaps != null && operateMaps.size() > 0) {
                backFloatF7ScopesMap.put(eCell.getCol(), (List<String>) operateMaps.get("backFloatF7Scopes"));
            } else {
                backFloatF7ScopesMap.put(eCell.getCol(), new ArrayList<>(16));
            }
        }else {
            SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
            poiFixReportProcess.setSpreadSelector(spreadSelector);
        }
    }

    /**
     * 校验excel中数值区域的单元格，并将通过校验的值批量更新到spread。
     */
    private void updateDynamicSpreadManager() {
        // Checks each value cell of the single dynamic sheet in order: locks, permission, then
        // metric data type, and sends the cells that pass in one update event. Under empty-cover
        // import blank cells become null and queue a delete.
        SpreadJsAction spreadJsAction = new SpreadJsAction(abstractReportPlugin, this.getSpreadKey());
        Spread spread = new Spread();
        int rowOffset = new ExportTemplateHelper().getTemplateRowOffset(currentTemplateModel);
        int colOffset = 1;

        // Dynamic templates run on the plain EbSpreadManager, whose first sheet holds the whole
        // table.
        EbSpreadManager ebSpreadManager = (EbSpreadManager) currentEbSpreadManager;
        IEBook iEBook = ebSpreadManager.getEbook();
        ISheet iSheet = iEBook.getSheet(0);
        List<List<ECell>> table = iSheet.getTable();
        // 获取维度视图id
        Map<String, Long> dimemsionViews = currentEbSpreadManager.getDimemsionViews();
        // 行维度
        List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
        // 列维度
        List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
        // 分区设置
        IPartitionSetting iPartitionSetting = currentTemplateModel.getPartitionSetting();
        PartitionInfo partitionInfo = iPartitionSetting.getPartitionInfo();
        // 开始设置的起始位置
        String startposition = partitionInfo.getStartposition();
        // 数据集
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        // 数值校验所需的指标成员
        Member metricMember = null;

        // The metric for data-type checks starts from the page view and is replaced by any row or
        // column metric member met.
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
            String key = entry.getKey();
            if (!StringUtils.equals(key, SysDimensionEnum.Metric.getNumber())) {
                continue;
            }
            PageViewDimMember value = entry.getValue();
            String number = value.getNumber();
            Long entityViewId = dimemsionViews.get(key);
            metricMember = importBaseManager.getModelCacheHelper().getMember(key, entityViewId, number);
            break;
        }

        // Value cells start below the column-dimension header rows and right of the row-dimension
        // columns; a start point (x, y) with 2 row dimensions and 1 column dimension gives values
        // from row y+1, column x+2.
        Point point = ExcelUtils.pos2Point(startposition);
        int rowDimSize = rowpartitionDims.size();
        int colDimSize = colpartitionDims.size();
        //获取数值单元格行开始坐标
        int valueRowStart = point.y + colDimSize;
        //获取数值单元格列开始坐标
        int valueColStart = point.x + rowDimSize;

        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        for (int row = 0; row < table.size(); row++) {
            List<ECell> eCellList = table.get(row);
            if (CollectionUtils.isEmpty(eCellList) || row < valueRowStart) continue;
            for (int col = 0; col < eCellList.size(); col++) {
                ECell eCell = eCellList.get(col);
                // 跳过数值区域之前的列
                if (col < valueColStart) continue;
                // 获取excel的单元格数值
                int excelRowIndex = row + rowOffset;
                int excelColIndex = col + colOffset;
                // Table row and column map to the sheet by the template's header rows and the
                // marker column.
                Object cellValue = this.getCellValue(excelRowIndex, excelColIndex);
                if (cellValue == null || StringUtils.isEmpty(cellValue.toString())) {
                    if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import) {
                        continue;
                    }
                    cellValue = null;
                }
                // Outside empty-cover import placeholder text is skipped; under empty cover it is
                // written as given.
                if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import && cellValue != null && specialCharacters.contains(cellValue.toString().trim())) {
                    //如果导入值为特殊符号，不导入；如果为空覆盖导入，不管导入值是什么，都覆盖
                    continue;
                }
                // The 1-based column and the row used in messages.
                int excelCol = col + colOffset + 1;
                int excelRow = row + rowOffset;
                Map<String, CellDimMember> rowpartitionDimMemsByRow =
                        ebSpreadManager.getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colpartitionDimMemsByCol =
                        ebSpreadManager.getColpartitionDimMemsByCol(col);
                //行分区或列分区不存在成员时跳过
                if (rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null
                        || rowpartitionDimMemsByRow.size() == 0 || colpartitionDimMemsByCol.size() == 0) {
                    continue;
                }

                //行列维度合并，一起处理
                colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);

                // Row members are merged into the column map so both are checked together.
                Set<String> noPermissionSet = new HashSet<>(16);
                Set<String> noLeafSet = new HashSet<>(16);
                Iterator<Map.Entry<String, CellDimMember>> iterator = colpartitionDimMemsByCol.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, CellDimMember> next = iterator.next();
                    String dimNum = next.getKey();
                    CellDimMember value = next.getValue();
                    String dimMemberNumber = value.getDimMemberNumber();
                    if (StringUtils.isBlank(dimMemberNumber)) {
                        continue;
                    }
                    if (value.isProperty()) {
                        continue;
                    }
                    // Each member's view follows its partition.
                    Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimNum, value.getPartition());
                    Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber);
                    if (null == member) {
                        continue;
                    }
                    // 1.判断是否有权限
                    if (!this.checkDimPermission(datasetID, dimNum, dimMemberNumber, viewId)) {
                        noPermissionSet.add(member.getName());
                        continue;
                    }
                    // 2.判断是否是末级节点
                    if (!member.isLeaf()) {
                        noLeafSet.add(member.getName());
                        continue;
                    }
                    // 3.判断是否是指标维度
                    boolean metric = value.isMetric();
                    if (metric) {
                        metricMember = member;
                    }
                }
                // Non-leaf members or a non-leaf page or viewpoint member route the cell through
                // the non-leaf lock first, then the ordinary locks.
                if (CollectionUtils.isNotEmpty(noLeafSet) || pageAndViewMemIsNoleaf) {
                    // 4. 非末级节点，进行非末级锁定
                    if (checkCellIsNoLeafLock(col, row)) {
                        if(eCell != null) {
                            eCell.setValue(null);
                        }
                        continue;
                    } else if (checkCellIsLock(col, row)) {
                        if(eCell != null) {
                            eCell.setValue(null);
                        }
                        String errorInfo = ResManager.loadResFormat("“%1”单元格已锁定，无法导入。", "BgmReportImportDataPlugin_48", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol, excelRow)});
                        importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelRow);
                        continue;
                    }
                } else if (checkCellIsLock(col, row)) {
                    // 5. 末级节点，检查其他锁定
                    if(eCell != null) {
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("“%1”单元格已锁定，无法导入。", "BgmReportImportDataPlugin_48", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol, excelRow)});
                    importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelRow);
                    continue;
                }
                // Permission runs after the lock tests here, the reverse of checkDataCell.
                if (CollectionUtils.isNotEmpty(noPermissionSet)) {
                    if(eCell != null) {
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("“%1”单元格存在无编辑权限的成员“%2”，无法导入。", "BgmReportImportDataPlugin_47", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol, excelRow), String.join(";", noPermissionSet)});
                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName, excelRow);
                    continue;
                }
                // 6. 校验数值字段
                if (null != metricMember) {
                    // 6.1 判断指标的数据类型
                    Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                    // Enum, date, text and numeric metrics each have their own test.
                    Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                    boolean isValid = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), sheetName, String.valueOf(metricDataType), metricMember.getNumber(), cellValue, excelCol, excelRow);
                    if (!isValid) {
                        if(eCell != null) {
                            eCell.setValue(null);
                        }
                        continue;
                    }
                }
                // 全部校验通过后记录待更新的单元格值
                Map<String, Object> valueMap = new LinkedHashMap<>(3);
                valueMap.put("r", row);
                valueMap.put("c", col);
                // 空值时添加需要删除的坐标
                if (cellValue == null) {
                    // The delete key is the table row and column joined by the manager's
                    // separator.
                    currentEbSpreadManager.getToDeleteData().add(row + currentEbSpreadManager.getDeleteSepar() + col);
                }
                valueMap.put("v", cellValue);
                valueMapList.add(valueMap);
            }
        }
        // Nothing is sent when no cell passed.
        if (valueMapList.size() > 0) {
            SpreadEvent spreadEvent = this.buildSpreadEvent(spread, valueMapList);
            spreadJsAction.updateCellValue(spreadEvent);
        }
    }

    /**
     * 是否校验下一块区域
     */
    private boolean isNextArea(String areaOverlap, MultiAreaManager areaManager, int rowIndex, String currentAreaPos) {
        // Row-overlapping areas and areas without float never end early. Otherwise a column A
        // entry that differs from the current area position and has the form "start:end" marks
        // another area; "B3:F10;H3:K9" ends area "B3:F10", while single positions such as "B5" are
        // ignored.
        if ("row".equals(areaOverlap) || areaManager.getFloatonWhere() == -1) {
            return false;
        }
        Object cellValue = this.getCellValue(rowIndex, 0);
        if (cellValue != null && StringUtils.isNotBlank(cellValue.toString())) {
            String s = cellValue.toString();
            String[] split = s.split(";");
            for (String area : split) {
                String[] split1 = area.split(":");
                if (currentAreaPos.equals(area) || split1.length != 2) {
                    continue;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检测该单元格是否被锁定
     */
    private boolean checkCellIsLock(int col, int row) {
        // True when any ordinary lock controller locks the cell; non-leaf controllers are ignored.
        if (MapUtils.isNotEmpty(lockCellsMap)) {
            Iterator<Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>>> iterator = lockCellsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>> next = iterator.next();
                ISpreadLockControl key = next.getKey();
                if (key instanceof RealFixNoLeafCellLockController || key instanceof RealNoLeafCellLockController)
                    continue;
                Map<Integer, Set<Integer>> lockCells = next.getValue();
                if (lockCells == null || lockCells.size() <= 0) {
                    continue;
                }
                Set<Integer> cols = lockCells.get(row);
                if (cols != null && cols.contains(col)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers from the first non-leaf lock controller met in the map's iteration order; an empty
     * entry answers false.
     */
    private boolean checkCellIsNoLeafLock(int col, int row) {
        if (MapUtils.isNotEmpty(lockCellsMap)) {
            Iterator<Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>>> iterator = lockCellsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>> next = iterator.next();
                ISpreadLockControl key = next.getKey();
                if (!(key instanceof RealFixNoLeafCellLockController) && !(key instanceof RealNoLeafCellLockController))
                    continue;
                Map<Integer, Set<Integer>> lockCells = next.getValue();
                if (lockCells == null || lockCells.size() <= 0) {
                    return false;
                }
                Set<Integer> cols = lockCells.get(row);
                return cols != null && cols.contains(col);
            }
        }
        return false;
    }

    /**
     * 检测数据类型，是否正确
     */
    protected boolean checkMetricDataType(String dataUnit, String sheetName, String metricDataType, String metricMember, Object value, int excelCol, int excelRow) {

        // A null value passes so empty-cover clearing is never blocked by the type check.
        if (value == null) {
            return true;
        }
        if (metricDataType != null) {
            // Rate, currency and non-monetary metrics must be numbers; types not listed here pass,
            // and a null type fails without recording an error.
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)
                    || MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)
                    || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {
                return checkDataIsDouble(dataUnit, sheetName, value, excelCol, excelRow);
            } else if (MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)) {
                return checkDataIsDate(sheetName, value, excelCol, excelRow);
            } else if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {
                return checkEnumValueIsValid(sheetName, metricMember, String.valueOf(value), excelCol, excelRow);
            } else if (MetricDataTypeEnum.TEXT.getIndex().equals(metricDataType)) {
                return checkTextMetric(sheetName, value, excelCol, excelRow);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Text metrics allow at most 600 characters.
     */
    private boolean checkTextMetric(String sheetName, Object value, int x, int y) {
        if (value != null && StringUtils.isNotEmpty(value.toString()) && value.toString().length() > 600) {
            importBaseManager.getImportErrorManager().addCellError(
                    importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat(
                            "单元格“%1”填入的文本超过600个字符，请重新填入不超过600个字符的文本。"
                            , "BgmReportImportDataPlugin_63", "epm-eb-formplugin"
                            , new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y);
            return false;
        }

        return true;
    }

    protected boolean checkDataIsDouble(String dataUnit, String sheetName, Object valueObj, int x, int y) {
        if (valueObj == null || StringUtils.isBlank(valueObj.toString())) {
            return false;
        }
        try {
            // Accepts plain decimals such as "1.5", "0.25", ".0" or "0"; an integer such as "12"
            // fails the first match and passes as "12.0". A text that is not a number makes
            // BigDecimal throw and reaches the catch.
            Pattern compile = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
            BigDecimal value = new BigDecimal(valueObj.toString());
            boolean isDouble = compile.matcher(value.toPlainString()).find();
            if (!isDouble) {
                isDouble = compile.matcher(value + ".0").find();
                if (!isDouble) {
                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                            ResManager.loadResFormat(
                                    "单元格“%1”只能填入数字，请重新填入。",
                                    "BgmReportImportDataPlugin_33", "epm-eb-formplugin",
                                    new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y);
                    return false;
                }
            }
            //按数据单位换算后检查数值范围
            BigDecimal unit = null;
            // The data unit is read as a power of ten, so "12.5" with unit "4" is checked as
            // 125000 against the model's range limits.
            if (kd.bos.util.StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
                unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
            }
            BigDecimal tmpValue;
            if (unit == null) {
                tmpValue = value;
            } else {
                tmpValue = value.multiply(unit);
            }
            if (tmpValue.compareTo(BgConstant.MAX_VALUE) > 0 || tmpValue.compareTo(BgConstant.MIN_VALUE) < 0) {
                importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat(
                                "“%1”单元格填写的数值超出范围，请重新填写小于18的数值。",
                                "BgmReportImportDataPlugin_34", "epm-eb-formplugin",
                                new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y);
                return false;
            }

            return true;
        } catch (Exception ex) {
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat(
                            "“%1”单元格只能填写数字，请重新填写。",
                            "BgmReportImportDataPlugin_35", "epm-eb-formplugin",
                            new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y);
            return false;
        }
    }

    protected boolean checkDataIsDate(String sheetName, Object value, int x, int y) {
        String values = String.valueOf(value);
        // Values starting with "/OADate" come from serialised spreadsheet dates and pass without
        // parsing.
        if (values.startsWith("/OADate")) {
            return true;
        }
        // The value must match one of the listed patterns at its own length; for example
        // "2019/9/10" fits a single-digit month pattern.
        if (!DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy/MM/dd") &&
                !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy-MM-dd") &&
                !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/M/d") &&
                !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/M/dd") &&
                !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/MM/d") &&
                !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-M-d") &&
                !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-MM-d") &&
                !DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-M-dd")) {
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat(
                            "“%1”单元格只能填写日期类型，如2019/09/10，请重新填写。",
                            "BgmReportImportDataPlugin_36", "epm-eb-formplugin",
                            new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y);
            return false;
        }
        return true;
    }

    protected boolean checkEnumValueIsValid(String sheetName, String metricMember, String enumValue, int x, int y) {
        // Must be called first, because loading the enum map also fills metricCanSelMulti.
        Map<String, Set<String>> map = getValidEnumValuesMap(metricCanSelMulti);
        //检查枚举指标的枚举值是否有效
        Set<String> valueSet = map.get(metricMember);
        Boolean multi = metricCanSelMulti.getOrDefault(metricMember, false);
        if (multi) {
            String[] split = enumValue.split(";");
            List<String> list = Arrays.asList(split);
            // Multi-select enums accept each ";"-separated part as a valid name, or the whole text
            // as one name; with names {A, B, C}, "A;B" passes and "A;D" fails.
            if (valueSet != null && (valueSet.containsAll(list) || valueSet.contains(enumValue))) {
                return true;
            }
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat(
                            "“%1”单元格只能输入枚举值，多选枚举值之间请用半角符号“;”隔开。",
                            "BgmReportImportDataPlugin_70", "epm-eb-formplugin",
                            new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y);
            return false;
        } else {
            // Single-select enums need an exact name match.
            if (valueSet != null && valueSet.contains(enumValue)) {
                return true;
            }
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat(
                            "“%1”单元格只能输入枚举值，请重新填入。",
                            "BgmReportImportDataPlugin_37", "epm-eb-formplugin",
                            new Object[]{ExcelUtils.xy2Pos(x, y)}), sheetName, y);
            return false;
        }
    }

    /**
     * Enum names by metric number, loaded on the first enum check and kept for the sheet.
     */
    private Map<String, Set<String>> validEnumValuesMap = null;

    /**
     * Metric number to whether several enum values may be chosen, filled alongside the enum map.
     */
    private final Map<String, Boolean> metricCanSelMulti = new HashMap<>(16);

    /**
     * map<metricMember, Set<[enumName]>
     */
    protected Map<String, Set<String>> getValidEnumValuesMap(Map<String, Boolean> metricCanSelMulti) {
        // Each query row is one enum entry of an enum-type metric, so names are grouped by member
        // number. A metric allows several values only when both its F7 and multi-select flags are
        // set; the first row seen for a metric decides.
        if (validEnumValuesMap == null) {
            validEnumValuesMap = new HashMap<>(16);
            QFilter q1 = new QFilter("model", "=", importBaseManager.getModelId());
            QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
            DynamicObjectCollection docs = QueryServiceHelper.query("epm_metricmembertree",
                    "showbyf7,selmulti,number,enumentryentity.enumname", new QFilter[]{q1, q2});
            if (docs != null) {
                String memNumber = null;
                String enumName = null;
                for (DynamicObject dynamicObject : docs) {
                    memNumber = dynamicObject.getString("number");
                    enumName = dynamicObject.getString("enumentryentity.enumname");
                    Set<String> enumNames = validEnumValuesMap.computeIfAbsent(memNumber, k -> new HashSet<>(16));
                    enumNames.add(enumName);

                    if (!metricCanSelMulti.containsKey(memNumber)) {
                        //成员是否可以多选
                        boolean showbyf7 = dynamicObject.getBoolean("showbyf7");
                        boolean selmulti = dynamicObject.getBoolean("selmulti");
                        metricCanSelMulti.put(memNumber, selmulti && showbyf7);
                    }
                }
            }
        }
        return validEnumValuesMap;
    }

    /**
     * Wraps the {r, c, v} cell list under "values" with the importData invoke action, which the JS
     * action applies as an import.
     */
    private SpreadEvent buildSpreadEvent(Spread spread, List<Map<String, Object>> valueMapList) {
        SpreadPostDataInfo spreadPostDataInfo = new SpreadPostDataInfo();
        LinkedHashMap<String, Object> valueMapLinkedList = new LinkedHashMap<>();
        valueMapLinkedList.put("values", valueMapList);
        spreadPostDataInfo.setValues(valueMapLinkedList);
        LinkedHashMap<String, Object> invokeMap = new LinkedHashMap<>();
        invokeMap.put("ebInvokeAction", "importData");
        spreadPostDataInfo.setInvokeParams(invokeMap);
        return new SpreadEvent(spread, spreadPostDataInfo);
    }

    private void doImport() {
        // Shared timestamp for both status updates, null when only the current entity is updated.
        Date modifyDate = null;
        //页面维度的实体与当前实体不相同时，把页面维度实体的上报状态改为暂存
        String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
            Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), entityNumberStrInPageDim);
            // A page-dimension organisation that differs from the current entity also gets its
            // report set back to temp-save.
            if (member != null && !IDUtils.equals(member.getId(), importBaseManager.getCurrentEntityId())) {
                modifyDate = TimeServiceHelper.now();
                updateReportProcessStatus(importBaseManager.getModelId(), member.getId(), currentTemplateModel.getTemplateBaseInfo().getId(),
                        importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(), importBaseManager.getCurrentVersionId(), importBaseManager.getCurrentEntityViewId(),
                        BgTaskStateEnum.TEMPSAVE, modifyDate);
            }
        }
        // The current entity's report goes back to temp-save before its data changes.
        updateReportProcessStatus(importBaseManager.getModelId(), importBaseManager.getCurrentEntityId(), currentTemplateModel.getTemplateBaseInfo().getId(),
                importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(), importBaseManager.getCurrentVersionId(), importBaseManager.getCurrentEntityViewId(),
                BgTaskStateEnum.TEMPSAVE, modifyDate);
        //更新模板形态管理器中的单元格数据
        if (currentTemplateModel instanceof FixTemplateModel) {
            // The template model type selects the multi-area or the dynamic write path.
            updateFixSpreadManager();
        } else {
            updateDynamicSpreadManager();
        }
        // Saving follows writing, whether or not some cells were rejected, since cell errors do
        // not stop the sheet.
        saveReportData(abstractReportPlugin);
    }

    private void saveReportData(AbstractReportPlugin abstractReportPlugin) {
        // Marks the save as not coming from the toolbar before the plugin saves.
        importBaseManager.getFormView().getPageCache().put("isFromItemClickSave", "false");
        long startTime = System.currentTimeMillis();
        abstractReportPlugin.beginSaveReportData();
        log.info("saveReportData 保存数据耗时：{}ms", System.currentTimeMillis() - startTime);
    }

    /**
     * 存在上报过程记录时，更新其上报状态
     */
    private void updateReportProcessStatus(Long modelId, Long entityId, Long templateId, Long periodId, Long dataTypeId,
                                           Long versionId, Long entityViewId, BgTaskStateEnum bgTaskStateEnum, Date modifyDate) {
        // Updates the status only when a report process record exists for the exact context;
        // failures are logged and swallowed so the import continues.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entity", "=", entityId);
        qFilter.and("template", "=", templateId);
        qFilter.and("period", "=", periodId);
        qFilter.and("datatype", "=", dataTypeId);
        qFilter.and("version", "=", versionId);
        try {
            DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id", qFilter.toArray());
            if (reportProcess != null) {
                Set<Long> templateIdSet = new HashSet<>();
                templateIdSet.add(templateId);
                // 变更上报状态
                UpdateRptProcessStatusRequest updateRptProcessStatusRequest = new UpdateRptProcessStatusRequest(modelId,
                        entityViewId, templateIdSet, entityId, periodId, dataTypeId, versionId, 0L,
                        bgTaskStateEnum);
                updateRptProcessStatusRequest.setModifyDate(modifyDate);
                ReportProcessAggService.getInstance().updateReportProcessStatus(updateRptProcessStatusRequest);
            }
        } catch (Exception e) {
            log.error("importData updateReportProcessStatus error");
            log.error(e);
        }
    }

    private void afterImport() {
        // Runs even when validation failed, so the error workbook always gets this sheet's table.
        importBaseManager.getImportErrorManager().writeTableData2ErrorWorkBook(importBaseManager.getCurrentWorkBookIndex(), fileName, sheetName,
                tableData);
        log.info("finishImportData sheet:{} cost:{}s", sheetName, stopwatch.elapsed(TimeUnit.SECONDS));
    }

    public void execute() {
        // Validation failures skip doImport but still reach afterImport.
        boolean passCheck = beforeImport();
        if (passCheck) {
            doImport();
        }
        afterImport();
    }

}
