/*
 * Runs as a scheduled background task that turns a budget execution analysis query into a streamed
 * Excel workbook. It uploads the workbook and reports the file URL or tip messages back through
 * task custom data. execute prepares the query parameter, and export then writes a title row,
 * page-dimension rows and two header rows, followed by either the rows the user selected or every
 * row-dimension member combination. In the full export the first row dimension keeps its
 * hierarchy: replaceDetailMembers records which descendants hold data, fillMemberData walks the
 * member combinations recursively, and fillChildDataToSheet hangs child rows under each parent in
 * an ExportRow tree that is flushed to the sheet in batches. The header builders fill
 * dataColMapping, the map from column keys to sheet column indexes that every data-writing method
 * relies on.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExportRow;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Instance state (workbook, number-style cache and stop counter) belongs to one task run; progress
 * reaches the caller only through the feedback wrappers below, since no message handler is
 * provided.
 */
public class ExecAnalyseExportTask extends AbstractTask{

    private static final Log log = LogFactory.getLog(ExecAnalyseExportTask.class);

    /**
     * Order in which page dimensions get columns in sheet rows 1 and 2; each entry is matched
     * against the page dimensions through executeAnalyseUtil.getDimensions, and an entry without a
     * match adds no column.
     */
    private final List<String> queryDimOrder = Arrays.asList("Entity", "Account", "BudgetPeriod",
            "custom", "Version", "DataType", "Currency", "ChangeType",
            "AuditTrail", "Metric", "InternalCompany");

    /**
     * Created at the start of export; the style helpers read it, so they must only run after
     * export has set it. Rows beyond the window size are flushed to temporary files, which export
     * deletes on its stop and write paths.
     */
    private SXSSFWorkbook workBook = null;

    /**
     * Number styles cached by decimal scale, so cells with the same scale share one style instead
     * of creating a new style per cell.
     */
    private final Map<Integer, CellStyle> numberCellStyleMap = new HashMap<>(16);

    /**
     * Shared helper used for dimension lookups, column-type checks, the default column order and
     * temporary-file cleanup.
     */
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * Returns no handler; progress and results go through feedbackProgress and feedbackCustomdata
     * instead.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * The three feedback wrappers do nothing when the caller asked for no feedback, so the same
     * export code can run silently.
     */
    private void feedbackProgress(int progress, String desc, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        super.feedbackProgress(progress, desc, null);
    }

    private void feedbackProgress(int progress, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        super.feedbackProgress(progress);
    }

    private void feedbackCustomdata(Map<String, Object> customData, boolean notNeedFeedBack) {
        if (notNeedFeedBack) {
            return;
        }
        super.feedbackCustomdata(customData);
    }

    /**
     * Counts isStop calls across the whole task run; only every 500th call reaches the scheduler,
     * which keeps the stop check cheap inside the row loops.
     */
    private long count = 0;

    /**
     * With feedback disabled this never reports a stop. Otherwise calls 1 to 499 return false at
     * once, and call 500 asks super.isStop().
     */
    private boolean isStop(boolean notNeedFeedBack) {
        count ++;
        if (!notNeedFeedBack && count % 500 == 0) {
            return super.isStop();
        }
        return false;
    }

    /**
     * On success the result map holds success, fileUrl and tipMessage, and progress goes to 100.
     * Any exception thrown by export or by the log write is logged and returned as tipMessage with
     * success false. A stopped export returns without sending any result.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        AnalyseExportParameter exportParameter = new AnalyseExportParameter(map);
        // 预处理查询参数
        preDealQueryParameter(exportParameter);
        // Only the presence of the key matters, whatever value it holds.
        boolean notNeedFeedBack = map.get("notNeedFeedBack") != null;
        feedbackProgress(0, ResManager.loadKDString("正在导出数据，请耐心等待。","ExecAnalyseExportTask_10", "epm-eb-formplugin"), notNeedFeedBack);
        Map<String, Object> result = new HashMap<>(16);
        try {
            export(exportParameter, result, notNeedFeedBack);
            // export sets the stop flag when the scheduler asked to stop; nothing is reported in
            // that case.
            if (exportParameter.isStop()) {
                return;
            }
            feedbackCustomdata(result, notNeedFeedBack);
            feedbackProgress(100, ResManager.loadKDString("导出数据完成", "ExecAnalyseExportTask_11", "epm-eb-formplugin"), notNeedFeedBack);
            // 写操作日志
            AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
            // The operation log entry is written only when the caller supplied both the app id and
            // the form id.
            if (queryParameter.getAppId() != null && queryParameter.getFormId() != null) {
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("导出", "RelQueryExecuteRecordPlugin_46", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("导出成功。", "RelQueryExecuteRecordPlugin_45", "epm-eb-formplugin");
                OperationLogUtil.log(queryParameter.getAppId(), queryParameter.getFormId(), "", "", opNameBridge, opDescBridge, null);
            }
        } catch (Exception ex) {
            // The tip messages collected so far are sent along with the exception's own message.
            log.error("execute export error:" + ThrowableHelper.toString(ex));
            exportParameter.addTipMessage(ex.getMessage());
            result.put("success", false);
            result.put("tipMessage", SerializationUtils.toJsonString(exportParameter.getTipMessages()));
            feedbackCustomdata(result, notNeedFeedBack);
        }
    }

    /**
     * Copies the scheme's row, page and column dimension numbers into the query parameter. It also
     * derives values that later steps read: the business model id, the row dimension control keys
     * and the audit trail. Only the first column dimension becomes the column dimension key, so
     * the scheme must have at least one. It runs before the try block in execute, so an exception
     * here propagates out of execute instead of being reported in the result map.
     */
    private void preDealQueryParameter(AnalyseExportParameter exportParameter) {
        SchemeDimension schemeDimension = exportParameter.getSchemeDimension();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        queryParameter.setColDimKey(colDimKeys.get(0));
        queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));

        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        queryParameter.setRowDimControlKeys(instance.getRowDimControlKeys(rowDimKeys, queryParameter.getColKeys()));
        AnalyseBudgetQueryService.getInstance().queryAuditTrail(queryParameter);
    }

    /**
     * Builds the workbook and, unless stopped, writes it to a file and puts success and fileUrl in
     * result. tipMessage is added on every path except a stop. When the data step returns false,
     * exportAll has already set success to false and no file is written.
     */
    public void export(AnalyseExportParameter exportParameter, Map<String, Object> result, boolean notNeedFeedBack) {
        boolean exportDataSuccessful = true;
        // The window size caps how many rows stay in memory; older rows go to temporary files.
        workBook = new SXSSFWorkbook(exportParameter.getMaxWindowRow());
        CellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        SXSSFSheet sheet = workBook.createSheet(exportParameter.getSchemeName());
        sheet.setDefaultColumnWidth(30);
        createFirstSheetRow(sheet);
        createPageDimRows(sheet, exportParameter);
        // Rows 1 and 2 (page dimension names and members) are grouped and collapsed, so the sheet
        // opens with the title row followed by the column headers.
        sheet.groupRow(1, 2);
        sheet.setRowGroupCollapsed(1, true);
        // 创建列设置名称行
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<SchemeColSetting> schemeColSettings = queryParameter.getColSettings();
        // Keeps shown columns plus hidden preset columns, except the budget-to-actual rate and
        // balance presets. The header writers still skip settings whose show flag is false, so
        // hidden presets get no sheet column, but fillMemberData uses them to build colSettingMap
        // and dataRows.
        List<SchemeColSetting> schemeCol_afterFilter = schemeColSettings.stream().filter(e->e.getShow() ||
                (SchemeColType.PRESET == e.getColType() && (!AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber())
                        && !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber())
                ))).collect(Collectors.toList());
        createTitleRows(sheet, exportParameter, schemeCol_afterFilter);
        // 导出选中行 or 导出全部行
        if (exportParameter.isSelExport()) {
            // 导出选中的数据
            exportDataSuccessful = exportSelRow(sheet, exportParameter);
        } else {
            // 导出全部查询结果
            exportDataSuccessful = exportAll(exportParameter, result, notNeedFeedBack, sheet, queryParameter, schemeCol_afterFilter);
        }

        // The stop flag is set inside fillMemberData when the scheduler asks to stop; the
        // half-built workbook is discarded and the task stops without writing a file.
        if (exportParameter.isStop()) {
            // 删除临时文件
            executeAnalyseUtil.deleteSXSSFTempFiles(workBook);
            log.info("ExecAnalyseExportTask --- stop");
            super.stop();
            return;
        }
        if (exportDataSuccessful) {
            String fileName = ResManager.loadKDString("预算执行分析报表导出数据", "ExecAnalyseExportTask_2", "epm-eb-formplugin");
            try {
                // The returned URL is what the caller reads from fileUrl; temporary files are
                // deleted whether or not the write succeeds.
                String url = ImportAndExportUtil.writeFile(workBook, fileName);
                result.put("success", true);
                result.put("fileUrl", url);
            } catch (IOException ex) {
                log.error("writeFile error" + ThrowableHelper.toString(ex));
                exportParameter.addTipMessage(ex.getMessage());
                result.put("success", false);
            } finally {
                // 删除临时文件
                executeAnalyseUtil.deleteSXSSFTempFiles(workBook);
            }
        }
        result.put("tipMessage", SerializationUtils.toJsonString(exportParameter.getTipMessages()));
    }

    /**
     * 导出选中的数据
     */
    private boolean exportSelRow(SXSSFSheet sheet, AnalyseExportParameter exportParameter) {
        // Writes each selected row below the header rows; each row holds its values in colKeyList
        // order. Amount cells are written as they arrive, without the unit division that the full
        // export applies. Always returns true.
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        MemberShowType showType = exportParameter.getShowType();
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberPropCache memberPropCache = queryParameter.getMemberPropCache();
        Map<String, List<PropertyObj>> dimProperties = exportParameter.getSchemeDimension().getDimProperties();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        int metricScale = exportParameter.getMetricScale();
        UnitEnum unitEnum = exportParameter.getUnitEnum();

        // Header rows end at row 4, so the first selected row goes right after the sheet's current
        // last row.
        int lastRowNum = sheet.getLastRowNum();
        List<Object[]> selExportData = exportParameter.getSelExportData();
        //填充数据
        for (Object[] exportDatum : selExportData) {
            lastRowNum ++;
            SXSSFRow row = sheet.createRow(lastRowNum);
            //控制列key从前往后遍历
            for (int i = 0; i < colKeyList.size(); i ++) {
                // A null value leaves the cell absent. Keys without a header column, meaning no
                // entry in dataColMapping, are not exported.
                if (exportDatum[i] == null) {
                    continue;
                }
                String key = colKeyList.get(i);
                Integer cellIndex = dataColMapping.get(key);
                if (cellIndex == null) {
                    continue;
                }
                String realKey = colKeys.get(key);
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
                SXSSFCell cell = row.createCell(cellIndex, CellType.STRING);
                String value = String.valueOf(exportDatum[i]);
                //1.获取列编码，如果是维度列，则创建一列
                if (!AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
                    //创建金额值
                    fillNumberCellValue(cell, value, preColType, metricScale, unitEnum, false);
                    continue;
                }
                // Dimension cells arrive as level_memberId. For example, 2_1234 gives level 2 and
                // member id 1234. Any other shape, including one with extra underscores, is
                // skipped.
                String[] split = value.split("_");
                if (split.length != 2) {
                    continue;
                }
                String prefix = split[0];
                Long memberId = IDUtils.toLong(split[1]);
                Member member = modelCacheHelper.getMember(realKey, viewMap.get(realKey), memberId);
                if (member == null) {
                    continue;
                }
                StringBuilder _prefix = new StringBuilder();
                // Each level adds two leading spaces, so level 2 indents by four, and a
                // non-numeric level counts as 0. setDimColCellValue applies the indent only in the
                // first row dimension's column.
                int baseLevel = Convert.toInt(prefix, 0);
                for (int j = 0; j < baseLevel; j ++) {
                    _prefix.insert(0, "  ");
                }
                setDimColCellValue(_prefix.toString(), row, rowDimKeys, showType, cellIndex, cell, realKey, member, viewMap.get(realKey)) ;
                // 导出扩展属性数据
                createDimPropValueCell(dataColMapping,row,dimProperties,memberPropCache,showType,realKey,member);
            }
        }
        return true;
    }

    /**
     * Writes a numeric cell when the value parses as a decimal. Otherwise it writes the text
     * itself, except the notPermCell marker, which leaves the cell empty. Preset columns round to
     * metricScale, while other columns keep the decimal's own scale. With needDivide the value is
     * divided by ten to the power of the unit, at that scale with HALF_UP; for example, 123456.789
     * with unit 4 and scale 2 becomes 12.35.
     */
    private void fillNumberCellValue(SXSSFCell cell, Object value, AnalysePreColType preColType, int metricScale, UnitEnum unitEnum, boolean needDivide) {
        BigDecimal bigDecimal = getDecimalValue(value);
        if (bigDecimal == null) {
            if (value != null && !"notPermCell".equals(value)) {
                cell.setCellValue(value.toString());
            }
        } else {
            int scale = preColType != null ? metricScale : bigDecimal.scale();
            if (needDivide) {
                bigDecimal = bigDecimal.divide(BigDecimal.TEN.pow(unitEnum.getUnit()), scale, RoundingMode.HALF_UP);
            }
            CellStyle numberStyle = getNumberStyle(scale);
            cell.setCellStyle(numberStyle);
            // The cell stores a double; the style's format controls how many decimals are
            // displayed.
            cell.setCellValue(bigDecimal.doubleValue());
            cell.setCellType(CellType.NUMERIC);
        }
    }

    /**
     * BigDecimals pass through unchanged. Anything else is parsed after removing thousands
     * separators, so 1,234.50 reads as 1234.50. Null and empty text give null.
     */
    private BigDecimal getDecimalValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String _value = String.valueOf(value);
        if (StringUtils.isEmpty(_value)) {
            return null;
        }
        return ConvertUtils.toDecimal(_value.replace(",", ""));
    }

    /**
     * 金额填充格式
     */
    private CellStyle getNumberStyle(int scale) {
        // One style per scale is cached. Its format is set on each call to the same pattern: #,##0
        // for scale 0 and #,##0.00 for scale 2.
        CellStyle cellStyle = numberCellStyleMap.computeIfAbsent(scale, e -> workBook.createCellStyle());
        CreationHelper creationHelper = workBook.getCreationHelper();
        StringBuilder builder = new StringBuilder("#,##0");
        if (scale != 0) {
            builder = new StringBuilder("#,##0.");
            for (int i = 0;i < scale;i ++) {
                builder.append("0");
            }
        }
        cellStyle.setDataFormat(creationHelper.createDataFormat().getFormat(builder.toString()));
        return cellStyle;
    }

    /**
     * 导出全部查询结果
     */
    private boolean exportAll(AnalyseExportParameter exportParameter, Map<String, Object> result, boolean notNeedFeedBack,
                              SXSSFSheet sheet, AnalyseQueryParameter queryParameter, List<SchemeColSetting> schemeCol_afterFilter) {
        // 过滤只读期间中所有成员都没数据的期间
        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(queryParameter.getDatasetId())));
        // Member lists in the query parameter are narrowed first: row dimensions by data and read
        // permission, and reference and range periods by data. Later row counts, OLAP queries and
        // the recursion all read those lists. This call must run before getToReplaceQueryMembers,
        // which reads the detailMemberMap filled here. The method returns false only when the
        // final flush fails.
        replaceDetailMembers(exportParameter, datasets);
        Map<String, Long> viewIds = queryParameter.getModelCacheHelper().getViewsByDataSet(queryParameter.getDatasetId());
        filterRefPeriod(queryParameter.getRefPeriods(), queryParameter.getModelCacheHelper(), viewIds, datasets);
        filterRangeData(queryParameter, datasets);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        // Nothing is exported when some dimension has no members left and there are no reference
        // periods. The sheet then holds only the headers, and the method still returns true.
        boolean notNeedExport = !instance.isAllDimExistMember(queryParameter) && (queryParameter.getRefPeriods() == null || queryParameter.getRefPeriods().size() == 0);
        if (!notNeedExport) {
            // 权限过滤
            //处理列维无权限维度：筛选数据后再次进行列因子过滤
            if (!instance.filterPageDimPerm(queryParameter)) {
                // Reached only when page dimension permission filtering returns false; it passes
                // whether an accumulated period range exists.
                instance.filterColDimPerm(queryParameter, exportParameter.getPeriodRange().size() != 0);
            }
            // Also nothing to export when no column has permission, or when the column dimension
            // has no members left after filtering.
            notNeedExport = instance.isAllColNotHasPerm("#", queryParameter) || queryParameter.getQueryParam().get(queryParameter.getColDimKey()).size()==0;
        }
        if (!notNeedExport) {
            // 获取需要替换的成员组合
            exportParameter.setToReplaceQueryMembers(getToReplaceQueryMembers(exportParameter));
            //计算结果行数
            exportParameter.setAllRowCount(getAllRowCount(queryParameter));
            //需要分页时，计算分页范围
            if (queryParameter.isNeedSplit()) {
                // With splitting, one page of ranges is derived from the rows returned by the OLAP
                // float query.
                queryParameter.setSplitDimRanges(getSplitDimRanges(exportParameter));
            }
            // 判断方案是否为空
            if (StringUtils.isEmpty(exportParameter.getSchemeName())) {
                exportParameter.setSchemeName(ResManager.loadKDString("分析报表", "ExecAnalyseExportTask_8", "epm-eb-formplugin"));
            }
            //用于过滤没有数据的计算
            List<Set<String>> dataKeyList = new ArrayList<>(16);
            //olap查询的数据
            Map<MembersKey, IKDCell> olapDataMap = new HashMap<>(16);
            if (!queryParameter.isNeedSplit()) {
                // Without splitting, all OLAP data is loaded once into olapDataMap and dataKeyList
                // before any row is built.
                instance.reQueryOlap(queryParameter, exportParameter, olapDataMap, dataKeyList);
            }
            instance.getControlDimensions(queryParameter);
            //填充行数据，分批写入
            fillMemberData(sheet, exportParameter, null, schemeCol_afterFilter, olapDataMap, dataKeyList, 0, notNeedFeedBack);
            // Rows left in the buffer after the last 5000-row batch are flushed here, using the
            // same steps fillMemberData uses for a full batch. Any failure becomes a false return,
            // with the message kept as a tip.
            try {
                instance.dealControlCols(queryParameter, instance.getAllBalances(queryParameter), exportParameter);
                fillCurDataToSheet(exportParameter, exportParameter.getExportRows(), sheet, 0);
                //清除内存，分批填充
                exportParameter.getExportRows().clear();
                exportParameter.setExportRowIndex(0);
                exportParameter.getEnableRowIndex().clear();
                queryParameter.getAnalyseData().clear();
            } catch (Exception ex) {
                log.error("fillBudgetBalance error:" + ThrowableHelper.toString(ex));
                exportParameter.addTipMessage(ex.getMessage());
                result.put("success", false);
                return false;
            }
        }
        return true;
    }

    /**
     * Removes reference periods without cube data from the list in place; a null list is left as
     * it is.
     */
    private void filterRefPeriod(List<String> refPeriods, IModelCacheHelper modelCacheHelper,  Map<String, Long> viewIds, List<Dataset> datasets) {
        if (refPeriods == null) {
            return;
        }
        Set<String> existMembers = getExistDataMembers(modelCacheHelper, viewIds, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        refPeriods.retainAll(existMembers);
    }

    /**
     * Returns the members of memberList that have data in the cube. Leaf members are checked
     * together in one query, and a parent counts when any of its detail descendants has data. Each
     * number must resolve to a member, because isLeaf is called on the lookup result directly.
     */
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds, List<Dataset> datasets, List<String> memberList, String dimNumber) {
        Model model = modelCacheHelper.getModelobj();
        Set<String> existDataMembers = new HashSet<>(16);
        if (memberList.isEmpty()) {
            return existDataMembers;
        }
        Set<String> detailMembers = new HashSet<>(16);
        for (String memberNumber : memberList) {
            Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber);
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                continue;
            }
            List<Member> members = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
                existDataMembers.add(memberNumber);
            }
        }
        if (detailMembers.size() != 0) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMemberByAll(model, datasets, dimNumber, detailMembers));
        }
        return existDataMembers;
    }

    /**
     * Narrows the range periods to those with data on the column dimension. They are kept
     * unchanged when they are null or when reference amount periods are present.
     */
    private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        if (amountPeriods == null) {
            return;
        }
        if (queryParameter.getReferAmountPeriods() != null && queryParameter.getReferAmountPeriods().size() != 0) {
            return;
        }
        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMemberByAll(queryParameter.getModelCacheHelper().getModelobj(),
                datasets, queryParameter.getColDimKey(), amountPeriods);
        queryParameter.setAmountPeriods(existDataMember);
    }

    /**
     * Multiplies the member counts of all row dimensions; for example, 3 entities and 4 accounts
     * give 12. updatePercent uses the result as the denominator of the data-based progress.
     */
    private int getAllRowCount(AnalyseQueryParameter queryParameter) {
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int maxSize = 1;
        for (String rowDimKey : rowDimKeys) {
            maxSize *= queryParam.get(rowDimKey).size();
        }
        return maxSize;
    }
    /**
     * Asks the OLAP float query which row dimension member combinations actually occur. olapParam
     * is refilled from queryParam, with each row dimension replaced by only the members found in
     * the float rows. It then builds a single page whose ranges cover every member of each
     * dimension in olapParam. An empty float result leaves olapParam untouched and returns an
     * empty list.
     */
    public List<SplitDimRange> getSplitDimRanges(AnalyseExportParameter exportParameter) {
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        FloatQueryRequest request = new FloatQueryRequest();
        request.setModelId(queryParameter.getModelId());
        request.setDatasetId(queryParameter.getDatasetId());
        request.setNumber("exeAnalyse");
        // The member sets are copies, so dealQueryParam can adjust them without changing
        // queryParam.
        Map<String, Set<String>>  memberInfo= Maps.newHashMapWithExpectedSize(queryParameter.getQueryParam().size());
        queryParameter.getQueryParam().forEach((k,v)->{
            memberInfo.put(k,new HashSet<>(v));
        });
        AnalyseBudgetQueryService.getInstance().dealQueryParam(memberInfo,queryParameter);
        request.setMemberInfo(memberInfo);
        request.setFloatDims(new ArrayList<>(queryParameter.getRowDimKeys()));
        FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
        fixedDim.setDimNumbers(Lists.newArrayList(queryParameter.getColDimKey()));
        // Each column member becomes its own fixed combination of the single fixed dimension.
        List<List<String>> memberNumbers = Lists.newArrayListWithExpectedSize(1);
        List<String> colMembers = queryParameter.getQueryParam().get(queryParameter.getColDimKey());
        for (String colMember : colMembers) {
            memberNumbers.add(Lists.newArrayList(colMember));
        }
        fixedDim.setMemberNumbers(memberNumbers);
        request.setFixedDim(fixedDim);

        OlapFloatOption floatOption = new OlapFloatOption();
        floatOption.setDataOverLimitThrowErr(false);
        floatOption.setNeedCalcRule(false);
        floatOption.setFloatNew(false);
        long colShowCnt = queryParameter.getColSettings().stream().filter(SchemeColSetting::getShow).count();
        // Caps the float rows so that rows times output cells stay near three million. For
        // example, 4 column members and 6 shown columns give 3000000 / (4 * 5 + 1) = 142857 rows.
        long floatRowCnt = 3000000 / (colMembers.size() * (colShowCnt - 1) + 1);
        floatOption.setFloatRowCnt(floatRowCnt);
        List<FloatRows> floatMember = OlapReportService.getInstance().getFloatMember(null, Collections.singletonList(request), floatOption);
        if (CollectionUtils.isEmpty(floatMember)){
            return splitDimRanges;
        }
        FloatRows floatRows = floatMember.get(0);
        List<FloatRows.FloatRow> rows = floatRows.getFloatRows();
        if (rows.isEmpty()){
            return splitDimRanges;
        }
        List<String> floatDims = request.getFloatDims();
        List<List<String>> memberList = Lists.newArrayListWithExpectedSize(floatDims.size());
        floatDims.forEach(dim -> {
            memberList.add(Lists.newArrayListWithExpectedSize(10));
        });
        // colItems holds one member per float dimension in request order, so position i collects
        // the members of the i-th row dimension.
        for (FloatRows.FloatRow row : rows) {
            List<String> colItems = row.getColItems();
            for (int i = 0; i < colItems.size(); i++) {
                memberList.get(i).add(colItems.get(i));
            }
        }
        Map<String, Set<String>> rowDimMap = Maps.newHashMapWithExpectedSize(floatDims.size());
        for (int i = 0; i < floatDims.size(); i++) {
            rowDimMap.put(floatDims.get(i), new HashSet<>(memberList.get(i)));
        }
        queryParameter.getQueryParam().forEach((dim,memSet)-> queryParameter.getOlapParam().put(dim,new ArrayList<>(memSet)));
        rowDimMap.forEach((dim,memSet)-> queryParameter.getOlapParam().put(dim,new ArrayList<>(memSet)));
        SplitDimRange onePage = new SplitDimRange();
        // Adds one range per dimension in the map's iteration order, each spanning index 0 to the
        // last member of that dimension's list.
        queryParameter.getOlapParam().forEach((dim,memList)->{
            onePage.addMemberRange(new SplitMemberRange(0,memList.size()-1,true));
        });
        splitDimRanges.add(onePage);
        return splitDimRanges;
    }
    private int getPreMemberSum(AnalyseExportParameter exportParameter, List<String> firstDimMemberList, int endIndex) {
        int sum = 0;
        for (int i = 0; i <= endIndex; i ++) {
            sum += exportParameter.getFirstRowMemberSum().get(firstDimMemberList.get(i));
        }
        return sum;
    }

    private int getRetainSize(List<String> memberList, SplitMemberRange firstSplitRange, AnalyseExportParameter exportParameter, int queryDataSize) {
        //当前查询成员列表
        int curMemberIndex = firstSplitRange.getEnd();
        String curMember = memberList.get(curMemberIndex);
        //当前第一维度的成员下面真实的所有子级成员数量
        int refMemberSize = exportParameter.getFirstRowMemberSum().get(curMember);
        int retain = queryDataSize % refMemberSize;
        //可以维持N个完整的第一个维的成员换算成树状显示的数量
        int divide = queryDataSize / refMemberSize;
        if (retain != 0) {
            divide ++;
        }
        return divide;
    }

    /**
     * 替换父成员为子成员
     */
    private List<String> getToReplaceQueryMembers(AnalyseExportParameter exportParameter) {
        // For each main dimension member, lists the member followed depth-first by all descendants
        // recorded in detailMemberMap. For example, A with A: [A1, A2] and A1: [A11] gives [A, A1,
        // A11, A2]. The list and its size are stored per member. The flattened lists are returned
        // only when the query is not split; otherwise the result is empty.
        List<String> toReplaceQueryMembers = new ArrayList<>(16);
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> memberList = queryParam.get(exportParameter.getMainDimKey());
        for (String member : memberList) {
            List<String> child = new ArrayList<>(16);
            child.add(member);
            addMaxMonthMap(exportParameter, member);
            collectAllChild(child, exportParameter.getDetailMemberMap(), member, exportParameter);
            if (!queryParameter.isNeedSplit()) {
                toReplaceQueryMembers.addAll(child);
            }
            exportParameter.getFirstRowMemberSum().put(member, child.size());
            exportParameter.getFirstRowMemberMap().put(member, child);
        }
        return toReplaceQueryMembers;
    }

    /**
     * Applies only when the main dimension is the budget period. It records, under each visited
     * period, what getMinOrMaxPeriodNumber returns with false.
     */
    private void addMaxMonthMap(AnalyseExportParameter exportParameter, String member) {
        String mainDimKey = exportParameter.getMainDimKey();
        if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(mainDimKey)) {
            return;
        }
        exportParameter.getQueryParameter().getMaxMonthMap().put(member,
                AnalyseBudgetQueryService.getInstance().getMinOrMaxPeriodNumber(member, exportParameter.getQueryParameter().getModelCacheHelper(), false));
    }

    /**
     * Recursion ends at members without an entry in detailMemberMap. isNotDetailExistDataMember
     * creates entries only for parents that have children with data.
     */
    private void collectAllChild(List<String> child, Map<String, List<String>> detailMemberMap, String member, AnalyseExportParameter exportParameter) {
        List<String> members = detailMemberMap.get(member);
        if (members == null) {
            return;
        }
        for (String mem : members) {
            child.add(mem);
            addMaxMonthMap(exportParameter, mem);
            collectAllChild(child, detailMemberMap, mem, exportParameter);
        }
    }

    /**
     * 创建excel第一行 导出表头--标题栏
     */
    private void createFirstSheetRow(SXSSFSheet sheet) {
        // Row 0 holds only the report title, in its first cell.
        SXSSFRow row = ExcelWriter.getRow(sheet, 0);
        SXSSFCell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(getTopCellStyle());
        cell.setCellValue(ResManager.loadKDString("acme#执行分析报表", "ExecAnalyseExportTask_3", "epm-eb-formplugin"));
    }

    /**
     * 创建第二、三行 - 多维度：维度行标题、维度成员行
     */
    private void createPageDimRows(SXSSFSheet sheet, AnalyseExportParameter exportParameter) {
        // Row 1 gets name#number for each page dimension. Row 2 gets, in the same column,
        // name#number of that dimension's first selected member, or empty text when the member is
        // not found. Each page dimension must have at least one selected member.
        SXSSFRow dimRow = ExcelWriter.getRow(sheet, 1);
        SXSSFRow memberRow = ExcelWriter.getRow(sheet, 2);
        AtomicInteger index = new AtomicInteger();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        List<Dimension> pageDimensions = exportParameter.getSchemeDimension().getPageDimensions();
        // The index advances only when a column is written, so dimension types without a match
        // leave no gap.
        queryDimOrder.forEach(e->{
            List<Dimension> dimensions = executeAnalyseUtil.getDimensions(pageDimensions, e);
            if (dimensions.size() == 0) {
                return;
            }
            for (Dimension dimension : dimensions) {
                SXSSFCell dimCell = dimRow.createCell(index.get(),CellType.STRING);
                SXSSFCell memberCell = memberRow.createCell(index.getAndIncrement(), CellType.STRING);
                String number = dimension.getNumber();
                String name = dimension.getName();
                dimCell.setCellValue(name + "#" + number);
                List<String> memberList = queryParameter.getQueryParam().get(number);
                memberCell.setCellValue(getMemberStr(modelCacheHelper, memberList.get(0), number, viewMap.get(number)));
            }
        });
        //如果存在累计期间列，增加一列
        addTotalCols(dimRow, memberRow, index.get(), exportParameter.getPeriodRange(), modelCacheHelper);
    }

    /**
     * Appends the accumulated period column after the page dimensions, showing start - end; an
     * empty range adds nothing. Members are looked up with view id 0, and an unresolved end gives
     * an empty part, for example " - end".
     */
    private void addTotalCols(SXSSFRow dimRow, SXSSFRow memberRow, int index, Map<String, String> periodRange, IModelCacheHelper modelCacheHelper) {
        if (periodRange.size() == 0) {
            return;
        }
        SXSSFCell dimCell = dimRow.createCell(index,CellType.STRING);
        SXSSFCell memberCell = memberRow.createCell(index, CellType.STRING);
        dimCell.setCellValue(ResManager.loadKDString("累计期间#BudgetPeriod", "ExecAnalyseExportTask_4", "epm-eb-formplugin"));
        List<String> rangeList = new ArrayList<>(16);
        rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("range_pre"), SysDimensionEnum.BudgetPeriod.getNumber(), 0L));
        rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("range_after"), SysDimensionEnum.BudgetPeriod.getNumber(), 0L));
        memberCell.setCellValue(String.join(" - ", rangeList));
    }

    /**
     * Returns name#number, or empty text when the member is not found.
     */
    private String getMemberStr(IModelCacheHelper modelCacheHelper, String memberNum, String number, Long viewId) {
        Member member = modelCacheHelper.getMember(number, viewId, memberNum);
        if (member == null) {
            return "";
        }
        return member.getName() + "#" + member.getNumber();
    }

    /**
     * Builds header rows 3 (groups) and 4 (titles) and fills dataColMapping in column order. Row
     * dimension and property columns come first, then one group per column dimension member, then
     * the accumulated period group. The first amount-total setting, if any, supplies the
     * accumulated group's name and show flag. Without one, the default name is used, and the group
     * appears when the export asks for totals and a period range exists.
     */
    private void createTitleRows(SXSSFSheet sheet, AnalyseExportParameter exportParameter, List<SchemeColSetting> schemeColSettings) {
        SXSSFRow groupRow = ExcelWriter.getRow(sheet, 3);
        SXSSFRow titleRow = ExcelWriter.getRow(sheet, 4);
        CellStyle groupSettingStyle = getGroupSettingStyle();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        int index = 0;
        boolean isShowTotal = true;
        String name = ResManager.loadKDString("累计期间", "ExecAnalyseExportTask_5", "epm-eb-formplugin");
        Optional<SchemeColSetting> first = schemeColSettings.stream().filter(executeAnalyseUtil::isAmountTotalColType).findFirst();
        if (first.isPresent()) {
            SchemeColSetting schemeColSetting = first.get();
            name = getTotalShowName(exportParameter, schemeColSetting.getShowName());
            isShowTotal = schemeColSetting.getShow();
        }
        //处理行维度列
        index = fillRowDimInfos(sheet, exportParameter, groupRow, groupSettingStyle, titleRow, index);
        //处理列设置项
        index = fillColSettingInfos(sheet, exportParameter, schemeColSettings, groupRow, titleRow, groupSettingStyle, index);
        //处理累计列
        if (exportParameter.isShowTotal() && isShowTotal && exportParameter.getPeriodRange().size() != 0) {
            addTotalCol(sheet, schemeColSettings, name, groupRow, titleRow, groupSettingStyle, dataColMapping, index);
        }
    }
    /**
     * When both range ends resolve to period members, builds the group name from their names and
     * the setting's name through a resource format. Otherwise the setting name is used as it is.
     */
    private String getTotalShowName(AnalyseExportParameter exportParameter, String name) {
        Map<String, String> periodRange = exportParameter.getPeriodRange();
        if (periodRange.size() != 0) {
            String preNum = periodRange.get("range_pre");
            String afterNum = periodRange.get("range_after");
            IModelCacheHelper modelCacheHelper = exportParameter.getQueryParameter().getModelCacheHelper();
            Member preMem = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, preNum);
            Member afterMem = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, afterNum);
            if (preMem != null && afterMem != null) {
                name = ResManager.loadResFormat("%1至%2%3", "ExecuteAnalyseReportPlugin_40", "epm-eb-formplugin",
                        preMem.getName(), afterMem.getName(), name);
            }
        }
        return name;
    }

    /**
     * Adds one column per shown, non-total setting under the accumulated group. Each column is
     * keyed entryentity_amountrange_ plus the setting number, which is how fillDataToSheet finds
     * the accumulated values.
     */
    private void addTotalCol(SXSSFSheet sheet, List<SchemeColSetting> schemeColSettings, String name, SXSSFRow groupRow, SXSSFRow titleRow, CellStyle groupSettingStyle, Map<String, Integer> dataMap, int index) {
        int beginIndex = index;
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            //不显示的列和累计列本身不导出
            if (!schemeColSetting.getShow() || executeAnalyseUtil.isAmountTotalColType(schemeColSetting)) {
                continue;
            }
            SXSSFCell groupCell = groupRow.createCell(index,CellType.STRING);
            groupCell.setCellValue(name);
            groupCell.setCellStyle(groupSettingStyle);
            //记录数据列对应的sheet列索引
            dataMap.put("entryentity_amountrange_" + schemeColSetting.getNumber(), index);
            SXSSFCell titleCell = titleRow.createCell(index++,CellType.STRING);
            titleCell.setCellValue(schemeColSetting.getShowName());
            titleCell.setCellStyle(groupSettingStyle);
        }
        // A single column, where index equals beginIndex + 1, is not merged; with several columns
        // the group name is merged across row 3.
        if (beginIndex != index - 1) {
            //合并分组标题单元格
            CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
            sheet.addMergedRegion(titleRegion);
        }
    }

    /**
     * For each column dimension member that resolves, adds one column per shown non-total setting,
     * grouped under the member's display value. The key lowercases the member number and turns
     * dots into underscores; for example, member P.01 with setting budget gives
     * entryentity_p_01_budget. These keys must match colKeyList, or fillDataToSheet skips the
     * data.
     */
    private int fillColSettingInfos(SXSSFSheet sheet, AnalyseExportParameter exportParameter, List<SchemeColSetting> schemeColSettings, SXSSFRow groupRow, SXSSFRow titleRow, CellStyle groupSettingStyle, int index) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        String number = queryParameter.getColDimKey();
        List<String> colMembers = queryParameter.getQueryParam().get(number);
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        for (String colMember : colMembers) {
            Member member = modelCacheHelper.getMember(number, viewMap.get(number), colMember);
            if (member == null) {
                continue;
            }
            String name = getShowValue(member, exportParameter.getShowType(), viewMap.get(number));
            int beginIndex = index;
            for (SchemeColSetting schemeColSetting : schemeColSettings) {
                //跳过不显示的列和累计列
                if (!schemeColSetting.getShow() || executeAnalyseUtil.isAmountTotalColType(schemeColSetting)) {
                    continue;
                }
                SXSSFCell groupCell = groupRow.createCell(index,CellType.STRING);
                //写入第一行合并项
                groupCell.setCellValue(name);
                groupCell.setCellStyle(groupSettingStyle);
                //记录数据列对应的sheet列索引
                exportParameter.getDataColMapping().put("entryentity_" + colMember.toLowerCase().replaceAll("\\.", "_") + "_" + schemeColSetting.getNumber(), index);
                SXSSFCell titleCell = titleRow.createCell(index++,CellType.STRING);
                titleCell.setCellValue(schemeColSetting.getShowName());
                titleCell.setCellStyle(groupSettingStyle);
            }
            if (beginIndex != index - 1) {
                //合并分组标题单元格
                CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
                sheet.addMergedRegion(titleRegion);
            }
        }
        return index;
    }

    /**
     * Maps a member to the text for the chosen display type. Simple-name types fall back to the
     * name when the simple name is empty text, and any other type gives null.
     */
    private String getShowValue(Member member, MemberShowType showType, Long viewId) {
        String value = null;
        switch (showType) {
            case NAME:{
                value = member.getName();
                break;
            }
            case NUMBER:{
                value = member.getNumber();
                break;
            }
            case NAME_NUMBER:{
                value = member.getName() + "#" + member.getNumber();
                break;
            }
            case SIMPNAME:{
                value = "".equals(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                break;
            }
            case SIMPNAME_NUMBER:{
                value = ("".equals(member.getSimpleName()) ? member.getName() : member.getSimpleName()) + "#" + member.getNumber();
                break;
            }
            case LONG_NAME:{
                value = getMemberLongValue(member, false, viewId);
                break;
            }
            case LONG_NUMBER:{
                value = getMemberLongValue(member, true, viewId);
                break;
            }
            case LONG_NAME_NUMBER:{
                value = getMemberLongValue(member, false, viewId) + "#" + getMemberLongValue(member, true, viewId);
                break;
            }
            default:{
                break;
            }
        }
        return value;
    }

    /**
     * Adds header columns for row dimensions and their extended properties, in the scheme's column
     * order or the default one. It records each entry's first column in dataColMapping and returns
     * the next free index. Entries starting with rowdimprop_ are properties, whose id is the
     * second part of the key; other entries are dimension numbers. A property or dimension that is
     * not found among the row dimensions adds nothing.
     */
    private int fillRowDimInfos(SXSSFSheet sheet, AnalyseExportParameter exportParameter, SXSSFRow groupRow, CellStyle groupSettingStyle, SXSSFRow titleRow, int index) {
        SchemeDimension schemeDimension = exportParameter.getSchemeDimension();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        MemberShowType showType = exportParameter.getShowType();
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        // 未设置列顺序时使用默认顺序
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(dimColOrder)) {
            dimColOrder = executeAnalyseUtil.getSchemeDefaultDimColOrder(schemeDimension);
        }
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberPropCache memberPropCache = queryParameter.getMemberPropCache();
        Map<String, String> rowDimOrPropGroupTitle = executeAnalyseUtil.getRowDimOrPropGroupTitle(rowDimensions, dimColOrder, memberPropCache, modelCacheHelper);
        CellStyle cellStyle = getDimTitleStyle();
        for (String dimOrder : dimColOrder) {
            String groupTitle = rowDimOrPropGroupTitle.get(dimOrder);
            boolean isProp = dimOrder.startsWith("rowdimprop_");
            String colName = null;
            if (isProp) {
                Long propId = IDUtils.toLong(dimOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                if (property == null) {
                    continue;
                }
                Dimension dimension = executeAnalyseUtil.getDimension(rowDimensions, property.getDimId());
                if (dimension == null) {
                    continue;
                }
                dataColMapping.put("rowdimprop_" + property.getId(), index);
                // Without a group title, the column name joins the dimension and property names
                // with an underscore; inside a group only the property name is used.
                colName = StringUtils.isEmpty(groupTitle) ?
                        (dimension.getName() + '_' + property.getName()) : property.getName();
            } else {
                Dimension dimension = executeAnalyseUtil.getDimension(rowDimensions, dimOrder);
                if (dimension == null) {
                    continue;
                }
                // The mapping points at the name column when both name and number are shown; the
                // writers put the number one column to the right.
                dataColMapping.put("entryentity_" + dimension.getNumber().toLowerCase(), index);
                // Inside a group, a dimension column is titled with a generic member label instead
                // of the dimension name.
                colName = StringUtils.isEmpty(groupTitle) ?
                        dimension.getName() : ResManager.loadKDString("成员", "ExecuteAnalyseSchemeEditPlugin_34", "epm-eb-formplugin");
            }
            if (StringUtils.isEmpty(colName)) {
                continue;
            }
            // 名称列
            if (isShowNameColumn(showType)) {
                index = addDimCol(sheet, groupRow, groupTitle, titleRow, cellStyle, colName, index);
            }
            // LONG_NAME_NUMBER dimension columns are labelled as long codes, because
            // setDimColCellValue writes the long number there. Property columns always get the
            // plain code label.
            if (isShowNumberColumn(showType)) {
                String dimNumberName = MemberShowType.LONG_NAME_NUMBER == showType && !isProp ?
                        ResManager.loadResFormat("%1长编码", "ExecAnalyseExportTask_12", "epm-eb-formplugin", colName) :
                        ResManager.loadResFormat("%1编码", "ExecAnalyseExportTask_6", "epm-eb-formplugin", colName);
                index = addDimCol(sheet, groupRow, groupTitle, titleRow, cellStyle, dimNumberName, index);
            }
        }
        // Inverts the group title map, so each title lists the column keys it covers.
        Map<String, List<String>> groupTitleToColKeysMap =
                rowDimOrPropGroupTitle.entrySet().stream().collect(
                        Collectors.groupingBy(
                                Map.Entry::getValue,
                                Collectors.mapping(Map.Entry::getKey, Collectors.toList())
                        )
                );
        for (Map.Entry<String, List<String>> entry : groupTitleToColKeysMap.entrySet()) {
            String groupTitle = entry.getKey();
            List<String> colKeys = entry.getValue();
            if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(colKeys)) {
                continue;
            }
            Set<Integer> colIndexs = new HashSet<>(colKeys.size());
            for (String colKey : colKeys) {
                boolean isProp = colKey.startsWith("rowdimprop_");
                Integer colIndex;
                if (isProp) {
                    colIndex = dataColMapping.get(colKey);
                } else {
                    colIndex = dataColMapping.get("entryentity_" + colKey.toLowerCase());
                }
                if (colIndex != null) {
                    colIndexs.add(colIndex);
                }
            }
            // A group is merged only when at least two of its columns exist in the header.
            if (colIndexs.size() < 2) {
                //没有合并
                continue;
            }
            int mergerStartColIndex = colIndexs.stream().min(Integer::compareTo).get();
            int mergerEndColIndex = colIndexs.stream().max(Integer::compareTo).get();
            // When name and number are both shown, the group's last entry has a number column one
            // to the right, so the merge extends by one. For example, keys at columns 0 and 2
            // merge columns 0 to 3.
            if (isShowNameAndNumberColumn(showType)) {
                mergerEndColIndex++;
            }
            SXSSFCell groupCell = groupRow.createCell(mergerStartColIndex, CellType.STRING);
            groupCell.setCellStyle(groupSettingStyle);
            groupCell.setCellValue(groupTitle);
            CellRangeAddress titleRegion = new CellRangeAddress(3, 3, mergerStartColIndex, mergerEndColIndex);
            sheet.addMergedRegion(titleRegion);
        }
        return index;
    }

    /**
     * Writes one title cell in row 4 and returns the next index. An ungrouped column also gets a
     * row-3 cell and a vertical merge of rows 3 and 4. Grouped columns leave row 3 to the group
     * merge in fillRowDimInfos.
     */
    private int addDimCol(SXSSFSheet sheet, SXSSFRow groupRow, String groupName, SXSSFRow titleRow, CellStyle cellStyle, String name, int index) {
        SXSSFCell titleCell = titleRow.createCell(index, CellType.STRING);
        titleCell.setCellStyle(cellStyle);
        titleCell.setCellValue(name);
        if (StringUtils.isEmpty(groupName)) {
            //从3-4行合并成一个列
            SXSSFCell groupCell = groupRow.createCell(index,CellType.STRING);
            groupCell.setCellStyle(cellStyle);
            groupCell.setCellValue(StringUtils.isNotEmpty(groupName) ? groupName : name);
            CellRangeAddress titleRegion = new CellRangeAddress(3, 4, index, index);
            sheet.addMergedRegion(titleRegion);
        }
        index ++;
        return index;
    }

    /**
     * Walks the cartesian product of row dimension members depth-first, one recursion level per
     * dimension, carrying the partly filled row in curData. Members whose combination has no data,
     * directly or under it, are skipped. At the last dimension each combination becomes an
     * ExportRow with its tree of first-dimension children, and the buffer is flushed to the sheet
     * once it reaches 5000 rows. The walk returns early when a stop is requested or the row limit
     * is hit.
     */
    private void fillMemberData(SXSSFSheet sheet, AnalyseExportParameter exportParameter, Object[] curData, List<SchemeColSetting> schemeColSettings, Map<MembersKey, IKDCell> olapDataMap, List<Set<String>> dataKeyList, int dimSize, boolean notNeedFeedBack) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        String controlKey = rowDimControlKeys.get(dimSize);
        int dimIndex = colKeyMap.get(controlKey);
        StringBuilder memberKey = new StringBuilder();
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        // When setting ids repeat, the last setting wins.
        Map<Long, SchemeColSetting> colSettingMap = schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e, (n1,n2) ->n2));
        List<IDataRow> dataRows = instance.convertToDataRows(schemeColSettings, queryParameter);
        // Each level works on its own copy, so the recursive call cannot overwrite the caller's
        // row.
        Object[] tmp = new Object[colKeyMap.size()];
        for (String memberNumber : memberList) {
            // Setting the flag makes every outer recursion level return at its next loop check,
            // and makes export discard the workbook.
            if (exportParameter.isStop() || isStop(notNeedFeedBack)) {
                exportParameter.setStop(true);
                return;
            }
            if (curData != null) {
                System.arraycopy(curData, 0, tmp, 0, colKeyMap.size());
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = memberNumber;
            //更新进度
            updatePercent(sheet, exportParameter, notNeedFeedBack);
            // A member is skipped only when both checks fail: existOlapData finds no data for the
            // combination so far, and isNotNextSplitExistData reports none below it either.
            try {
                //判断当前成员为父节点的情况下，有效性的判断
                if (!instance.existOlapData(tmp
                        , queryParameter, rowDimControlKeys, colKeyMap, dataKeyList, memberKey
                        , true, dimSize)) {
                    //判断递归下级节点是不是存在节点部分有数据
                    if (instance.isNotNextSplitExistData(queryParameter, exportParameter, olapDataMap, dataKeyList
                            , tmp, memberKey, dimSize)) {
                        continue;
                    }
                }
            } catch (Exception ex) {
                log.error("existOlapData or isNotNextSplitExistData check error:" + ThrowableHelper.toString(ex));
                // The exception is logged here and rethrown, so it reaches the catch in execute.
                throw ex;
            }
            if (dimSize < size) {
                fillMemberData(sheet, exportParameter, tmp, schemeColSettings, olapDataMap, dataKeyList, dimSize + 1, notNeedFeedBack);
                // Once the row limit is reached, nothing more can be written, so the walk ends.
                if (exportParameter.isOverLimit()) {
                    return;
                }
            } else if (dimSize == size) {
                // Leaf combination. The permission result goes to fillOtherData, and the computed
                // row is then read as the last entry of tmpData.
                Boolean isRowPerm = instance.checkRowPerm(queryParameter, tmp);
                // Counts processed combinations for the progress figure in updatePercent.
                queryParameter.increaseRangeCount();
                instance.fillOtherData(queryParameter, tmp, olapDataMap, colSettingMap, dataRows, false, isRowPerm);
                List<Object[]> tmpData = queryParameter.getTmpData();
                ExportRow row = new ExportRow(exportParameter.getExportRowIndex(), tmpData.get(tmpData.size() - 1), "", false);
                exportParameter.addExportRow(row);
                exportParameter.increaseExportRowIndex();
                // tmp is rebuilt from the parent row and this member before the child rows are
                // built from it.
                if (curData != null) {
                    System.arraycopy(curData, 0, tmp, 0, curData.length);
                } else {
                    Arrays.fill(tmp, null);
                }
                tmp[dimIndex] = memberNumber;
                // Adds the children of this combination's first row dimension member under row,
                // with one space of indent.
                fillChildDataToSheet(sheet, exportParameter, tmp, tmp[colKeyMap.get(rowDimControlKeys.get(0))].toString(), olapDataMap, colSettingMap, dataRows, " ", false, row);
                int count = getExportRowCount(exportParameter.getExportRows());
                // Counts parents and all nested children, so a batch is flushed at 5000 rows in
                // total. Clearing the buffers resets the export row index, so indexes restart at 0
                // for the next batch.
                if (count >= 5000) {
                    instance.dealControlCols(queryParameter, instance.getAllBalances(queryParameter), exportParameter);
                    fillCurDataToSheet(exportParameter, exportParameter.getExportRows(), sheet, 0);
                    exportParameter.getExportRows().clear();
                    exportParameter.setExportRowIndex(0);
                    exportParameter.getEnableRowIndex().clear();
                    queryParameter.getAnalyseData().clear();
                }
            }
        }
    }

    /**
     * Counts a list of rows plus all their descendants. For example, two rows with three children
     * each, one of those children having one more child, give 2 + 6 + 1 = 9.
     */
    private int getExportRowCount(List<ExportRow> exportRows) {
        int count = 0;
        for (ExportRow exportRow : exportRows) {
            count++;
            List<ExportRow> children = exportRow.getChildren();
            count += getExportRowCount(children);
        }
        return count;
    }

    /**
     * Writes buffered rows depth-first, each parent before its children, keeping only rows whose
     * index is in enableRowIndex; a row that is left out also drops its whole subtree. Returns the
     * running count of written rows, and stops as soon as the row limit is reached.
     */
    private int fillCurDataToSheet(AnalyseExportParameter exportParameter, List<ExportRow> exportRows, SXSSFSheet sheet, int index) {
        List<Integer> enableRowIndex = exportParameter.getEnableRowIndex();
        if (exportRows.size() == 0) {
            return index;
        }
        for (ExportRow exportRow : exportRows) {
            int rowIndex = exportRow.getRowIndex();
            if (!enableRowIndex.contains(rowIndex)) {
                continue;
            }
            fillDataToSheet(sheet, exportRow.getRowData(), exportParameter, exportRow.getPrefix());
            index ++;
            if (exportParameter.isOverLimit()) {
                return index;
            }
            // The sheet row index advances only after a row has been written.
            exportParameter.increaseRowIndex();
            index = fillCurDataToSheet(exportParameter, exportRow.getChildren(), sheet, index);
        }
        return index;
    }
    /**
     * 更新进度
     */
    private void updatePercent(SXSSFSheet sheet, AnalyseExportParameter exportParameter, boolean notNeedFeedBack) {
        // Reports the larger of two percentages: processed combinations over allRowCount, and the
        // sheet's last row over the maximum export rows. Feedback is sent only when the value
        // changes, so 31 followed by 31 sends once.
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        int curRangeCount = queryParameter.getCurRangeCount();
        int allRowCount = exportParameter.getAllRowCount();
        int curPercent = getPercent(curRangeCount, allRowCount);
        int lastRowNum = sheet.getLastRowNum();
        int curPercent_sheet = getPercent(lastRowNum, exportParameter.getMaxExportRow());
        if (curPercent_sheet > curPercent) {
            curPercent = curPercent_sheet;
        }
        if (exportParameter.getExportTaskPercent() != curPercent) {
            feedbackProgress(curPercent, notNeedFeedBack);
            exportParameter.setExportTaskPercent(curPercent);
        }
    }

    /**
     * Rounds the ratio to two decimals with HALF_UP and scales it to a whole percent; for example,
     * 37 of 120 gives 0.31, so 31. toDivider must not be zero, because BigDecimal.divide throws on
     * a zero divisor.
     */
    private int getPercent(int divider, int toDivider) {
        BigDecimal bigDecimal = new BigDecimal(divider);
        BigDecimal toDivide = new BigDecimal(toDivider);
        BigDecimal divide = bigDecimal.divide(toDivide, 2, BigDecimal.ROUND_HALF_UP);
        return divide.multiply(BigDecimal.TEN.pow(2)).intValue();
    }

    /**
     * Adds a child row under row for each child of memberNumber in the main dimension that
     * detailMemberMap kept, in the cached child order, and recurses so grandchildren nest under
     * children. Each child row copies curData, puts the child into the first row dimension's
     * column, and indents one space more than its parent; rows added here are marked for group
     * collapsing. Leaf or unknown members add nothing. A non-leaf member needs a detailMemberMap
     * entry, because its list is read without a null check.
     */
    private void fillChildDataToSheet(SXSSFSheet sheet, AnalyseExportParameter exportParameter, Object[] curData
            , String memberNumber, Map<MembersKey, IKDCell> olapDataMap, Map<Long, SchemeColSetting> colSettingMap
            , List<IDataRow> dataRows, String prefix, boolean needGroupCollapsed, ExportRow row) {

        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(0);
        int dimIndex = colKeyList.indexOf(controlKey);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        String mainDimKey = exportParameter.getMainDimKey();
        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(queryParameter.getDatasetId(), mainDimKey);
        Member member = modelCacheHelper.getMember(mainDimKey, viewId, memberNumber);
        if (member == null || member.isLeaf()) {
            return;
        }
        List<String> childMembers = exportParameter.getDetailMemberMap().get(memberNumber);
        List<Member> children = member.getChildren(true);
        Object[] tmp = new Object[colKeyList.size()];
        for (Member child : children) {
            if (!childMembers.contains(child.getNumber())) {
                continue;
            }
            if (curData != null) {
                System.arraycopy(curData, 0, tmp, 0, curData.length);
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = child.getNumber();
            Boolean isRowPerm = instance.checkRowPerm(queryParameter, tmp);
            instance.fillOtherData(queryParameter, tmp, olapDataMap, colSettingMap, dataRows, false, isRowPerm);
            List<Object[]> tmpData = queryParameter.getTmpData();
            ExportRow exportRow = new ExportRow(exportParameter.getExportRowIndex(), tmpData.get(tmpData.size() - 1), prefix, needGroupCollapsed);
            row.addChild(exportRow);
            exportParameter.increaseExportRowIndex();
            // curData, not tmp, is passed down, so deeper rows start from the same parent
            // combination.
            fillChildDataToSheet(sheet, exportParameter, curData, child.getNumber(), olapDataMap, colSettingMap, dataRows, " " + prefix, true, exportRow);
        }
    }

    /**
     * Rewrites each row dimension's member list in queryParam. The first row dimension keeps each
     * selected member that has data or a descendant with data, and records the data-holding
     * children of each kept parent in detailMemberMap. Every other row dimension is replaced by
     * its readable detail members that have data. A null read-permission set means no restriction.
     */
    private void replaceDetailMembers(AnalyseExportParameter exportParameter, List<Dataset> datasets) {
        //过滤行维度中不存在数据或无读权限的成员
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Long modelId = queryParameter.getModelId();
        Long bizModelId = queryParameter.getBizModelId();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewsMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Model model = modelCacheHelper.getModelobj();
        for (int i = 0; i < rowDimKeys.size(); i ++) {
            String rowDimKey = rowDimKeys.get(i);
            List<String> membersList = queryParameter.getQueryParam().get(rowDimKey);
            Long viewId = viewsMap.get(rowDimKey);
            List<Member> member = getLeafMembers(modelCacheHelper, rowDimKey, viewId, membersList);
            // 获取成员维度读权限
            Set<String> readPermMemNumbers = DimMembPermHelper.getPermMembNumbers(rowDimKey, modelId, bizModelId, viewId, DimMembPermType.READ, true);
            Function<String,Boolean> permChecker = memNum -> readPermMemNumbers == null || readPermMemNumbers.contains(memNum);
            // For the account dimension, the exception accounts are computed from the detail
            // accounts with data and limited to readable ones. The checks below treat these
            // accounts as having data.
            if (SysDimensionEnum.Account.getNumber().equals(rowDimKey)) {
                Set<String> memNumSet = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMemberByAll(model, datasets, rowDimKey, memNumSet);
                Set<String> exceptAccounts = AnalyseBudgetQueryService.getInstance().getExceptAccounts(modelId, bizModelId, existDataMember);
                // 获取成员有读权限的，权限过滤
                if(readPermMemNumbers != null){
                    exceptAccounts.retainAll(readPermMemNumbers);
                }
                queryParameter.setExceptAccounts(exceptAccounts);
            }
            //获取父节点存在数据的成员
            if (i == 0) {
                // The list is copied first because membersList is the live list in queryParam,
                // which is cleared and refilled.
                List<String> tmp = new ArrayList<>(membersList);
                membersList.clear();
                for (String memberNumber : tmp) {
                    if (isNotDetailExistDataMember(model, datasets, rowDimKey, exportParameter.getDetailMemberMap(),
                            viewId, memberNumber,queryParameter.getExceptAccounts(), permChecker)) {
                        membersList.add(memberNumber);
                    }
                }
            } else {
                membersList.clear();
                for (Member e : member) {
                    if (permChecker.apply(e.getNumber())){
                        membersList.add(e.getNumber());
                    }
                }
                Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMemberByAll(model, datasets, rowDimKey, new HashSet<>(membersList));
                if (SysDimensionEnum.Account.getNumber().equals(rowDimKey)) {
                    existDataMember.addAll(queryParameter.getExceptAccounts());
                }
                membersList.retainAll(existDataMember);
                // Flattened periods are detail members, so each one maps to itself in maxMonthMap.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(rowDimKey)) {
                    Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
                    membersList.forEach(e -> {
                        maxMonthMap.put(e, e);
                    });
                }
            }
        }
    }

    /**
     * Concatenates each selected member's detail members in the cache's sort order.
     */
    private static List<Member> getLeafMembers(IModelCacheHelper modelCacheHelper, String dimNum, Long viewId, List<String> membersList) {
        List<Member> members = new ArrayList<>(16);
        for (String memberNumber : membersList) {
            members.addAll(modelCacheHelper.getMemberSort(dimNum, viewId,  memberNumber, RangeEnum.ALL_DETAIL.getIndex()));
        }
        return members;
    }

    /**
     * Returns whether a member has data. A leaf must be readable and either be an exception
     * account or have cube data. A parent needs at least one child with data; parent children
     * recurse, and leaf children are checked in one batch. For a parent that qualifies, its
     * readable children with data are stored in detailMemberMap, which builds the data-bearing
     * tree below each kept member. An unknown member returns false.
     */
    private boolean isNotDetailExistDataMember(Model model, List<Dataset> datasets, String rowDimKey, Map<String, List<String>> detailMemberMap
            , Long viewId, String memberNumber, Set<String> exceptAccounts, Function<String,Boolean> permChecker) {
        kd.epm.eb.common.cache.impl.Dimension dimension = model.getDimension(rowDimKey);
        Member member = dimension.getMember(viewId, memberNumber);
        if (member == null) {
            return false;
        }
        if (member.isLeaf()) {
            // 成员没有读权限过滤
            if(!permChecker.apply(memberNumber))
                return false;
            // exceptAccounts is read only for the account dimension, because the && stops the
            // check for other dimensions.
            return (SysDimensionEnum.Account.getNumber().equals(rowDimKey) && exceptAccounts.contains(memberNumber))
                    || ShrekOlapServiceHelper.getExistDataMemberByAll(model, datasets, rowDimKey, Collections.singleton(memberNumber)).size() != 0;
        }
        Set<String> existDataMember = new HashSet<>(16);
        Set<String> detailMembers = new HashSet<>(16);
        List<Member> children = member.getChildren(true);
        for (Member child : children) {
            String number = child.getNumber();
            if (child.isLeaf()) {
                detailMembers.add(number);
                continue;
            }
            if (isNotDetailExistDataMember(model, datasets, rowDimKey, detailMemberMap, viewId, number, exceptAccounts, permChecker)) {
                existDataMember.add(number);
            }
        }
        existDataMember.addAll(ShrekOlapServiceHelper.getExistDataMemberByAll(model, datasets, rowDimKey, detailMembers));
        if (SysDimensionEnum.Account.getNumber().equals(rowDimKey)) {
            existDataMember.addAll(exceptAccounts);
        }
        // Keeps the children's cached order rather than the order in which the sets were filled.
        List<String> collect = children.stream().map(BaseCache::getNumber).filter(existDataMember::contains).collect(Collectors.toList());
        if (collect.size() != 0) {
            // 权限过滤
            collect.removeIf(e->!permChecker.apply(e));
            detailMemberMap.put(memberNumber, collect);
            return true;
        }
        return false;
    }

    /**
     * Writes one row at the current row index, placing each value by its column key in
     * dataColMapping. At the limit the row is dropped, overLimit is set and one tip message is
     * added; later calls return without adding another message.
     */
    private void fillDataToSheet(SXSSFSheet sheet, Object[] entryRow, AnalyseExportParameter exportParameter, String prefix) {
        if (exportParameter.getRowIndex() >= exportParameter.getMaxExportRow()) {
            if (!exportParameter.isOverLimit()) {
                exportParameter.setOverLimit(true);
                exportParameter.addTipMessage(ResManager.loadResFormat("本次需要导出的总数据行数超出最大行数限制： %s行，请合理设置过滤条件，分批导出。", "ExecAnalyseExportTask_9"
                        , "epm-eb-formplugin", exportParameter.getMaxExportRow()));
            }
            return;
        }
        SXSSFRow row = ExcelWriter.getRow(sheet, exportParameter.getRowIndex());
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberPropCache memberPropCache = queryParameter.getMemberPropCache();
        Map<String, List<PropertyObj>> dimProperties = exportParameter.getSchemeDimension().getDimProperties();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        int metricScale = exportParameter.getMetricScale();
        UnitEnum unitEnum = exportParameter.getUnitEnum();
        MemberShowType showType = exportParameter.getShowType();
        //填充数据列
        for (int i = 0; i < colKeyList.size(); i ++) {
            String key = colKeyList.get(i);
            Integer cellIndex = dataColMapping.get(key);
            if (cellIndex == null) {
                continue;
            }
            SXSSFCell cell = row.createCell(cellIndex);
            String realKey = queryParameter.getColKeys().get(key);
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
            Long viewId = viewMap.get(realKey);
            //1.获取列编码，如果是维度列，则创建一列
            if (!AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
                //创建金额值，百分比值按文本写入
                Object cellValue = entryRow[i];
                // Values that already end in % are written as text. Other amounts are divided by
                // the display unit.
                if (cellValue != null && cellValue.toString().endsWith("%")) {
                    cell.setCellValue(cellValue.toString());
                } else {
                    fillNumberCellValue(cell, cellValue, preColType, metricScale, unitEnum, true);
                }
                continue;
            }
            // Dimension columns hold member numbers, which must not be null here.
            Member member = modelCacheHelper.getMember(realKey, viewId, entryRow[i].toString());
            if (member == null) {
                continue;
            }
            setDimColCellValue(prefix, row, rowDimKeys, showType, cellIndex, cell, realKey, member, viewId);
            // 导出扩展属性数据
            createDimPropValueCell(dataColMapping,row,dimProperties,memberPropCache,showType,realKey,member);
        }
    }
    /**
     * Writes the member's extended property values into their mapped columns. When both are shown,
     * the name goes in the mapped column and the number in the next one; for example, mapping 7
     * with NAME_NUMBER gives the name in 7 and the code in 8, and with numbers only the code goes
     * in 7. Properties without a column, or without a value for this member, are skipped.
     */
    private void createDimPropValueCell(Map<String, Integer> dataColMapping,SXSSFRow row,Map<String, List<PropertyObj>> dimProperties,MemberPropCache memberPropCache,
                                        MemberShowType showType,String dimNumber,Member dimMember) {
        if (dimProperties == null) {
            return;
        }
        List<PropertyObj> propertyObjs = dimProperties.get(dimNumber);
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(propertyObjs)) {
            return;
        }
        for (PropertyObj propertyObj : propertyObjs) {
            Integer propCellIndex = dataColMapping.get("rowdimprop_" + propertyObj.getId());
            if (propCellIndex == null) {
                continue;
            }
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(dimNumber, propertyObj.getNumber(), dimMember.getNumber());
            if (propertyValue == null) {
                continue;
            }
            if (isShowNameColumn(showType)) {
                //扩展属性，展示名字
                SXSSFCell cell = row.createCell(propCellIndex++,CellType.STRING);
                cell.setCellValue(propertyValue.getName());
            }
            if (isShowNumberColumn(showType)) {
                //扩展属性，展示编码
                SXSSFCell cell = row.createCell(propCellIndex,CellType.STRING);
                cell.setCellValue(propertyValue.getNumber());
            }
        }
    }

    /**
     * Writes the member's display text into cell. For name-and-number types it also writes the
     * number (the long number for LONG_NAME_NUMBER) into the next column, matching the two header
     * columns fillRowDimInfos created. The prefix is applied only in the first row dimension's
     * column; for example, a two-space prefix and the name Sales give "  Sales".
     */
    private void setDimColCellValue(String prefix, SXSSFRow row, List<String> rowDimKeys, MemberShowType showType,
                                    Integer cellIndex, SXSSFCell cell, String realKey, Member member, Long viewId) {
        boolean isFirstDimCol = rowDimKeys.get(0).equals(realKey);
        String cellValue = null;
        switch (showType) {
            case NAME:
            case NAME_NUMBER:{
                cellValue = member.getName();
                break;
            }
            case NUMBER:{
                cellValue = member.getNumber();
                break;
            }
            case SIMPNAME:
            case SIMPNAME_NUMBER:{
                //简称
                cellValue = "".equals(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                break;
            }
            case LONG_NAME:
            case LONG_NAME_NUMBER:{
                //长名称
                cellValue = getMemberLongValue(member, false, viewId);
                break;
            }
            case LONG_NUMBER:{
                //长编码
                cellValue = getMemberLongValue(member, true, viewId);
                break;
            }
            default:{

            }
        }
        if (cellValue != null) {
            if (isFirstDimCol) {
                cellValue = prefix + cellValue;
            }
            cell.setCellValue(cellValue);
        }

        if (isShowNameAndNumberColumn(showType)) {
            //编码列写在名称列的后一列
            cell = row.createCell(cellIndex + 1);
            cellValue = MemberShowType.LONG_NAME_NUMBER == showType ? getMemberLongValue(member, true, viewId) : member.getNumber();
            cell.setCellValue(isFirstDimCol ? prefix + cellValue : cellValue);
        }
    }

    /**
     * Splits the long number on ! and joins the name or number of each segment after the first
     * with -, so Root!A!A1 gives A-A1. Segments not found in the view are dropped.
     */
    private String getMemberLongValue(Member member, boolean isNumber, Long viewId) {
        List<String> parentNames = new ArrayList<>(16);
        String longNumber = member.getLongNumber();
        String[] parents = longNumber.split("!");
        kd.epm.eb.common.cache.impl.Dimension dimension = member.getDimension();
        for (int i = 1; i < parents.length; i++) {
            Member parentMember = dimension.getMember(viewId, parents[i]);
            if (parentMember != null) {
                parentNames.add(isNumber ? parentMember.getNumber() : parentMember.getName());
            }
        }
        return String.join("-", parentNames);
    }

    /**
     * Display types that produce a name column; NUMBER and LONG_NUMBER do not.
     */
    private boolean isShowNameColumn(MemberShowType showType) {
        return MemberShowType.NAME == showType
                || MemberShowType.NAME_NUMBER == showType
                || MemberShowType.SIMPNAME == showType
                || MemberShowType.SIMPNAME_NUMBER == showType
                || MemberShowType.LONG_NAME == showType
                || MemberShowType.LONG_NAME_NUMBER == showType;
    }

    /**
     * Display types that produce a number column.
     */
    private boolean isShowNumberColumn(MemberShowType showType) {
        return MemberShowType.NUMBER == showType
                || MemberShowType.NAME_NUMBER == showType
                || MemberShowType.SIMPNAME_NUMBER == showType
                || MemberShowType.LONG_NUMBER == showType
                || MemberShowType.LONG_NAME_NUMBER == showType;
    }

    /**
     * Display types with both columns, where the number sits one column to the right of the name.
     */
    private boolean isShowNameAndNumberColumn(MemberShowType showType) {
        return MemberShowType.NAME_NUMBER == showType
                || MemberShowType.SIMPNAME_NUMBER == showType
                || MemberShowType.LONG_NAME_NUMBER == showType;
    }

    /**
     * 顶部大标题背景设置
     */
    private CellStyle getTopCellStyle() {
        // Creates a new style on each call, giving the title cell a solid fill of RGB 0, 176, 240.
        CellStyle cellStyle = workBook.createCellStyle();
        XSSFColor xssfColor = new XSSFColor(new Color(0,176,240),new DefaultIndexedColorMap());
        ( (XSSFCellStyle) cellStyle).setFillForegroundColor(xssfColor);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * 维度标题样式
     */
    private CellStyle getDimTitleStyle() {
        // Font height is in twentieths of a point, so 280 gives 14-point text; dimension titles
        // are left-aligned.
        CellStyle cellStyle = workBook.createCellStyle();
        Font font = workBook.createFont();
        font.setFontHeight((short) 280);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * 分组标题样式
     */
    private CellStyle getGroupSettingStyle() {
        // Uses the same 14-point font as the dimension titles but centred, for group titles that
        // span merged cells.
        CellStyle cellStyle = workBook.createCellStyle();
        Font font = workBook.createFont();
        font.setFontHeight((short) 280);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }
}
