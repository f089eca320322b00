/*
 * Prepares a report sheet for export as a fillable Excel template and builds the extra sheets it
 * refers to. handleExportTemplateWorkbook is the entry point. It first adds list validations for
 * enum metric cells. It then writes the header block: for dynamic reports it shifts the whole
 * sheet down and one column right and fills a template info row, and page dimension rows are
 * written in either case. For fixed templates it marks float areas in column 0 and fills the float
 * member range and instruction sheets, and it ends by grouping and collapsing the header rows and
 * column 0. Validation sources, the float member range sheet and the instruction sheet live in a
 * separate, lazily created workbook, and that workbook, the per-template sheet indexes and the two
 * column cursors are instance state that grows across calls, so one instance lays several
 * templates side by side.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel模板导出或填报帮助类
 *
 */
public class ExportTemplateHelper {

    private final static Log log = LogFactory.getLog(ExportTemplateHelper.class);


    /**
     * The container is handed to POIHelper.shiftRows when moveDownRow shifts rows; the no-argument
     * constructor below leaves it null.
     */
    public ExportTemplateHelper(POISpreadContainer poiSpreadContainer) {
        this.poiSpreadContainer = poiSpreadContainer;
    }

    public ExportTemplateHelper() {
    }

    /**
     * Set by the first constructor or by setPoiSpreadContainer, and read only by moveDownRow when
     * rows are shifted.
     */
    private POISpreadContainer poiSpreadContainer = null;

    public void setPoiSpreadContainer(POISpreadContainer poiSpreadContainer) {
        this.poiSpreadContainer = poiSpreadContainer;
    }


    /**
     * Holds every auxiliary sheet this helper builds: the hidden validation source sheets, the
     * float member range sheet and the instruction sheet. It is created on first use by
     * getOtherSheetWorkBook, so code here reads it through that getter rather than the field.
     */
    private Workbook otherSheetWorkBook = null;

    /**
     * Column in row 0 of the float member range sheet where the next template's name block starts;
     * setFloatAreaDataValidItems moves it past the columns each template used.
     */
    private Integer beginDataValidCol = 0;

    /**
     * Next free column in the float member range sheet. Dimension columns take two each and enum
     * metric columns one each; it is never reset, so later templates write to the right of earlier
     * ones.
     */
    private int dataValidColIndex = 0;

    /**
     * Creates an XSSF workbook on the first call and hands back the same instance afterwards,
     * until setOtherSheetWorkBook replaces it.
     */
    public Workbook getOtherSheetWorkBook() {
        if (otherSheetWorkBook == null) {
            otherSheetWorkBook = new XSSFWorkbook();
        }
        return otherSheetWorkBook;
    }

    /**
     * Maps a template number to the suffix of its hidden validation source sheet; suffixes are
     * handed out in first-seen order starting at 0.
     */
    private final Map<String ,Integer> dataValidSheetIndexMap =new HashMap<>(16);

    /**
     * Replacing the workbook does not reset the column cursors or dataValidSheetIndexMap; they
     * keep the positions chosen while the previous workbook was filled.
     */
    public void setOtherSheetWorkBook(Workbook otherSheetWorkBook) {
        this.otherSheetWorkBook = otherSheetWorkBook;
    }

    /**
     * Returns null when the auxiliary workbook has no sheet of that name, which callers use as the
     * test for "not created yet".
     */
    private Sheet getOtherWorkBookSheet(String sheetName) {
        Workbook otherSheetWorkBook = getOtherSheetWorkBook();
        return otherSheetWorkBook.getSheet(sheetName);
    }

    /**
     * Name of the sheet listing selectable float members per template; whether it exists also
     * decides whether setFloatImportDescSheet creates the instruction sheet.
     */
    public static final String dataValidSourceSheetName = getDataValidSourceSheetName();

    /**
     * Excel rejects sheet names longer than 31 characters, so the localized text is cut to that
     * length; the two other sheet names below follow the same rule.
     */
    private static String getDataValidSourceSheetName() {
        String sheetName = new MultiLangEnumBridge("浮动成员范围", "ExportTemplateHelper_002",
                "epm-eb-formplugin").loadKDString();
        if (sheetName.length() > 31) {
            sheetName = sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * Name of the sheet that holds floatTemplateImportDesc, created at most once per auxiliary
     * workbook.
     */
    public static final String floatTemplateImportDescSheetName = getFloatTemplateImportDescSheetName();

    private static String getFloatTemplateImportDescSheetName() {
        String sheetName = new MultiLangEnumBridge("浮动模板导入注意事项", "ExportTemplateHelper_003",
                "epm-eb-formplugin").loadKDString();
        if (sheetName.length() > 31) {
            sheetName = sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * Base name of the hidden validation source sheets; addHiddenDataValidDataSourceSheet appends
     * an underscore and the per-template suffix.
     */
    public static final String hiddenDataValidDataSourceSheetName = getHiddenDataValidDataSourceSheetName();

    private static String getHiddenDataValidDataSourceSheetName() {
        String sheetName = new MultiLangEnumBridge("数据有效性数据源", "ExportTemplateHelper_005",
                "epm-eb-formplugin").loadKDString();
        if (sheetName.length() > 31) {
            sheetName = sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * Multi-line instruction text written into A1 of the instruction sheet; the line breaks show
     * because that cell gets wrap text.
     */
    public static final String floatTemplateImportDesc = getFloatTemplateImportDesc();

    private static String getFloatTemplateImportDesc() {
        return new MultiLangEnumBridge(
                "1、插入行时，请不要在浮动区域的第一行之上去插行\n" +
                        "2、插入行时，请在浮动区域的中间位置插行\n" +
                        "3、粘贴维度成员时，请先插入足够的行，然后再粘贴\n" +
                        "4、浮动区域插行时，整行插入，不允许区域插行\n" +
                        "5、浮动区域行与行之间不要存在空行\n" +
                        "6、当预算模板存在左右两个以上数据区域时，不允许导入\n" +
                        "7、不允许插列导入",
                "ExportTemplateHelper_004",
                "epm-eb-formplugin"
        ).loadKDString();
    }

    public static final String TEMPLATE_MOVE_ROW_COUNT = "TEMPLATE_MOVE_ROW_COUNT";

    public static final String TEMPLATE_MOVE_COL_COUNT = "TEMPLATE_MOVE_COL_COUNT";

    /**
     * 偏移列数，导出模板中隐藏模板名称、编码、描述
     */
    public static final int templateColOffset = 1;

    /**
     * 页签起始行起始行
     */
    public static final int templatePageStartRow = 1;

    /**
     * 计算 向下移动的行数
     * 默认移动1行 + 页面维度个数（BG018开启时不计组织、版本、数据类型维度）
     *
     * @param templateModel templateModel
     * @return int
     */
    public int getTemplateRowOffset(ITemplateModel templateModel) {
        // Row 0 holds the template info written by setTemplateInfo, so the count starts at one,
        // and each page dimension then adds a row. Example: four page dimensions including Entity
        // and Version with BG018 on give 1 + 4 - 2 = 3 rows.
        int moveCount = 0;
        moveCount++;

        // bg018参数控制 是否导出页面维度
        boolean nopagemumber = ParamQueryServiceHelper.getBoolean(templateModel.getTemplateBaseInfo().getModelID(), ParamEnum.BG018);
        // One header row is planned per page dimension entry, minus those BG018 excludes below.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        int notNeedExportPageNumberCount = 0;
        // The loop only counts exclusions; with BG018 off notNeedExportPageNumberCount stays at
        // zero.
        for (IPageDimensionEntry entry : pagemembentry) {
            if (nopagemumber) {
                String number = entry.getDimension().getNumber();
                if (StringUtils.equalsAny(number, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())) {
                    notNeedExportPageNumberCount++;
                }
            }
        }
        // An empty page dimension list leaves the offset at one, just the template info row.
        if (CollectionUtils.isNotEmpty(pagemembentry)) {
            moveCount += pagemembentry.size();
        }
        // setExcelHeadCells skips the same three dimensions under BG018, so the rows it writes fit
        // inside this offset.
        return moveCount - notNeedExportPageNumberCount;
    }

    /**
     * 设置Excel 页面头部单元格内容
     *
     * @param abstractReportPlugin abstractReportPlugin
     * @param sheetAt              sheetAt
     * @param templateModel        templateModel
     * @param entityViewId         默认组织视图id
     * @param defaultDimMemberMap  默认维度-成员map
     * @param modelCacheHelper     modelCacheHelper
     * @param moveCount            模板包行，模板列偏移量
     */
    private int setExcelHeadCells(AbstractReportPlugin abstractReportPlugin,
                                  Sheet sheetAt,
                                  ITemplateModel templateModel,
                                  Long entityViewId,
                                  Map<String, String> defaultDimMemberMap,
                                  IModelCacheHelper modelCacheHelper,
                                  int moveCount, boolean isIncludeFilter) {

        // Only dynamic reports get the sheet shifted and the template info row written here; for
        // other plugins the moveCount argument is kept and returned.
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            moveCount = setTemplateInfo(sheetAt, templateModel, isIncludeFilter);
        }

        // Styles are created on the sheet's own workbook on every call; the dimension-name style
        // is bold on light yellow with thin borders.
        CellStyle pageDimCellStyle = createPageDimCellStyle(sheetAt);

        // 设置字体为灰色
        CellStyle pageDimMemberCellStyle = createPageDimMemberCellStyle(sheetAt);

        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // Without page dimensions nothing more is written, but any shift and template info row
        // done above stay in place.
        if (CollectionUtils.isEmpty(pagemembentry)) {
            return moveCount;
        }

        // BG018 is read again from the model parameters so the rows skipped here match those
        // subtracted in getTemplateRowOffset.
        boolean nopagemumber = ParamQueryServiceHelper.getBoolean(templateModel.getTemplateBaseInfo().getModelID(), ParamEnum.BG018);

        //1,维度视图
        Map<String, Long> dimensionView = templateModel.getDimemsionViews();
        // 维度视图塞入组织视图
        dimensionView.put(SysDimensionEnum.Entity.getNumber(), entityViewId);

        // 获取模板页面维度对应的维度默认成员编码
        int index = templatePageStartRow;
        // The map returned by sortPageDimMap decides the row order of the page dimensions; rows
        // start at templatePageStartRow, just below the template info row.
        Map<String, String> map = ReportExportHelper.getInstance().sortPageDimMap(defaultDimMemberMap, pagemembentry);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String dimensionNumber = entry.getKey();
            // With BG018 on, Entity, Version and DataType are left out without advancing index, so
            // the remaining rows stay contiguous.
            if (nopagemumber && StringUtils.equalsAny(dimensionNumber, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())) {
                continue;
            }
            String defaultMemberNum = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            String dimName = dimension.getName();
            // The default member is resolved in the view recorded for its dimension; for Entity
            // that is the view from the request, put into the map just above.
            Member member = modelCacheHelper.getMember(dimensionNumber,
                    dimensionView.get(dimensionNumber),
                    defaultMemberNum);
            // A default member missing from the cache skips its dimension without using up a row.
            if (member == null) {
                continue;
            }

            // 获取 或者 创建一个行以及每行中的单元格
            Row pageDimRow = getOrCreateRow(sheetAt, index++);
            Cell dimNameCell = getOrCreateCell(pageDimRow, templateColOffset);
            Cell dimMemberNumberCell = getOrCreateCell(pageDimRow, templateColOffset + 1);
            Cell dimMemberNameCell = getOrCreateCell(pageDimRow, templateColOffset + 2);

            dimNameCell.setCellValue(dimName);
            dimNameCell.setCellStyle(pageDimCellStyle);

            dimMemberNumberCell.setCellValue(member.getNumber());
            dimMemberNameCell.setCellValue(member.getName());

            dimMemberNumberCell.setCellStyle(pageDimMemberCellStyle);
            dimMemberNameCell.setCellStyle(pageDimMemberCellStyle);

        }

        return moveCount;

    }


    /**
     * Makes room for the header block and fills row 0. The sheet's rows are pushed down by
     * getTemplateRowOffset and every filled column is moved one place right. Cells A1 to F1 then
     * get a BG018-dependent marker, the template number, name, data unit code, data unit name and
     * the filter flag. Returns the row offset so the caller can pass it on.
     */
    public int setTemplateInfo(Sheet sheetAt, ITemplateModel templateModel, boolean isIncludeFilter) {
        int moveCount = getTemplateRowOffset(templateModel);
        // 移动所有单元格
        moveDownRow(sheetAt, 0, sheetAt.getLastRowNum(), moveCount);

        //插入一列
        moveRightCol(sheetAt, 0, POIHelper.getLastFilledColumn(sheetAt), 1);

        // After the shift row 0 is free; getOrCreateRow also sets its height.
        Row row = getOrCreateRow(sheetAt, 0);
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true); // 设置字体加粗
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex()); // 浅蓝色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND); // 填充背景色
        cellStyle.setFont(font);
        // The border setters are wrapped so a failure is only logged and the style is kept without
        // borders.
        try {
            cellStyle.setBorderTop(BorderStyle.THIN); // 细边框
            cellStyle.setBorderBottom(BorderStyle.THIN); // 细边框
            cellStyle.setBorderLeft(BorderStyle.THIN); // 细边框
            cellStyle.setBorderRight(BorderStyle.THIN); // 细边框
        } catch (Exception e) {
            log.error(e);
        }


        // The marker text differs with BG018, mirroring whether Entity, Version and DataType were
        // left out of the header rows.
        Cell kingDeeCell = getOrCreateCell(row, 0);
        boolean nopagemumber = ParamQueryServiceHelper.getBoolean(templateModel.getTemplateBaseInfo().getModelID(), ParamEnum.BG018);
        if (nopagemumber) {
            kingDeeCell.setCellValue("Kingdee_1");
        } else {
            kingDeeCell.setCellValue("Kingdee");
        }
        kingDeeCell.setCellStyle(cellStyle);
        CellStyle pageDimMemberCellStyle = createPageDimMemberCellStyle(sheetAt);


        Cell templateNumberCell = getOrCreateCell(row, 1);
        templateNumberCell.setCellValue(templateModel.getTemplateBaseInfo().getNumber());
        templateNumberCell.setCellStyle(pageDimMemberCellStyle);


        Cell templateNameCell = getOrCreateCell(row, 2);
        templateNameCell.setCellValue(templateModel.getTemplateBaseInfo().getName());
        templateNameCell.setCellStyle(pageDimMemberCellStyle);

        // Column D keeps the raw data unit code and column E its display name.
        Cell dataunitCell = getOrCreateCell(row, 3);
        dataunitCell.setCellValue(templateModel.getTemplateBaseInfo().getDataunit());
        dataunitCell.setCellStyle(pageDimMemberCellStyle);

        Cell dataunitNameCell = getOrCreateCell(row, 4);
        // Integer.parseInt throws NumberFormatException when the data unit code is not an integer
        // string, which ends the export with that exception.
        dataunitNameCell.setCellValue(ReportHelper.getDataUnitName(Integer.parseInt(templateModel.getTemplateBaseInfo().getDataunit())));
        dataunitNameCell.setCellStyle(pageDimMemberCellStyle);

        // 导出模板添加导出时是否导出过滤标志
        Cell filterFlagCell = getOrCreateCell(row, 5);
        // Written as the text true or false, not as a boolean cell value.
        filterFlagCell.setCellValue(isIncludeFilter?"true":"false");
        filterFlagCell.setCellStyle(pageDimMemberCellStyle);
        return moveCount;
    }

    /**
     * 处理导出报表excel数据
     *
     * @param sheetAt                         sheet
     * @param templateModel                   模板
     * @param noRefreshDataSpreadManager      模板管理类（模板中没有数据，用于获取数据是否有浮动，全选和隐藏行等信息）
     * @param abstractReportPlugin            插件工具类（二开后）
     * @param noRefreshDataAbstractReportPlugin 插件工具类（没有数据，根据IPage）
     * @param modelCacheHelper                模型模型信息
     * @param request                         导出请求
     * @param moveCount                       偏移行列数
     */
    public void handleExportTemplateWorkbook(Sheet sheetAt,
                                             ITemplateModel templateModel,
                                             IEbSpreadManager noRefreshDataSpreadManager,
                                             AbstractReportPlugin abstractReportPlugin,
                                             AbstractReportPlugin noRefreshDataAbstractReportPlugin,
                                             IModelCacheHelper modelCacheHelper,
                                             ReportExportDataRequest request,
                                             int moveCount, boolean isIncludeFilter) {

        // Enum validations are added before the header is written. When setTemplateInfo then
        // shifts the sheet, moveDownRow and moveRightCol re-create the existing validations at
        // their shifted ranges, so these rules move with their cells.
        Map<String, String[]> enumMetricDataValid = setEnumMetricDataValid(abstractReportPlugin, sheetAt, moveCount);

        // 默认维度与成员
        Map<String, String> defaultDimMemberMap = new HashMap<>(request.getDefaultDimMemberMap());

        // 处理模板页面维度
        int rowOffset = setExcelHeadCells(abstractReportPlugin,
                sheetAt, templateModel, request.getEntityViewId(), defaultDimMemberMap, modelCacheHelper, moveCount, isIncludeFilter);
        //处理浮动须知区域信息
        if (templateModel instanceof FixTemplateModel) {
            // Float markers go into column 0, offset by rowOffset. Both spread managers are
            // passed: the refreshed one tells which rows the areas occupy, and the one without
            // data supplies template positions.
            setFloatTemplateAreaFlag(abstractReportPlugin, noRefreshDataSpreadManager, sheetAt, rowOffset);

            // The plugin without refreshed data is used when the caller supplies one; the enum
            // items gathered above also go into the float member range sheet.
            setFloatAreaDataValidItems(noRefreshDataAbstractReportPlugin == null ? abstractReportPlugin : noRefreshDataAbstractReportPlugin, enumMetricDataValid);

            // Runs after setFloatAreaDataValidItems because it only creates the instruction sheet
            // once the float member range sheet exists.
            setFloatImportDescSheet();
        }
        // 行分组并收起
        sheetAt.groupRow(0, rowOffset - 1);
        // Collapses the row group just made over rows 0 to rowOffset - 1, the template info and
        // page dimension rows, so they open hidden.
        sheetAt.setRowGroupCollapsed(0,true);
        // Column 0 holds the marker and the float area flags; it is grouped here and collapsed
        // below.
        sheetAt.groupColumn(0,0);

        // 收起第一组
        sheetAt.setColumnGroupCollapsed(0, true);
    }

    /**
     * Finds which enum metrics of the model want a list validation, then runs addValidationData
     * for row-driven and then column-driven enum cells. Both passes share dataSourceColIndex and
     * dataSourceColIndexMap, so an identical item list met in either pass reuses one source
     * column. Returns metric name to item texts, which setFloatAreaDataValidItems writes into the
     * range sheet.
     */
    private Map<String, String[]> setEnumMetricDataValid(AbstractReportPlugin abstractReportPlugin, Sheet sheet, int moveCount) {
        Map<String, String[]> metricValueMap = new HashMap<>(16);
        AtomicInteger dataSourceColIndex = new AtomicInteger(0);
        Map<Integer, Integer> dataSourceColIndexMap = new HashMap<>(16);
        //获取 模型下所有枚举指标成员， 是否是F7单选
        QFilter qFilter = new QFilter("model", "=", abstractReportPlugin.getModelId());
        // Only enum-typed metric members of this model are loaded; showbyf7 and selmulti decide
        // below whether a validation is wanted.
        qFilter.and("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
        DynamicObjectCollection query = QueryServiceHelper.query("epm_metricmembertree", "number,showbyf7,selmulti", new QFilter[]{qFilter});

        // Only metrics shown by F7 with multi-select map to false; metrics absent from this map
        // get a validation by default in setDataValidSheet.
        Map<String, Boolean> metricNeedSetValida = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                // 非F7显示或非多选时，需要添加数据有效性规则
                metricNeedSetValida.put(dynamicObject.getString("number"), !dynamicObject.getBoolean("showbyf7") || !dynamicObject.getBoolean("selmulti"));
            }
        }

        log.info("metricNeedSetValida:{}", metricNeedSetValida);

        // Rows first, then columns; the shared AtomicInteger keeps handing out new source columns
        // across both passes.
        addValidationData(abstractReportPlugin, sheet, true, metricValueMap, dataSourceColIndex, dataSourceColIndexMap, moveCount, metricNeedSetValida);
        addValidationData(abstractReportPlugin, sheet, false, metricValueMap, dataSourceColIndex, dataSourceColIndexMap, moveCount, metricNeedSetValida);

        return metricValueMap;
    }

    /**
     * 处理行或者列数据验证
     *
     * @param abstractReportPlugin abstractReportPlugin
     * @param sheet                sheet
     * @param isRow                isRow
     * @param metricValueMap       指标-值map，用于模板创建指标Sheet
     * @param dataSourceColIndex   数据源列索引，用于模板创建指标Sheet
     * @param dataSourceColIndexMap 数据源列索引map，用于处理相同值的数据源，数据源唯一
     * @param moveCount            moveCount
     */
    private void addValidationData(AbstractReportPlugin abstractReportPlugin,
                                   Sheet sheet,
                                   boolean isRow,
                                   Map<String, String[]> metricValueMap,
                                   AtomicInteger dataSourceColIndex,
                                   Map<Integer, Integer> dataSourceColIndexMap,
                                   int moveCount,
                                   Map<String, Boolean> metricNeedSetValida) {
        // Stays true for fixed reports; setDataValidSheet uses it to move the lookup position back
        // by one column and moveCount rows.
        boolean isFixReport = true;
        POISpreadContainer spreadContainer = null;

        POIFixReportProcess poiFixReportProcess = null;
        POIDynamicReportProcess poiDynamicReportProcess = null;
        //1、插件类型是固定报表还是动态报表
        if (abstractReportPlugin instanceof POIFixReportProcess) {
            poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
            spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
        } else if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            isFixReport = false;
            poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            spreadContainer = (POISpreadContainer) poiDynamicReportProcess.getspreadContainer();
        }

        // A plugin of neither report type gives no container, so no validation is added.
        if (spreadContainer == null) {
            return;
        }

        Map<Integer, Set<Integer>> enumMap;
        Map<Integer, Set<Integer>> enumF7Map;
        // The container recorded these position maps while rendering; the drop-down set and the F7
        // set are then handled the same way.
        if (isRow) {
            enumMap = spreadContainer.getEnumRowMap(); // 先下拉展示的成员行
            enumF7Map = spreadContainer.getEnumF7RowMap(); // F7成员行
        } else {
            enumMap = spreadContainer.getEnumColMap();
            enumF7Map = spreadContainer.getEnumF7ColMap();
        }

        if (MapUtils.isEmpty(enumMap) && MapUtils.isEmpty(enumF7Map)) {
            return; // 没有枚举下拉框或枚举F7的数据源
        }

        // The drop-down map and the F7 map are processed one after the other with the same shared
        // counters and the same metric filter.
        if (MapUtils.isNotEmpty(enumMap)) {
            // 下拉框数据源设置
            setDataValidSheet(abstractReportPlugin, sheet, isRow, metricValueMap, dataSourceColIndex, dataSourceColIndexMap, moveCount, isFixReport, spreadContainer, poiFixReportProcess, poiDynamicReportProcess, enumMap,metricNeedSetValida);

        }

        if (MapUtils.isNotEmpty(enumF7Map)) {
            // 下拉框数据源设置
            setDataValidSheet(abstractReportPlugin, sheet, isRow, metricValueMap, dataSourceColIndex, dataSourceColIndexMap, moveCount, isFixReport, spreadContainer, poiFixReportProcess, poiDynamicReportProcess, enumF7Map,metricNeedSetValida);

        }
    }

    /**
     * 设置数据源Sheet
     *
     * @param abstractReportPlugin  abstractReportPlugin
     * @param sheet                 sheet
     * @param isRow                 isRow
     * @param metricValueMap        度量值映射
     * @param dataSourceColIndex    数据源列索引
     * @param dataSourceColIndexMap 数据源列Map
     * @param moveCount             向下移动的行数
     * @param isFixReport           是否是固定报表
     * @param spreadContainer       spreadContainer
     * @param poiFixReportProcess   poiFixReportProcess
     * @param poiDynamicReportProcess  poiDynamicReportProcess
     * @param metricNeedSetValida 指标编码-是否需要设置数据有效性
     * @param integerSetMap 行/ 列表
     */
    private void setDataValidSheet(AbstractReportPlugin abstractReportPlugin,
                                   Sheet sheet,
                                   boolean isRow,
                                   Map<String, String[]> metricValueMap,
                                   AtomicInteger dataSourceColIndex,
                                   Map<Integer, Integer> dataSourceColIndexMap,
                                   int moveCount,
                                   boolean isFixReport,
                                   POISpreadContainer spreadContainer,
                                   POIFixReportProcess poiFixReportProcess,
                                   POIDynamicReportProcess poiDynamicReportProcess,
                                   Map<Integer, Set<Integer>> integerSetMap,
                                   Map<String, Boolean> metricNeedSetValida) {
        // For each merged region the plugin's F7 lookup is replayed at the region's first cell to
        // learn its metric and enum items. The items go into the template's hidden source sheet,
        // and a list validation pointing at them is attached to the whole region. Identical item
        // lists share one source column.
        String templateNumber = abstractReportPlugin.getTemplateModel().getTemplateBaseInfo().getNumber();
        // mergeContinuousRegions turns the position map into rectangles, read below as firstRow,
        // lastRow, firstCol, lastCol.
        List<int[]> regionList = kd.epm.eb.common.utils.CollectionUtils.mergeContinuousRegions(integerSetMap, isRow, false);
        log.info("mergeContinuousRegions row:{} regionSize:{}", isRow, regionList.size());
        // Fetched from the plugin on the first region and kept for the rest; the metric filter
        // below is applied only once it is set.
        Long modelId = 0L;
        for (int[] region : regionList) {
            log.info("mergeContinuousRegions row:{} region:{}", isRow, Arrays.toString(region));
            // 使用合并后的区域
            int firstRow = region[0];
            int lastRow = region[1];
            int firstCol = region[2];
            int lastCol = region[3];
            // Only one lookup is made per region, at its top-left cell, so the whole region uses
            // the items of that cell.
            LookUpDataArgs lookUpDataArgs = new LookUpDataArgs();
            // Example for a fixed report: a region starting at row 8, column 3 with moveCount 4 is
            // looked up at row 4, column 2; dynamic reports pass the position unchanged.
            if (isFixReport) {
                lookUpDataArgs.setC(firstCol - 1);
                lookUpDataArgs.setR(firstRow - moveCount);
            } else {
                lookUpDataArgs.setC(firstCol);
                lookUpDataArgs.setR(firstRow);
            }
            lookUpDataArgs.setValue("");

            Member currentMetricMember;
            //2、调用插件按钮事件，获取指标维度成员信息
            if (poiFixReportProcess != null) {
                // spreadF7LookUpData leaves its result in plugin and container state, read
                // straight after: the current cell's metric member and the container's current
                // enum items.
                poiFixReportProcess.spreadF7LookUpData(lookUpDataArgs);
                currentMetricMember = poiFixReportProcess.getCurrentCellMetricMember();

                if (IDUtils.isNull(modelId)) {
                    modelId = poiFixReportProcess.getModelId();
                }
            } else {
                poiDynamicReportProcess.spreadF7LookUpData(lookUpDataArgs);
                currentMetricMember = poiDynamicReportProcess.getCurrentCellMetricMember();

                if (IDUtils.isNull(modelId)) {
                    modelId = poiDynamicReportProcess.getModelId();
                }
            }


            // A region whose lookup yields no items gets neither a source sheet nor a validation.
            List<Object> currentCellEnumItems = spreadContainer.getCurrentCellEnumItems();
            //3、创建隐藏的数据源Sheet
            if (CollectionUtils.isNotEmpty(currentCellEnumItems)) {
                // 是否需要设置数据有效性
                boolean needSetDataValid = true;
                // A metric mapped to false, an F7 multi-select enum, turns the validation off for
                // this region; unknown metrics, a null member or an unset model id keep the
                // default true.
                if(IDUtils.isNotNull(modelId) && currentMetricMember != null && metricNeedSetValida.containsKey(currentMetricMember.getNumber())){
                    needSetDataValid = metricNeedSetValida.get(currentMetricMember.getNumber()).booleanValue();
                }

                // 4、创建隐藏成员枚举数据源Sheet
                Sheet dataSourceSheet = addHiddenDataValidDataSourceSheet(templateNumber);
                // Only the current region is skipped when an F7 multi-select metric is found. The
                // hidden source sheet has already been created at this point.
                if (!needSetDataValid) {
                    // 不需要设置数据有效性（F7多选的枚举），跳过当前区域
                    continue;
                }

                List<String> textList = new ArrayList<>(16);
                for (Object currentCellEnumItem : currentCellEnumItems) {
                    // Index 2 of each item list is the text that goes into the source column and
                    // so into the drop-down.
                    List<String> items = (List<String>) currentCellEnumItem; // 获取每个items的数据
                    textList.add(items.get(2));
                }

                // Source columns are keyed by the hash of the list, so regions with equal items in
                // the same order share a column. Example: regions offering Yes/No, Yes/No and
                // High/Low get columns 0, 0 and 1.
                if (!dataSourceColIndexMap.containsKey(textList.hashCode())) {
                    dataSourceColIndexMap.put(textList.hashCode(), dataSourceColIndex.getAndIncrement());
                }

                // 5、设置数据源列信息
                Integer colIndex = dataSourceColIndexMap.get(textList.hashCode());

                String[] strings = textList.toArray(new String[0]);
                //该枚举成员枚举项
                if (currentMetricMember != null) {
                    // Keyed by metric name, so a later region of the same metric replaces the
                    // items stored by an earlier one.
                    metricValueMap.put(currentMetricMember.getName(), strings);
                }
                if (needSetDataValid) {

                    // 添加数据验证源
                    addDataSourceList(dataSourceSheet, colIndex, textList);

                    // 6、添加数据验证数据对应的单元格区域及引用范围
                    String startCellPos = ExcelUtils.int2pos(colIndex);

                    // 公式 数据源Sheet名!$B$1:$B$10
                    String strFormula = dataSourceSheet.getSheetName() + "!$" + startCellPos + "$1:$" + startCellPos + "$" + textList.size();

                    // The list is referenced through a formula into the source sheet instead of
                    // inline values, and it covers exactly textList.size() rows from row 1.
                    DataValidationConstraint explicitListConstraint =
                            new XSSFDataValidationConstraint(DataValidationConstraint.ValidationType.LIST, strFormula);
                    // 设置数据应用于哪些单元格
                    // 行起始索引、行终止索引、列起始索引、列终止索引（从0开始）
                    CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
                    // 将主数据有效性规则绑定到指定区域
                    DataValidation dataValidation = sheet.getDataValidationHelper().createValidation(
                            explicitListConstraint,
                            cellRangeAddressList);
                    // 添加数据验证规则
                    sheet.addValidationData(dataValidation);
                }
            }
        }
    }

    /**
     * 添加数据验证数据源
     *
     * @param dataSourceSheet dataSourceSheet
     * @param colIndex        数据源所在列
     * @param items           items
     */
    private void addDataSourceList(Sheet dataSourceSheet,
                                   int colIndex,
                                   List<String> items) {
        // Writes the items top-down in column colIndex from row 0, reusing existing rows and
        // cells; rows below the list are left as they are.
        int rowIndex = 0;
        for (String item : items) {
            Row row = dataSourceSheet.getRow(rowIndex);
            if (row == null) {
                row = dataSourceSheet.createRow(rowIndex);
            }
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                cell = row.createCell(colIndex);
            }
            cell.setCellValue(item);
            rowIndex++;
        }

    }

    /**
     * 浮动模板导入操作注意事项
     */
    private void setFloatImportDescSheet() {
        // Only float templates get the instruction sheet, because the float member range sheet is
        // created solely by setFloatAreaDataValidItems when the template has float areas.
        if (getOtherWorkBookSheet(dataValidSourceSheetName) != null) {
            Sheet sheet = getOtherWorkBookSheet(floatTemplateImportDescSheetName);
            // Created once per auxiliary workbook; later templates find it and skip.
            if (sheet == null) {
                Workbook workbook = getOtherSheetWorkBook();
                sheet = workbook.createSheet(floatTemplateImportDescSheetName);
                Row row = sheet.createRow(0);
                Cell cell = row.createCell(0);
                cell.setCellValue(floatTemplateImportDesc);
                // Width is counted in 1/256 of a character, so 1000 is about four characters; the
                // merged A1:K4 block below gives the text its room.
                sheet.setColumnWidth(0, 1000);

                // Height is counted in twentieths of a point, so 1500 is 75 points.
                row.setHeight((short) 1500);
                CellRangeAddress cellAddresses = new CellRangeAddress(0, 3, 0, 10); // 合并说明区域
                sheet.addMergedRegion(cellAddresses);

                // 获取单元格样式
                CellStyle cellStyle1 = cell.getCellStyle();
                // A new style is cloned from the cell's current one rather than edited in place,
                // so cells sharing that style keep their look; both branches end with red,
                // wrapped, top-left text.
                if (cellStyle1 != null) {
                    CellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.cloneStyleFrom(cellStyle1);
                    Font font = workbook.createFont();
                    font.setColor(IndexedColors.RED.getIndex()); // 设置字体颜色为红色
                    cellStyle.setWrapText(true);
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
                    cell.setCellStyle(cellStyle);
                } else {
                    CellStyle cellStyle = workbook.createCellStyle();
                    Font font = workbook.createFont();

                    font.setColor(IndexedColors.RED.getIndex()); // 设置字体颜色为红色
                    cellStyle.setWrapText(true);
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
                    cell.setCellStyle(cellStyle);
                }

            }
        }
    }


    /**
     * For a fixed report with float areas, builds one block per template in the float member range
     * sheet. Row 0 holds the template name merged over the block, row 1 the column headers, and
     * the values start at row 2. Each float dimension gets a name column and a number@name column
     * with the members the user may write and pick in that float cell; enum metrics then get one
     * column of item names each.
     */
    private void setFloatAreaDataValidItems(AbstractReportPlugin abstractReportPlugin, Map<String, String[]> enumMetricDataValid) {

        // Dynamic reports return here, and fixed reports without float areas return just below;
        // neither writes to the range sheet.
        if (!(abstractReportPlugin instanceof POIFixReportProcess)) {
            return;
        }
        // May be null until the first float template creates it.
        Sheet dataValidSourceSheet = getOtherWorkBookSheet(dataValidSourceSheetName);
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();

        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
        boolean hasFloat = spreadManager.isHasFloat();
        if (!hasFloat) {
            return;
        }
        Workbook workbook = getOtherSheetWorkBook();
        Row templateNameRow;
        Row dimNameRow;
        // The sheet and its two header rows are created for the first template; later templates
        // reuse them and write further right.
        if (dataValidSourceSheet == null) {
            dataValidSourceSheet = workbook.createSheet(dataValidSourceSheetName);
            templateNameRow = dataValidSourceSheet.createRow(0);
            dimNameRow = dataValidSourceSheet.createRow(1);
        } else {
            templateNameRow = dataValidSourceSheet.getRow(0);
            dimNameRow = dataValidSourceSheet.getRow(1);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        List<MultiAreaManager> multiAreaManagerList = spreadManager.getMultiAreaManager();
        CellStyle cellStyleCommon = workbook.createCellStyle();
        Font font1 = workbook.createFont();
        font1.setBold(true);
        cellStyleCommon.setFont(font1);
        cellStyleCommon.setAlignment(HorizontalAlignment.CENTER);
        // Counts the columns this template adds; the total sizes the merged name cell and moves
        // beginDataValidCol at the end.
        int dimColSize = 0;
        // Becomes non-null only once the Metric dimension comes up among the float dimensions; it
        // then collects enum-typed metric numbers whose items are looked up afterwards.
        List<String> enumFloatMemberNumbers = null;
        // Linked so dimensions keep the order in which float cells were met; members from several
        // cells or areas of one dimension are appended to one list.
        Map<String, List<Member>> dimMemberMap = new LinkedHashMap<>(16);
        for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            String areaIndex = multiAreaManager.getAreaIndex();
            // Cell positions from getFloatAreaCellsList are relative to the area's data sheet;
            // data_row_start and col_start turn them into the spread position used for the click
            // below.
            int data_row_start = valueAreaStart.getData_row_start();
            int col_start = valueAreaStart.getCol_start();

            Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
            // Groups keyed by bounding box; only their cell lists are used here.
            Map<String, List<ECell>> floatAreaScopeMap = getFloatAreaScopeMap(floatAreaCellsList);

            for (Map.Entry<String, List<ECell>> floatAreaEntry : floatAreaScopeMap.entrySet()) {
                List<ECell> cells = floatAreaEntry.getValue();
                for (ECell eCell : cells) {
                    Object scope = eCell.getUserObject("scope");
                    // The first cell without a dimension scope ends the walk through this group;
                    // its later cells are not examined.
                    if (!(scope instanceof DefaultRowColDimensionEntry)) {
                        break;
                    }
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    String dimensionNumber = dimension.getNumber();
                    // 视图
                    Long viewId = DimensionViewServiceHelper.getViewId(
                            spreadManager.getDimemsionViews(),
                            dimensionNumber,
                            areaIndex
                    );

                    // Dimensions unknown to the model cache are skipped.
                    Dimension floatDimension = modelCacheHelper.getDimension(dimension.getNumber());
                    if (floatDimension == null) {
                        continue;
                    }
                    //1、当前用户在指定视图， 有权限的成员
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelCacheHelper.getModelobj().getId(), spreadManager.getBusModelid(), viewId, DimMembPermType.WRITE, true);
                    // A non-null but empty permission set means no writable member, so the cell is
                    // skipped; a null set does not skip it.
                    if (CollectionUtils.isEmpty(permMembIds) && permMembIds != null) {
                        continue;
                    }

                    //2、定位到当前单元格，触发浮动成员左键按钮事件，获取F7可选成员
                    //2.1、根据参数ECell 获取行和列信息
                    int rowIndex = eCell.getRow() + data_row_start;
                    int colIndex = eCell.getCol() + col_start;

                    // Selector and click use the spread position computed above; for example cell
                    // row 2 in an area with data_row_start 5 is row 7.
                    SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
                    // 设置当前spreadSelector 然后调用按钮事件
                    poiFixReportProcess.setSpreadSelector(spreadSelector);

                    poiFixReportProcess.spreadF7Click(rowIndex, colIndex);

                    POISpreadContainer spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();

                    // No operation map, or no backFloatF7Scopes entry, means the click offered
                    // nothing and the cell adds no members.
                    LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
                    if (operateMaps == null || operateMaps.size() == 0) {
                        continue;
                    }
                    // The scope strings returned by the click are resolved to members in the
                    // area's view next.
                    List<String> backFloatF7Scopes = (List<String>) operateMaps.get("backFloatF7Scopes");
                    if (CollectionUtils.isEmpty(backFloatF7Scopes)) {
                        continue;
                    }
                    //3、数组判空，然后将可编辑的数据填入
                    Map<Long, Member> memberMap = new LinkedHashMap<>(16);
                    // Members are keyed by id first, so repeats inside one cell's scope collapse
                    // before sorting.
                    List<Member> floatMembers = modelCacheHelper.getMembers(dimensionNumber, viewId, backFloatF7Scopes);
                    if (CollectionUtils.isNotEmpty(floatMembers)) {
                        for (Member floatMember : floatMembers) {
                            memberMap.put(floatMember.getId(), floatMember);
                        }
                    }
                    // Sorted by member number, with null entries first.
                    List<Member> sortedMems = memberMap.values().stream().sorted((o1, o2) -> {
                        if (o1 == null && o2 == null) {
                            return 0;
                        } else if (o1 == null) {
                            return -1;
                        } else if (o2 == null) {
                            return 1;
                        } else {
                            return o1.getNumber().compareTo(o2.getNumber());
                        }
                    }).collect(Collectors.toList());
                    // Appended, not merged: duplicates across cells stay in this list and are
                    // removed by number when written.
                    List<Member> allMember = dimMemberMap.computeIfAbsent(dimensionNumber, t -> new ArrayList<>(16));
                    allMember.addAll(sortedMems);
                }
            }
        }
        // Value rows start at 2, under the template name row and the header row; i is reset for
        // each dimension so every column pair starts at the top.
        int i = 2;
        for (Map.Entry<String, List<Member>> entry : dimMemberMap.entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            // Example: with dataValidColIndex 4 the name column is E and the number@name column F.
            Cell cell = dimNameRow.createCell(dataValidColIndex);
            String colName = ResManager.loadResFormat("%1（名称）", "ExportTemplateHelper_006",
                    "epm-eb-formplugin", dimension.getName());
            cell.setCellValue(colName);
            cell.setCellStyle(cellStyleCommon);

            String colNameAndNum = ResManager.loadResFormat("%1（编码@名称）", "ExportTemplateHelper_007",
                    "epm-eb-formplugin", dimension.getName());
            Cell cellNumber = dimNameRow.createCell(dataValidColIndex + 1);
            cellNumber.setCellValue(colNameAndNum);
            cellNumber.setCellStyle(cellStyleCommon);
            // Each dimension takes two columns, counted in dimColSize here and added to
            // dataValidColIndex after its values.
            dimColSize += 2;
            i = 2;

            // Enum collection starts once the Metric dimension comes up.
            if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                enumFloatMemberNumbers = new ArrayList<>(16);
            }
            // 返回名字和内码都是一样的，需要去重
            List<Member> uniqueMember = entry.getValue()
                    .stream()
                    .collect(
                            Collectors.collectingAndThen(
                                    Collectors.toMap(
                                            BaseCache::getNumber, p -> p, (existing, replacement) -> existing, LinkedHashMap::new
                                    ),
                                    map -> new ArrayList<>(map.values())));
            // 将浮动的值塞入到Excel
            for (Member member : uniqueMember) {
                // Members were reduced to the first one per number just above, in first-seen
                // order. Example: number M01 with name Sales writes Sales and M01@Sales.
                String name = member.getName();
                String nameAndNum = member.getNumber() + "@" + member.getName();

                // getOrCreateRow reuses rows written by earlier dimensions or templates, so the
                // columns of different blocks share rows.
                Row row = getOrCreateRow(dataValidSourceSheet, i++);
                Cell nameCell = getOrCreateCell(row, dataValidColIndex);
                nameCell.setCellValue(name);

                Cell numberCell = getOrCreateCell(row, dataValidColIndex + 1);
                numberCell.setCellValue(nameAndNum);

                // Enum metrics are gathered from the float members only when the earlier
                // validation pass returned nothing; otherwise its metric map is used as it is.
                if ((enumMetricDataValid == null || enumMetricDataValid.size() == 0) && enumFloatMemberNumbers != null) {
                    if (DataTypeEnum.ENUMTP.getOIndex().equals(member.getDatatype())) {
                        enumFloatMemberNumbers.add(member.getNumber());
                    }
                }
            }
            // 12984 units of 1/256 character is about 50 characters.
            dataValidSourceSheet.setColumnWidth(dataValidColIndex, 12984);
            dataValidSourceSheet.setColumnWidth(dataValidColIndex + 1, 12984);
            dataValidColIndex += 2;

        }

        // Looks up the enum item names of the collected metrics; a null map from the caller is
        // replaced by a new one first.
        if (CollectionUtils.isNotEmpty(enumFloatMemberNumbers)) {
            if (enumMetricDataValid == null) {
                enumMetricDataValid = new HashMap<>(16);
            }
            QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
            qFilter.and("number", "in", enumFloatMemberNumbers);
            // Each result row pairs a metric name with one enum item name from its entry rows.
            DynamicObjectCollection query = QueryServiceHelper.query("epm_metricmembertree", "name, enumentryentity.enumname", new QFilter[]{qFilter});
            if (CollectionUtils.isNotEmpty(query)) {
                Map<String, List<String>> enumValueNamesMap = new LinkedHashMap<>(16);
                for (DynamicObject dynamicObject : query) {
                    String name = dynamicObject.getString("name");
                    enumValueNamesMap.computeIfAbsent(name, t -> new ArrayList<>(16)).add(dynamicObject.getString("enumentryentity.enumname"));
                }
                // Query rows are grouped by metric name, so each enum metric keeps its own items.
                for (Map.Entry<String, List<String>> nameEntry : enumValueNamesMap.entrySet()) {
                    // Rows whose metric name is null are dropped.
                    if (nameEntry.getKey() != null) {
                        enumMetricDataValid.put(nameEntry.getKey(), nameEntry.getValue().toArray(new String[0]));
                    }
                }
            }
        }
        // Each enum metric with items adds one column headed by its name; metrics with no items
        // are skipped and take no column.
        if (enumMetricDataValid != null) {
            for (Map.Entry<String, String[]> entry : enumMetricDataValid.entrySet()) {
                String metricMemberName = entry.getKey();
                String[] valueList = entry.getValue();
                if (valueList == null || valueList.length == 0) {
                    continue;
                }
                // 获取浮动行中 指标获对应的名称
                if (dimNameRow != null) {
                    Cell cell = dimNameRow.createCell(dataValidColIndex);
                    cell.setCellValue(metricMemberName);
                    cell.setCellStyle(cellStyleCommon);
                    dimColSize += 1;
                }
                // Values start at row 2, like the dimension columns, beside them in the same rows.
                int index = 2;
                for (String textValue : valueList) {
                    Row row = getOrCreateRow(dataValidSourceSheet, index++);
                    Cell excelCell = getOrCreateCell(row, dataValidColIndex);
                    excelCell.setCellValue(textValue);
                }
                dataValidSourceSheet.setColumnWidth(dataValidColIndex, 12984);
                dataValidColIndex += 1;
            }
        }

        // Row 0 gets the template name at the block's first column; the merge below stretches it
        // over the block.
        if (templateNameRow != null) {
            Cell cell = templateNameRow.getCell(beginDataValidCol);
            if (cell == null) {
                cell = templateNameRow.createCell(beginDataValidCol);
            }
            cell.setCellValue(templateModel.getTemplateBaseInfo().getName());
            cell.setCellStyle(cellStyleCommon);
        }

        // A merge needs at least two columns, so a one-column block keeps a single cell. Example:
        // two dimensions and one enum metric give dimColSize 5, so with beginDataValidCol 0 the
        // name spans A1:E1.
        if (beginDataValidCol < (beginDataValidCol + dimColSize - 1)) {
            CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, beginDataValidCol, beginDataValidCol + dimColSize - 1);
            dataValidSourceSheet.addMergedRegion(cellAddresses);
        }
        // Moves the block start past this template's columns, from 0 to 5 in the example above,
        // ready for the next template on this helper.
        beginDataValidCol = beginDataValidCol + dimColSize;

    }

    /**
     * 浮动范围合并
     *
     * @param floatAreaCellsList 浮动区域单元格列表
     * @return 合并浮动范围，key为 起始行:起始列:结束行:结束列
     */
    public Map<String, List<ECell>> getFloatAreaScopeMap(Map<String, List<ECell>> floatAreaCellsList) {
        // Reduces each cell group to the bounding box of its cells and keys the unchanged list by
        // it. Example: cells at rows 3, 4 and 5 of column 1 give key 3:1:5:1. An empty group gives
        // -1:-1:-1:-1, and groups with the same box end up as one entry holding the later list.
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            // -1 marks unset: the first cell sets the minimums, and any real index is larger than
            // -1 for the maximums.
            int firstRow = -1;
            int firstCol = -1;
            int lastRow = -1;
            int lastCol = -1;
            for (ECell cell : cells) {
                int row = cell.getRow();
                int col = cell.getCol();
                if (firstRow == -1) {
                    firstRow = row;
                }
                if (firstCol == -1) {
                    firstCol = col;
                }
                if (firstRow > row) {
                    firstRow = row;
                }
                if (firstCol > col) {
                    firstCol = col;
                }

                if (lastCol < col) {
                    lastCol = col;
                }
                if (lastRow < row) {
                    lastRow = row;
                }

            }
            String str = firstRow + ":" + firstCol + ":" + lastRow + ":" + lastCol;
            result.put(str, cells);

        }
        return result;
    }

    /**
     * 获取浮动列 与维度的关系
     *
     * @param multiAreaManager multiAreaManager
     * @return 结果
     */
    public Map<Integer, String> getFloatColDimMap(MultiAreaManager multiAreaManager) {
        // Maps each data-sheet column of the float groups to a dimension number; a cell's scope
        // dimension wins over its dimnumber value, and a later cell in the same column overwrites
        // an earlier one.
        Map<Integer, String> result = new HashMap<>(16);
        Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            for (ECell cell : cells) {
                if (cell == null) {
                    continue;
                }
                Object scope = cell.getUserObject("scope");
                Object dimnumber = cell.getUserObject("dimnumber");
                if (scope instanceof DefaultRowColDimensionEntry) {
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    result.put(cell.getCol(), rowColDimensionEntry.getDimension().getNumber());
                    continue;
                }
                if (dimnumber != null) {
                    result.put(cell.getCol(), dimnumber.toString());
                }
            }
        }
        return result;
    }

    /**
     * 获取浮动区域 ECellList
     *
     * @param multiAreaManager multiAreaManager
     * @return 结果
     */
    public Map<String, List<ECell>> getFloatAreaCellsList(MultiAreaManager multiAreaManager) {
        ISheet dataSheet = multiAreaManager.getData().getDataSheet();

        List<List<ECell>> table = dataSheet.getTable();
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        Map<Integer, List<ECell>> tableColListMap = new LinkedHashMap<>(16);
        // Row and column are counted here and written into each kept cell, so callers read
        // positions straight from the ECell; this changes cells held by the data sheet.
        int rowIndex = -1;
        for (List<ECell> cells : table) {
            rowIndex++;
            if (CollectionUtils.isEmpty(cells)) {
                continue;
            }
            int colIndex = -1;
            for (ECell cell : cells) {
                colIndex++;
                if (cell == null) {
                    continue;
                }
                // Property cells stay out of every group and keep whatever row and column they
                // had.
                Object isproperty = cell.getUserObject("isproperty");
                if (isproperty != null && "1".equals(isproperty.toString())) {
                    continue;
                }
                // The linked map keeps columns in first-seen order, which becomes the order of the
                // groups.
                List<ECell> eCellList = tableColListMap.computeIfAbsent(colIndex, t -> new ArrayList<>(16));
                cell.setRow(rowIndex);
                cell.setCol(colIndex);
                eCellList.add(cell);
            }
        }

        List<ECell> eCellList = new ArrayList<>(16);
        for (Map.Entry<Integer, List<ECell>> entry : tableColListMap.entrySet()) {
            List<ECell> value = entry.getValue();
            boolean firstFixMember = false;
            for (ECell cell : value) {
                Object scope = cell.getUserObject("scope");
                // Example: a scoped cell at row 2, column 0 opens group 2:0; float cells at rows 3
                // and 4 then make it rows 2, 3 and 4.
                if (scope != null) {
                    eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(), t -> new ArrayList<>(16));
                    eCellList.add(cell);
                    continue;
                }
                if (cell.isFloatCell() && CollectionUtils.isNotEmpty(eCellList)) {
                    eCellList.add(cell);
                    continue;
                }
                Object fixMember = cell.getUserObject("fixMember");
                if (fixMember != null && Boolean.parseBoolean(fixMember.toString())) {
                    if (!firstFixMember) {
                        eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(), t -> new ArrayList<>(16));
                        eCellList.add(cell);
                        firstFixMember = true;
                    } else {
                        eCellList.add(cell);
                    }
                    continue;
                }
                firstFixMember = false;
            }

        }
        return result;
    }

    /**
     * 模板是否需要设置浮动信息， 通过区域管理类
     *
     * @param spreadManager 模板管理类
     * @return 结果
     */
    public boolean templateIsNeedSetFloatAreaFlag(IEbSpreadManager spreadManager) {
        // 是否存在多区域管理类
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        // Without area managers no float flags are written, whatever isHasFloat reports.
        if (CollectionUtils.isEmpty(multiAreaManager)) {
            return false;
        }
        return spreadManager.isHasFloat();
    }

    /**
     * 设置浮动区域信息
     *
     * @param abstractReportPlugin         abstractReportPlugin
     * @param noRefreshDataSpreadManager   noRefreshDataSpreadManager
     * @param sheetAt                      sheetAt
     * @param rowMoveCount                 rowMoveCount
     */
    private void setFloatTemplateAreaFlag(AbstractReportPlugin abstractReportPlugin,
                                          IEbSpreadManager noRefreshDataSpreadManager,
                                          Sheet sheetAt,
                                          int rowMoveCount) {
        // Writes float position markers into column 0 of the exported sheet. Areas are paired by
        // index between the refreshed manager and the one without data: the refreshed one decides
        // on which sheet row a marker goes, and the one without data supplies the template
        // position written as text.
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        boolean flag = this.templateIsNeedSetFloatAreaFlag(spreadManager);
        if (!flag) {
            return;
        }
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        List<MultiAreaManager> noRefreshDataSpreadManagerMultiAreaManager = noRefreshDataSpreadManager.getMultiAreaManager();

        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyle.setFont(font);
        // Walks the areas of the manager without data and takes the refreshed area at the same
        // index, so both lists must hold the same areas in the same order.
        for (int i = 0; i < noRefreshDataSpreadManagerMultiAreaManager.size(); i++) {
            MultiAreaManager noRefreshAreaManager = noRefreshDataSpreadManagerMultiAreaManager.get(i);
            MultiAreaManager refreshDataAreaManager = multiAreaManager.get(i);
            RangeModel areaRange1 = refreshDataAreaManager.getAreaRange();
            RangeModel areaRange = noRefreshAreaManager.getAreaRange();
            int y_start = areaRange1.getY_start();
            // The area range text goes on the sheet row of the refreshed area's y_start plus the
            // header offset. Example: y_start 6 with rowMoveCount 4 puts it in A11.
            Row row = getOrCreateRow(sheetAt, y_start + rowMoveCount);
            Cell cell = getOrCreateCell(row, 0);
            String value = cell.getStringCellValue();
            if (StringUtils.isNotBlank(value)) {
                // An existing marker is combined through a HashSet, so an identical range is not
                // repeated, but the order of the two parts is not fixed.
                Set<String> temp = new HashSet<>(16);
                temp.add(value);
                temp.add(areaRange.toString());
                cell.setCellValue(String.join(";", temp));
            } else {
                cell.setCellValue(areaRange.toString());
            }
            cell.setCellStyle(cellStyle); // 设置单元格格式
            // -1 from getFloatonWhere means the area has no float, so only the area range is
            // written.
            if (noRefreshAreaManager.getFloatonWhere() != -1) {
                Map<String, List<ECell>> floatAreaMapCells = this.getFloatAreaCellsList(refreshDataAreaManager);
                Map<String, List<ECell>> noRefreshDataFloatAreaMapCells = this.getFloatAreaCellsList(noRefreshAreaManager);
                int a = 0;
                // Float groups are paired by position: the a-th refreshed group with the a-th
                // group without data, found by walking the second map up to index a.
                for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                    List<ECell> eCellList = entry.getValue();
                    List<ECell> noRefreshDataCellList = null;
                    int b = 0;
                    for (Map.Entry<String, List<ECell>> stringListEntry : noRefreshDataFloatAreaMapCells.entrySet()) {
                        if (a == b) {
                            noRefreshDataCellList = stringListEntry.getValue();
                            break;
                        }
                        b++;
                    }
                    if (!CollectionUtils.isEmpty(noRefreshDataCellList)) {
                        // Rows come from the refreshed cells, where data rows are filled in; the
                        // position texts come from the template cells, so they keep template
                        // coordinates.
                        Integer floatAreaFirstPosRow = this.getFloatAreaFirstPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());

                        String floatAreaFirstPos = this.getFloatAreaFirstPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());

                        Integer floatAreaLastPosRow = this.getFloatAreaLastPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());

                        String floatAreaLastPos = this.getFloatAreaLastPos(noRefreshDataCellList,
                                noRefreshAreaManager.getValueAreaStart());

                        ECell eCell = eCellList.get(0);
                        Object rangeType = eCell.getUserObject("rangeType", 0);
                        // For rangeType 0, a float group whose first and last positions are equal
                        // covers a single cell, and the export stops with an error naming the
                        // sheet.
                        if (rangeType != null && StringUtils.equals(rangeType.toString(), "0")) {
                            if (StringUtils.equals(floatAreaFirstPos, floatAreaLastPos)) {
                                throw new KDBizException(ResManager.loadResFormat("浮动模板“%1”的每个明细浮动区域范围至少有两行才允许导出，请修改模板后导出。",
                                        "ExportTemplateHelper_001", "epm-eb-formplugin", sheetAt.getSheetName()));
                            }
                        }

                        // Marker row is the group's first data-sheet row plus the header offset
                        // plus the area's row_start. Example: first row 0, rowMoveCount 4 and
                        // row_start 3 give sheet row 7, cell A8.
                        row = getOrCreateRow(sheetAt, floatAreaFirstPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                        cell = getOrCreateCell(row, 0);
                        value = cell.getStringCellValue();
                        if (StringUtils.isNotBlank(value)) {
                            // Unlike the area range above, these markers join through a list, so
                            // the existing text comes first and duplicates are kept.
                            List<String> temp = new ArrayList<>(16);
                            temp.add(value);
                            temp.add(floatAreaFirstPos);
                            cell.setCellValue(String.join(";", temp));
                        } else {
                            cell.setCellValue(floatAreaFirstPos);
                        }
                        cell.setCellStyle(cellStyle); // 设置单元格格式


                        // The last-position marker goes on the row of the group's last refreshed
                        // cell, so the two markers bracket the rows the data spans.
                        row = getOrCreateRow(sheetAt, floatAreaLastPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                        cell = getOrCreateCell(row, 0);
                        value = cell.getStringCellValue();
                        if (StringUtils.isNotBlank(value)) {
                            List<String> temp = new ArrayList<>(16);
                            temp.add(value);
                            temp.add(floatAreaLastPos);
                            cell.setCellValue(String.join(";", temp));
                        } else {
                            cell.setCellValue(floatAreaLastPos);
                        }
                        cell.setCellStyle(cellStyle); // 设置单元格格式
                        // a only advances inside this branch, after a pair has been written.
                        a++;

                    }
                }
            }

        }

    }

    /**
     * 获取浮动区域起始位置所在的行
     *
     * @param eCellList  eCellList
     * @param valueArea valueArea
     * @return 结果
     */
    public Integer getFloatAreaFirstPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // The row is relative to the area's data sheet, as set by getFloatAreaCellsList; callers
        // add any offsets themselves.
        ECell firstFloatRow = eCellList.get(0);
        return firstFloatRow.getRow();
    }

    /**
     * 获取浮动区域最后位置所在的行
     *
     * @param eCellList  eCellList
     * @param valueArea valueArea
     * @return 结果
     */
    public Integer getFloatAreaLastPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Relative data-sheet row of the group's last cell, read the same way as the first.
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        return lastFloatRow.getRow();
    }

    /**
     * 获取浮动区域起始位置
     *
     * @param eCellList  eCellList
     * @param valueArea valueArea
     * @return 浮动区域第一个单元格的坐标，坐标无效时返回空串
     */
    public String getFloatAreaFirstPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        ECell firstFloatRow = eCellList.get(0);
        // Converts the group's first cell to spread coordinates by adding the value area's starts.
        // Example: column 0 and row 1 with col_start 2 and row_start 3 give x 2 and y 4 for
        // ExcelUtils.xy2Pos.
        int x = firstFloatRow.getCol() + valueArea.getCol_start();
        int y = firstFloatRow.getRow() + valueArea.getRow_start();
        // Negative coordinates are logged and give an empty string; setFloatTemplateAreaFlag then
        // treats two empty positions as equal.
        if (x >= 0 && y >= 0) {
            return ExcelUtils.xy2Pos(x, y);
        }
        log.info("x = " + x + ";y = " + y);
        return "";
    }

    /**
     * 获取浮动区域最后一个位置
     *
     * @param eCellList  eCellList
     * @param valueArea valueArea
     * @return 浮动区域最后一个单元格的坐标，坐标无效时返回空串
     */
    public String getFloatAreaLastPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Same conversion as getFloatAreaFirstPos, applied to the group's last cell.
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        int x = lastFloatRow.getCol() + valueArea.getCol_start();
        int y = lastFloatRow.getRow() + valueArea.getRow_start();
        if (x >= 0 && y >= 0) {
            return ExcelUtils.xy2Pos(x, y);
        }
        log.info("x = " + x + ";y = " + y);
        return "";
    }

    /**
     * 返回浮动区域的位置范围
     *
     * @param floatAreaCellsList floatAreaCellsList
     * @param valueArea          valueArea
     * @return 返回浮动区域的起始位置和结束位置
     */
    public Map<String, String> getFloatAreaPos(Map<String, List<ECell>> floatAreaCellsList, MultiAreaManager.ValueArea valueArea) {
        // Maps first position to last position per group; groups starting at the same position
        // keep only the later end.
        Map<String, String> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> eCellList = entry.getValue();
            result.put(this.getFloatAreaFirstPos(eCellList, valueArea), this.getFloatAreaLastPos(eCellList, valueArea));
        }
        return result;
    }

    /**
     * Grey font for values written beside labels; a new style is created on each call.
     */
    private CellStyle createPageDimMemberCellStyle(Sheet sheetAt) {
        // 设置字体为灰色
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREY_50_PERCENT.getIndex()); // 灰色
        cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * A border failure is logged and the style is returned without borders.
     */
    private CellStyle createPageDimCellStyle(Sheet sheetAt) {
        Workbook workbook = sheetAt.getWorkbook(); // 获取工作簿
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true); // 设置字体加粗
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex()); // Excel默认黄色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND); // 填充背景色
        cellStyle.setFont(font);
        try {
            cellStyle.setBorderTop(BorderStyle.THIN); // 细边框
            cellStyle.setBorderBottom(BorderStyle.THIN); // 细边框
            cellStyle.setBorderLeft(BorderStyle.THIN); // 细边框
            cellStyle.setBorderRight(BorderStyle.THIN); // 细边框
        } catch (Exception e) {
            log.error(e);
        }
        return cellStyle;
    }

    /**
     * 获取或者创建行
     *
     * @param sheet    sheet
     * @param rowIndex rowIndex
     * @return 获取或者创建行
     */
    private Row getOrCreateRow(Sheet sheet, int rowIndex) {

        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        // Every row fetched here, new or existing, is set to 300 twentieths of a point, 15 points.
        row.setHeight((short) 300);
        return row;

    }

    /**
     * 获取或者创建单元格
     *
     * @param row row
     * @param col col
     * @return 获取或者创建单元格
     */
    private Cell getOrCreateCell(Row row, int col) {

        Cell cell = row.getCell(col);
        if (cell == null) {
            cell = row.createCell(col);
        }
        // Alignment is changed on the style object the cell already has; POI shares that object
        // among all cells using it, so they all become left-aligned. A style set on the cell
        // afterwards replaces it.
        CellStyle cellStyle = cell.getCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        return cell;
    }


    /**
     * 整列向右移动
     *
     * @param sheet     sheet
     * @param startCol  startCol
     * @param endCol    endCol
     * @param moveCount moveCount
     */
    public void moveRightCol(Sheet sheet, int startCol, int endCol, int moveCount) {
        // 移动合并单元格，在moveRow之前必须先处理完
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        // Example: a merged region B2:C3 moved by 1 becomes C2:D3 once it is added back after
        // shiftColumns.
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
        // 收集所有要删除的合并单元格索引
        Set<Integer> deleteIndex = new HashSet<>(16);

        // Every region is removed, single-cell ones included, but only multi-cell regions are
        // added back.
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // 跳过只有一个单元格的region
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn()
                    && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }
            cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + moveCount);
            cellAddresses.setLastColumn(cellAddresses.getLastColumn() + moveCount);
            newMergedRegions.add(cellAddresses);
        }

        // 一次性删除所有合并单元格
        sheet.removeMergedRegions(deleteIndex);

        // Columns startCol to endCol move right by moveCount.
        sheet.shiftColumns(startCol, endCol, moveCount);

        // 添加新合并区域
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }

        // Walks from the last filled column down to 1. A hidden column i-1 is unhidden and column
        // i-1+moveCount hidden; otherwise column i takes the width of i-1, a copy that fits a
        // shift of one.
        int lastFilledColumn = POIHelper.getLastFilledColumn(sheet);
        // 以不隐藏的复制格式刷方式实现插列
        for (int i = lastFilledColumn; i > 0; i--) {
            if (sheet.isColumnHidden(i - 1)) {
                sheet.setColumnHidden(i - 1, false);
                sheet.setColumnHidden(i - 1 + moveCount, true);
            } else {
                sheet.setColumnWidth(i, sheet.getColumnWidth(i - 1));
            }
        }
        // Column A, the new marker column, is set to 25784 units, about 100 characters.
        sheet.setColumnWidth(0,25784);

        // 调整工作表的freeze行列对齐
        PaneInformation paneInformation = sheet.getPaneInformation();
        // An existing freeze pane is re-created moveCount columns further right so the same cells
        // stay frozen; a plain split is left as it is.
        if(paneInformation != null){
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if(freezePane){
                sheet.createFreezePane(
                        verticalSplitPosition + moveCount,
                        horizontalSplitPosition,
                        paneInformation.getVerticalSplitLeftColumn()+ moveCount,
                        paneInformation.getHorizontalSplitTopRow());
            }
        }

        // 处理图形
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
        // Only XSSFPicture anchors are moved; other shapes keep their columns.
        if (pictureDrawing != null) {
            // 遍历所有的图形对象
            for (Object shape : pictureDrawing) {
                if (shape instanceof XSSFPicture) {
                    XSSFPicture xssfPicture = (XSSFPicture) shape;
                    // 获取图片在工作簿中的锚点信息
                    XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();

                    clientAnchor.setCol1(clientAnchor.getCol1() + moveCount);
                    clientAnchor.setCol2(clientAnchor.getCol2() + moveCount);

                }
            }
        }

        // Validations are read first, then all of them are removed from the worksheet XML and
        // added back with columns moved by moveCount; the cast requires an XSSFSheet.
        List<? extends DataValidation> dataValidations = sheet.getDataValidations();
        if (CollectionUtils.isNotEmpty(dataValidations)) {
            ((XSSFSheet) sheet).getCTWorksheet().unsetDataValidations();
            for (DataValidation dataValidation : dataValidations) {
                CellRangeAddressList regions = dataValidation.getRegions();
                if (regions != null) {
                    CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                    if (cellRangeAddresses != null) {
                        for (CellRangeAddress cellRangeAddress : cellRangeAddresses) {
                            cellRangeAddress.setFirstColumn(cellRangeAddress.getFirstColumn() + moveCount);
                            cellRangeAddress.setLastColumn(cellRangeAddress.getLastColumn() + moveCount);
                        }
                    }
                }
                DataValidation validation = sheet.getDataValidationHelper().createValidation(dataValidation.getValidationConstraint(), regions);
                sheet.addValidationData(validation);
            }
        }
    }

    /**
     * 整行向下移动
     *
     * @param sheet     sheet
     * @param startRow  startRow
     * @param endRow    endRow
     * @param moveCount moveCount
     */
    public void moveDownRow(Sheet sheet, int startRow, int endRow, int moveCount) {

        // 移动合并单元格，在moveRow之前必须先处理完
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        // Follows the scheme of moveRightCol along rows: merged regions are removed and added back
        // lower down, then freeze pane, pictures and validations follow. Example: A1:D1 moved by 3
        // becomes A4:D4.
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);

        // 收集所有要删除的合并单元格索引
        Set<Integer> deleteIndex = new HashSet<>(16);

        // Single-cell regions are dropped and not added back, as in moveRightCol.
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // 跳过只有一个单元格的region
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn()
                    && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }
            cellAddresses.setFirstRow(cellAddresses.getFirstRow() + moveCount);
            cellAddresses.setLastRow(cellAddresses.getLastRow() + moveCount);
            newMergedRegions.add(cellAddresses);
        }

        // 一次性删除所有合并单元格
        sheet.removeMergedRegions(deleteIndex);

        // 移动行数据
        POIHelper.shiftRows(startRow, endRow, moveCount, sheet, poiSpreadContainer, false);

        // 添加合并单元格
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            // Added back only after the rows were shifted, so the regions land on the moved rows.
            sheet.addMergedRegion(mergedRegion);
        }

        // Each follow-up step has its own try block, so a failure is logged and the later steps
        // still run.
        try {
            // 调整工作表的freeze行列对齐
            PaneInformation paneInformation = sheet.getPaneInformation();
            if (paneInformation != null) {
                short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
                short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                boolean freezePane = paneInformation.isFreezePane();
                // The rows frozen above the split grow by moveCount, so the same content stays
                // frozen under the new header rows.
                if (freezePane) {
                    sheet.createFreezePane(
                            verticalSplitPosition,
                            horizontalSplitPosition + moveCount,
                            paneInformation.getVerticalSplitLeftColumn(),
                            paneInformation.getHorizontalSplitTopRow() + moveCount);
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("move paneInformation has exception.");
        }

        try {
            // 处理图形
            Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
            if (pictureDrawing != null) {
                // 遍历所有的图形对象
                for (Object shape : pictureDrawing) {
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture xssfPicture = (XSSFPicture) shape;
                        // 获取图片在工作簿中的锚点信息
                        XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();

                        clientAnchor.setRow1(clientAnchor.getRow1() + moveCount);
                        clientAnchor.setRow2(clientAnchor.getRow2() + moveCount);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("move pictureDrawing has exception.");
        }

        try {
            // 移动数据验证
            List<? extends DataValidation> dataValidations = sheet.getDataValidations();
            if (CollectionUtils.isNotEmpty(dataValidations)) {
                ((XSSFSheet) sheet).getCTWorksheet().unsetDataValidations();
                for (DataValidation dataValidation : dataValidations) {
                    CellRangeAddressList regions = dataValidation.getRegions();
                    if (regions != null) {
                        CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                        if (cellRangeAddresses != null) {
                            for (CellRangeAddress cellRangeAddress : cellRangeAddresses) {
                                // Example: a validation on rows 5 to 9 moved by 3 covers rows 8 to
                                // 12.
                                cellRangeAddress.setFirstRow(cellRangeAddress.getFirstRow() + moveCount);
                                cellRangeAddress.setLastRow(cellRangeAddress.getLastRow() + moveCount);
                            }
                        }
                    }
                    DataValidation validation = sheet.getDataValidationHelper().createValidation(dataValidation.getValidationConstraint(), regions);
                    sheet.addValidationData(validation);
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("move dataValidations has exception.");
        }

    }

    /**
     * 增加隐藏的数据验证数据源Sheet
     *
     * @param sheetNumber sheetNumber
     * @return 添加隐藏数据源Sheet
     */
    private Sheet addHiddenDataValidDataSourceSheet(String sheetNumber) {
        // Returns the hidden source sheet for a template and creates it hidden in the auxiliary
        // workbook the first time. Example: templates T1, T2 and then T1 again get suffixes 0, 1
        // and 0.
        Workbook workbook = getOtherSheetWorkBook();
        // 给每个页签构建不同的sheet，避免重复
        int index = 0;
        if (dataValidSheetIndexMap.get(sheetNumber) == null) {
            index = dataValidSheetIndexMap.size();
            dataValidSheetIndexMap.put(sheetNumber, dataValidSheetIndexMap.size());
        } else {
            index = dataValidSheetIndexMap.get(sheetNumber);
        }
        // The lookup by name lets later regions of the same template write into the sheet an
        // earlier region created.
        Sheet sheet = getOtherWorkBookSheet(hiddenDataValidDataSourceSheetName + "_" + index);
        if (sheet == null) {
            sheet = workbook.createSheet(hiddenDataValidDataSourceSheetName + "_" + index);
            workbook.setSheetHidden(workbook.getSheetIndex(sheet), true);
        }
        return sheet;
    }

    /**
     * 模板浮动区域集合
     *
     * @param areaManagers areaManagers
     * @return floatAreaRangel列表 浮动区域的范围
     */
    public Map<Integer, Pair<String, String>> getFloatAreaRow(List<MultiAreaManager> areaManagers) {
        // Lists the float ranges of all areas as 1-based Excel row and column spans, keyed 0, 1, 2
        // in encounter order; a row span already seen is skipped and its index given back, so the
        // keys stay contiguous.
        AtomicInteger floatAreaIndexObj = new AtomicInteger(0);
        Map<Integer, Pair<String, String>> floatAreaRange = new HashMap<>(16);
        Set<String> floatRowRangeSet = new HashSet<>(16);

        // A separate helper instance is used only for getFloatAreaCellsList, which reads no
        // instance state.
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        for (MultiAreaManager areaManager : areaManagers) {
            Map<String, List<ECell>> floatAreaCellsList = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            // Areas without float groups, or with a blank range string, add nothing.
            if (MapUtils.isEmpty(floatAreaCellsList)) {
                continue;
            }
            String areaRange = areaManager.getAreaRange().toString();
            if (StringUtils.isBlank(areaRange)) {
                continue;
            }
            MultiAreaManager.ValueArea valueArea = areaManager.getValueAreaStart();

            floatAreaCellsList.forEach((k, v) -> {
                int floatAreaIndex = floatAreaIndexObj.getAndIncrement();
                ECell firstFloatRow = v.get(0);
                // Rows and columns are made 1-based. Example: first cell row 2, last cell row 6
                // and row_start 5 give 8~12; column 0 with col_start 1 and data_col_start 4 gives
                // 2~4.
                int floatRowStart = firstFloatRow.getRow() + valueArea.getRow_start() + 1;

                ECell lastFloatRow = v.get(v.size() - 1);
                int floatRowEnd = lastFloatRow.getRow() + valueArea.getRow_start() + 1;

                int floatColStart = firstFloatRow.getCol() + valueArea.getCol_start() + 1;
                int floatColEnd = firstFloatRow.getCol() + valueArea.getData_col_start() - 1 + 1;
                String floatRowRange = floatRowStart + "~" + floatRowEnd;
                String floatColRange = floatColStart + "~" + floatColEnd;
                if (floatRowRangeSet.add(floatRowRange)) {
                    floatAreaRange.put(floatAreaIndex, Pair.of(floatRowRange, floatColRange));
                } else {
                    // Gives back the index taken above for the duplicate span.
                    floatAreaIndexObj.decrementAndGet();
                }
            });
        }
        return floatAreaRange;
    }
}
