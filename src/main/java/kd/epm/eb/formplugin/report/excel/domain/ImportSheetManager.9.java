package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.base.Stopwatch;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.task.util.DateCheckUtil;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import org.apache.commons.lang3.StringUtils;

public class ImportSheetManager {

    private static final Log log = LogFactory.getLog(ImportSheetManager.class);
    private ImportBaseManager importBaseManager;
    private AbstractReportPlugin abstractReportPlugin;

    private String sheetName;
    private String fileName;
    private Stopwatch stopwatch;
    private final List<List<ImportCell>> tableData;

    protected boolean checkDataIsDouble(String dataUnit, String sheetName, Object valueObj, int x, int y) {
        // Null or blank cells are rejected without recording an error.
        if (valueObj == null || StringUtils.isBlank(valueObj.toString())) {
            return false;
        }
        try {
            // Accepts an optional minus sign and either a decimal with a point or a bare 0.
            // Integers fail this pattern on their own, which is why line 65 retries with ".0"
            // appended.
            Pattern compile = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
            // Text that is not a number makes this constructor throw. The catch below reports that
            // as a "numbers only" cell error.
            BigDecimal value = new BigDecimal(valueObj.toString());
            boolean isDouble = compile.matcher(value.toPlainString()).find();
            if (!isDouble) {
                // Turns an integer such as "12" (plain "12" does not match) into "12.0", which
                // does. A value like "1.50" already matched on its plain form.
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
            // dataUnit is a power-of-ten exponent. Blank or "0" means no scaling. A non-numeric
            // dataUnit throws and ends up in the catch.
            if (kd.bos.util.StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
                unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
            }
            BigDecimal tmpValue;
            if (unit == null) {
                tmpValue = value;
            } else {
                tmpValue = value.multiply(unit);
            }
            // The range is checked after unit scaling. For example, dataUnit "4" turns 1.5 into
            // 15000 before it is compared. Values equal to the bounds pass.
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
        // Serialized spreadsheet date values with this prefix are accepted without parsing.
        if (values.startsWith("/OADate")) {
            return true;
        }
        // The value passes if any listed layout fits, with slash or dash separators and optional
        // leading zeros.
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
        // This must run before metricCanSelMulti is read, because loading the map is what fills
        // the multi-select flags.
        Map<String, Set<String>> map = getValidEnumValuesMap(metricCanSelMulti);
        //检查枚举指标的枚举值是否有效
        Set<String> valueSet = map.get(metricMember);
        // Metrics with no recorded flag are treated as single-select.
        Boolean multi = metricCanSelMulti.getOrDefault(metricMember, false);
        if (multi) {
            String[] split = enumValue.split(";");
            List<String> list = Arrays.asList(split);
            // Every ";"-separated part must be a known enum name. Failing that, the whole text may
            // itself be one name. An unknown metric (null set) always fails.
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

    private Map<String, Set<String>> validEnumValuesMap = null;
    private final Map<String, Boolean> metricCanSelMulti = new HashMap<>(16);

    /**
     * map<metricMember, Set<[enumName]>
     */
    protected Map<String, Set<String>> getValidEnumValuesMap(Map<String, Boolean> metricCanSelMulti) {
        // Loaded once per instance and reused for every cell. If the query returns nothing, the
        // cache stays an empty map.
        if (validEnumValuesMap == null) {
            validEnumValuesMap = new HashMap<>(16);
            QFilter q1 = new QFilter("model", "=", importBaseManager.getModelId());
            QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
            // The query returns one row per enum entry, so the same metric number repeats and its
            // names accumulate into one set.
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

                    // The multi-select flag is taken from the first row of each metric. It is true
                    // only when the metric is both shown by F7 and allows multiple selection.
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

    private SpreadEvent buildSpreadEvent(Spread spread, List<Map<String, Object>> valueMapList) {
        SpreadPostDataInfo spreadPostDataInfo = new SpreadPostDataInfo();
        LinkedHashMap<String, Object> valueMapLinkedList = new LinkedHashMap<>();
        // The rows are posted under "values", and the "importData" invoke action marks the event
        // as coming from import.
        valueMapLinkedList.put("values", valueMapList);
        spreadPostDataInfo.setValues(valueMapLinkedList);
        LinkedHashMap<String, Object> invokeMap = new LinkedHashMap<>();
        invokeMap.put("ebInvokeAction", "importData");
        spreadPostDataInfo.setInvokeParams(invokeMap);
        return new SpreadEvent(spread, spreadPostDataInfo);
    }

    private ITemplateModel currentTemplateModel;
    private Map<String, String> pageDimMemberMap;

    private void doImport() {
        Date modifyDate = null;
        //页面维度的实体与当前实体不相同时，把页面维度实体的上报状态改为暂存
        String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
            Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), entityNumberStrInPageDim);
            if (member != null && !IDUtils.equals(member.getId(), importBaseManager.getCurrentEntityId())) {
                modifyDate = TimeServiceHelper.now();
                updateReportProcessStatus(importBaseManager.getModelId(), member.getId(), currentTemplateModel.getTemplateBaseInfo().getId(),
                        importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(), importBaseManager.getCurrentVersionId(), importBaseManager.getCurrentEntityViewId(),
                        BgTaskStateEnum.TEMPSAVE, modifyDate);
            }
        }
        // The current entity is always set to temp-save. It reuses the same modifyDate, so both
        // records get one timestamp, or null when no page-dimension entity was updated.
        updateReportProcessStatus(importBaseManager.getModelId(), importBaseManager.getCurrentEntityId(), currentTemplateModel.getTemplateBaseInfo().getId(),
                importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(), importBaseManager.getCurrentVersionId(), importBaseManager.getCurrentEntityViewId(),
                BgTaskStateEnum.TEMPSAVE, modifyDate);
        //更新模板形态管理器中的单元格数据
        if (currentTemplateModel instanceof FixTemplateModel) {
            updateFixSpreadManager();
        } else {
            updateDynamicSpreadManager();
        }
        saveReportData(abstractReportPlugin);
    }

    private void saveReportData(AbstractReportPlugin abstractReportPlugin) {
        // The flag is set before the save starts, marking this save as not coming from a toolbar
        // item click.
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
        // Records are matched by model, entity, template, period, data type and version. The
        // entity view is only passed on to the update request.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entity", "=", entityId);
        qFilter.and("template", "=", templateId);
        qFilter.and("period", "=", periodId);
        qFilter.and("datatype", "=", dataTypeId);
        qFilter.and("version", "=", versionId);
        try {
            DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id", qFilter.toArray());
            // Nothing is created when no report-process record exists.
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
        importBaseManager.getImportErrorManager().writeTableData2ErrorWorkBook(importBaseManager.getCurrentWorkBookIndex(), fileName, sheetName,
                tableData);
        log.info("finishImportData sheet:{} cost:{}s", sheetName, stopwatch.elapsed(TimeUnit.SECONDS));
    }

    public void execute() {
        // Import and save run only when the checks pass.
        boolean passCheck = beforeImport();
        if (passCheck) {
            doImport();
        }
        // This runs in both cases, so the error workbook and the elapsed time are written even
        // when the checks fail.
        afterImport();
    }
}
