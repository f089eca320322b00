/*
 * Drives a fixed-layout report through an Apache POI workbook so it can be exported to Excel,
 * exported as a template or imported back, by overriding steps of FixReportProcess.
 * invokeSpreadJson builds the sheet from a stored preview serial or from the base class, then
 * shifts it down (page-dimension or per-organization export) or writes template info and shifts it
 * down and right (template export). It records the shift in the page cache and moves formula keys
 * to match. firstRefreshData prunes float rows against filters, checks the cell limit, lays out
 * float rows, then fills data in row windows, checking for cancellation. UI-only steps are no-ops,
 * and filters and the spread manager are read from the page cache.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.template.service.FixReportTotalTitleService;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POIFixReportProcess extends FixReportProcess {

    private static final Log log = LogFactory.getLog(kd.epm.eb.formplugin.report.reportview.FixReportProcess.class);

    /**
     * Read only when getspreadContainer lazily builds a POISpreadContainer, so it and fileName
     * must be set before the first call to that method.
     */
    private XSSFWorkbook workbook = null;
    private String fileName = null;
    private String sheetName;
    //导出数据批量刷新大小，50W行*50列
    private static final int MAX_REFRESH_ROWS = 500000;

    /**
     * 导出是否批量刷新行
     */
    private boolean batchRefreshRows = true;
    /**
     * 导出表格批量刷新行大小，默认一次1000行
     */
    private int batchRowSize = 1000;

    /**
     * When false, firstRefreshData, refreshFloatMembers and refreshCellData return at once, so the
     * output keeps only the layout built by invokeSpreadJson.
     */
    private boolean isRefreshData;

    /**
     * Chooses the shift done in invokeSpreadJson and the isExportTemplate result; a null value
     * makes getBizEntityNumber return the import label.
     */
    private ReportExportTypeEnum exportTypeEnum;

    /**
     * Identifies the export job for the cancellation check in firstRefreshData and is passed to a
     * lazily created POISpreadContainer.
     */
    private Long exportLogId;
    /**
     * Upper bound compared with the cell count computed in judgeMaxExportSize before any float
     * rows are laid out.
     */
    private int maxExportSize = MAX_REFRESH_ROWS;
    /**
     * 是否包含页面维度
     */
    private boolean includePageDim = false;
    /**
     * Set only by the request-based constructor; prepareTemplateRow reads its filter list to
     * decide whether filter info is written.
     */
    private ReportExportDataRequest request;

    /**
     * When true, sheet locking is skipped and checkDimNeedRelationFilter always answers false.
     */
    private boolean isImportData=false;

    /**
     * Leaves every field at its default, so the container must come from setSpreadContainer or
     * from a lazy build using workbook, fileName and sheetName.
     */
    public POIFixReportProcess() {

    }

    /**
     * Leaves exportLogId and request null and includePageDim false, so only the export type
     * decides the layout shift.
     */
    public POIFixReportProcess(ISpreadContainer spreadContainer,
                               String sheetName,
                               ReportExportTypeEnum exportTypeEnum,
                               boolean isRefreshData) {
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
    }

    public POIFixReportProcess(Long exportLogId, ISpreadContainer spreadContainer, boolean isRefreshData, ReportExportDataRequest request, int maxExportSize) {
        this.exportLogId = exportLogId;
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = request.getSheetName();
        this.exportTypeEnum = request.getExportTypeEnum();
        this.includePageDim = request.getIncludePageDim();
        this.request = request;
        // A positive argument wins; otherwise the default of field maxexportsize on
        // bgm_reportexport is used, and 500000 when that metadata yields nothing.
        if (maxExportSize > 0) {
            this.maxExportSize = maxExportSize;
        } else {
            this.maxExportSize = (Integer)CommonUtils.getMetaDataFieldDefaultValue("bgm_reportexport", "maxexportsize", () -> MAX_REFRESH_ROWS);
        }
        log.info("ExportParam maxExportSize:{}", this.maxExportSize);
    }

    public void setImportData(boolean isImportData){
        this.isImportData=isImportData;
    }

    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    /**
     * Cache variables are set for the report spread type before the panel is built; the panel gets
     * no form view, does not lock the page and hides the dimension panel.
     */
    protected void rebuildPageView() {
        ITemplateModel templateModel = getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(
                null, templateModel, getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);                                           // 是否锁页
        pageViewPanelDraw.setShowHideDim(false);                                        // 隐藏维度面板
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());                      //页面维度选中默认成员
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());//额外多余条件
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());

        pageViewPanelDraw.build();
    }

    /**
     * 准备报表数据，报表类型+导出类型决定
     */
    @Override
    protected void invokeSpreadJson() {
        // 是否本次使用预览数据重建页面
        boolean rebuildWithPreviewData = false;

        // 查询是否有模板预览数据，有的话使用预览数据重建页面
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo",
                "spreadserial",
                new QFilter[]{new QFilter("template", "=",
                        getTemplateModel().getTemplateBaseInfo().getId())});
        // A saved spreadserial for this template in eb_exportinfo takes priority: the container is
        // rebuilt from it and the base row/column deletion runs, so the base invokeSpreadJson is
        // skipped.
        if (dynamicObject != null) {
            String serial = dynamicObject.getString("spreadserial");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(serial)) {
                rebuildWithPreviewData = true;
                getspreadContainer().rebuildSpread(serial);
                super.invokeDeleteRowCol(false);
            }
        }
        //如果没有预览数据 需要重新构建页面需要的数据
        if (!rebuildWithPreviewData) {
            super.invokeSpreadJson();
        }
        // Other export types get no shift here, so rebuildFormulaCell uses whatever counts the
        // page cache already holds, or 0 when blank.
        if (includePageDim || (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG)) {
            //包含页面维度或按组织导出时，整体下移两行
            preparePageRow();
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            //导出模板，生成的数据形态与模板一致
            prepareTemplateRow();
        }
        //处理公式的坐标
        rebuildFormulaCell();
    }

    /**
     * Shifts every formula key by the row and column counts recorded in the page cache, keeping
     * only the start cell of each range. For example, a key starting at row 3, column 1 with
     * counts 2 and 1 becomes the single-cell key for row 5, column 2.
     */
    private void rebuildFormulaCell() {
        Map<String, Map<String, String>> formulaMap = this.getSpreadManager().getFormulaMap();
        if (MapUtils.isNotEmpty(formulaMap)) {
            String moveRowCountStr = getPageCache().get("TEMPLATE_MOVE_ROW_COUNT");
            int rowMoveCount = StringUtils.isBlank(moveRowCountStr) ? 0 : Integer.parseInt(moveRowCountStr);

            String moveColCountStr = getPageCache().get("TEMPLATE_MOVE_COL_COUNT");
            int colMoveCount = StringUtils.isBlank(moveColCountStr) ? 0 : Integer.parseInt(moveColCountStr);


            Map<String, Map<String, String>> newFormulaMap = new HashMap<>(formulaMap.size());
            formulaMap.forEach((key, value) -> {
                RangeModel rangeModel = new RangeModel(key);
                int newRow = rangeModel.getYStart() + rowMoveCount;
                int newCol = rangeModel.getXStart() + colMoveCount;
                String point = ExcelUtils.xy2Pos(newCol, newRow);
                newFormulaMap.put(point + ":" + point, value);
            });
            // The map is refilled in place so the spread manager, which owns this map object, sees
            // the new keys.
            formulaMap.clear();
            formulaMap.putAll(newFormulaMap);
        }
    }
    private void preparePageRow() {
        // A non-POI container gets no shift and no move counts in the page cache.
        if (!isPOISpreadContainer()) {
            return;
        }

        POISpreadContainer poiSpreadContainer = (POISpreadContainer) spreadContainer;
        Workbook workbook = poiSpreadContainer.getWorkbook();
        Sheet sheet = workbook.getSheetAt(0);
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        int lastRowNum = sheet.getLastRowNum();


        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(poiSpreadContainer);
        // Moves rows 0 to the last row down by two, leaving the first two rows empty above the
        // report.
        exportTemplateHelper.moveDownRow(sheet, 0, lastRowNum, 2);


        //记录模板移动行数
        getPageCache().put("TEMPLATE_MOVE_ROW_COUNT", "2");
        //记录模板移动列数，保存时，需要加上对应的移动列数
        getPageCache().put("TEMPLATE_MOVE_COL_COUNT", "0");
        // Area ranges move with the sheet so later data refresh writes to the shifted cells; an
        // area on rows 3 to 10 becomes rows 5 to 12.
        this.getSpreadManager().getMultiAreaManager().forEach(multiAreaManager -> {
            RangeModel areaRange = multiAreaManager.getAreaRange();
            areaRange.setY_start(areaRange.getY_start() + 2);
            areaRange.setY_end(areaRange.getY_end() + 2);
        });
    }

    /**
     * 导出模板，写入模板信息并移动数据区域
     */
    private void prepareTemplateRow() {

        if (!isPOISpreadContainer()) {
            return;
        }

        POISpreadContainer poiSpreadContainer = (POISpreadContainer) spreadContainer;
        Workbook workbook = poiSpreadContainer.getWorkbook();
        Sheet sheet = workbook.getSheetAt(0);

        // True when there are two or more filter maps, or a single map that holds more than one
        // key including templateFilter; otherwise no filter info is written.
        boolean isIncludeFilter = false;
        if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
            //模板上筛选+页面筛选
            List<Map<String, List<MemberCondition>>> filterMemberList = request.getFilterMemberList();
            if (filterMemberList.size() >= 2) {
                isIncludeFilter = true;
            } else if (filterMemberList.size() == 1) {
                Map<String, List<MemberCondition>> stringListMap = filterMemberList.get(0);
                if (stringListMap.size() > 1 && stringListMap.containsKey("templateFilter")) {
                    isIncludeFilter = true;
                }
            }
        }

        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(poiSpreadContainer);
        // Returns how many rows the template info occupies, and that number is used as the
        // downward shift.
        int moveCount = exportTemplateHelper.setTemplateInfo(sheet, this.templateModel, isIncludeFilter);

        //记录模板移动行，保存时，需要加上对应的移动行
        getPageCache().put("TEMPLATE_MOVE_ROW_COUNT", String.valueOf(moveCount));

        //记录模板移动列，保存时，需要加上对应的移动列
        getPageCache().put("TEMPLATE_MOVE_COL_COUNT", String.valueOf(1));

        this.getSpreadManager().getMultiAreaManager().forEach(multiAreaManager -> {
            RangeModel areaRange = multiAreaManager.getAreaRange();
            areaRange.setY_start(areaRange.getY_start() + moveCount);
            areaRange.setY_end(areaRange.getY_end() + moveCount);
            //第一列为模板，所有元素都需要往后移动一个单元格
            areaRange.setX_start(areaRange.getX_start() + 1);
            areaRange.setX_end(areaRange.getX_end() + 1);
        });
    }


    /**
     * 数据导入到系统时，不处理表格锁定
     */
    @Override
    protected void resolveSpreadLock() {
        if(!isImportData ){
            super.resolveSpreadLock();
        }
    }
    @Override
    protected void afterResolveStyles() {
        // poi容器中用缓存键标记当前处于导出过程
        getPageCache().put("isExport", "true");
        super.afterResolveStyles();
        getPageCache().remove("isExport");
    }

    @Override
    public void setCellStyles() {
        // Each style controller writes into one shared context; the collected area styles and enum
        // lists are then pushed to the container, and each push is skipped when its list is empty.
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadStyleController(spreadStyleControls);
        FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
        spreadStyleControlContext.setFormView(getView());
        spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));

        if (spreadStyleControlContext.getAreasStyles().size() > 0)  // 批量设置样式
            getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        if (spreadStyleControlContext.getRowEnumCells().size() > 0) // 行设置枚举
            getspreadContainer().setFListCellsByRow(spreadStyleControlContext.getRowEnumCells(), true, true);
        if (spreadStyleControlContext.getColEnumCells().size() > 0) // 列设置枚举
            getspreadContainer().setFListCellsByCol(spreadStyleControlContext.getColEnumCells(), true, true);
        if (spreadStyleControlContext.getRowF7EnumCells().size() > 0) // 行设置可填动态行维mapping
            getspreadContainer().setFListCellsByRow(spreadStyleControlContext.getRowF7EnumCells(), true, false);
        if (spreadStyleControlContext.getColF7EnumCells().size() > 0) // 列设置可填动态列维mapping
            getspreadContainer().setFListCellsByCol(spreadStyleControlContext.getColF7EnumCells(), true, false);
    }

    /**
     * 整页查询并刷新导出数据
     */
    @Override
    protected void firstRefreshData() {
        if(!isRefreshData) {
            return;
        }
        try{
            // This query object is used only to fetch float members; data is fetched later, window
            // by window, in refreshCellData.
            OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(),getModelCacheHelper());
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());
            //重新设置组织长编码
            Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(getCurrentEntityViewId()), getCurrentEntityNumber());
            // If the current entity member is found, the query and this process use its long
            // number; otherwise neither is changed.
            if(orgMember!=null){
                olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
                olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
                setCurrentEntityLongNumber(orgMember.getLongNumber());
            }

            // 查询后处理
            List<Map<String, List<MemberCondition>>> filterMemberList = this.getFilterWithFilterAndCentralized();
            List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
            // Turns the cached filter conditions into per-dimension sets of member numbers and
            // adds them to filterMemberNumberList.
            if (CollectionUtils.isNotEmpty(filterMemberList)) {
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getTemplateModel().getModelId());
                Long bizModel = this.getTemplateModel().getTemplateBaseInfo().getBizModel();
                ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, getModelCacheHelper(), filterMemberNumberList, bizModel, this.getCurrentEntityNumber(), this.getSpreadManager());
            }
            if (CollectionUtils.isNotEmpty(filterMemberNumberList)) {
                olapQuerySync.setFilterMemberNumberList(filterMemberNumberList);
            }

            List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
            List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
            // Float rows are pruned only when there are both resolved filters and queried float
            // rows; areas are matched by their index against the float group number.
            if (CollectionUtils.isNotEmpty(filterMemberNumberList) && CollectionUtils.isNotEmpty(floatRows)) {
                for (FloatRows floatRow : floatRows) {
                    Optional<MultiAreaManager> multiAreaManagerFind = multiAreaManager.stream().filter(x -> x.getAreaIndex().equals((floatRow.getNumber()))).findFirst();
                    if((CollectionUtils.isEmpty(floatRow.getFloatRows()) || !multiAreaManagerFind.isPresent())){
                        continue;
                    }
                    MultiAreaManager multiAreaManager1 = multiAreaManagerFind.get();
                    List<String> rowpartitionDims = multiAreaManager1.getRowpartitionDims();
                    if(CollectionUtils.isEmpty(rowpartitionDims)){
                        continue;
                    }

                    // 只保留维度全部在行上的过滤条件
                    List<Map<String, Set<String>>> needFilterCollection = new ArrayList<>(16);
                    // A filter is kept only when every one of its dimensions is a row partition
                    // dimension. With filter keys Account and Entity and row dimensions only
                    // Account, one key remains, which is fewer than two, so the filter is dropped.
                    // Empty filters are skipped.
                    for (Map<String, Set<String>> filter : filterMemberNumberList) {
                        Set<String> keys = new HashSet<>(filter.keySet());
                        if (keys.size() == 0) continue;
                        keys.retainAll(rowpartitionDims);
                        if (keys.size() == filter.size()) {
                            needFilterCollection.add(filter);
                        }
                    }
                    if (CollectionUtils.isEmpty(needFilterCollection)) {
                        continue;
                    }
                    // 遍历数据区域的行，如果所有筛选都过滤，则删除
                    List<FloatRows.FloatRow> floatRows1 = floatRow.getFloatRows();
                    Iterator<FloatRows.FloatRow> iterator = floatRows1.iterator();
                    while (iterator.hasNext()) {
                        FloatRows.FloatRow next = iterator.next();

                        // Collects one verdict per applicable filter; the row is removed only when
                        // every filter rejects it. If one filter rejects and another accepts, the
                        // set is {true, false} and the row stays.
                        Set<Boolean> needRemove = new HashSet<>(needFilterCollection.size());
                        for (Map<String, Set<String>> filterMap : needFilterCollection) {
                            boolean oneFilterNeedRemove = Boolean.FALSE;
                            // Column items are aligned with float dimensions by index. A dimension
                            // missing from the filter, or mapped to an empty set, never rejects
                            // the row.
                            for (int i = 0; i < floatRow.getFloatDims().size(); i++) {
                                String dimnumber = floatRow.getFloatDims().get(i);
                                if (rowpartitionDims.contains(dimnumber)) {
                                    Set<String> filterMembers = filterMap.get(dimnumber);
                                    String member = next.getColItems().get(i);
                                    if (CollectionUtils.isEmpty(filterMembers)) {
                                        continue;
                                    } else if (!filterMembers.contains(member)) {
                                        oneFilterNeedRemove = Boolean.TRUE;
                                        break;
                                    }
                                }
                            }
                            needRemove.add(oneFilterNeedRemove);
                        }
                        // 当前行被全部过滤掉时删除
                        if (!needRemove.contains(Boolean.FALSE)) {
                            iterator.remove();
                        }
                    }
                }
            }

            // Sorting, row sequence numbers and formula and title text all run on the pruned list,
            // before the size check and the layout.
            sortFloatRows(floatRows);

            FixReportTotalTitleService.setRowSeqAndRowForamt(floatRows, this.getSpreadManager(), this.getTemplateModel());
            // 更新公式说明词 和标题说明词
            TemplateFormulaSettingHelper.updateReportFormulaMap(this.getTemplateModel());
            TemplateTitleHelper.updateReportTitle(this.getTemplateModel());
            //先提前计算浮动的行数，判断是否超出导出最大值限制。
            judgeMaxExportSize(floatRows, multiAreaManager);
            // Lays out float members over rows 0 to 500000 and columns 0 to 50 in one call.
            refreshFloatMembers(new OlapQuerySync.ViewArea(0, MAX_REFRESH_ROWS, 0, 50), floatRows);
            removeRefreshRows();

            // Fills data in windows of batchRowSize rows up to 500000; with the default 1000 that
            // is 500 windows. Cancellation is checked when the loop counter is a multiple of 1000.
            // Each call passes null float rows, so the float layout done above is not repeated.
            if (isBatchRefreshRows()) {
                int index = 0;
                for (int i = 0; i < MAX_REFRESH_ROWS; i += batchRowSize) {
                    if(index++%1000==0) {
                        ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                    }
                    refreshCellData(new OlapQuerySync.ViewArea(i, i + batchRowSize, 0, 50), null);
                }
            } else {
                refreshCellData(new OlapQuerySync.ViewArea(0, MAX_REFRESH_ROWS, 0, 50), null);
            }
        }catch (Exception e){
            //导出最大值、导出取消、导出超时异常直接抛出，不打印日志
            if(e instanceof KDEpmExportMaxException
                    || e instanceof KDEpmExportCancelException
                    || e instanceof KDEpmExportTimeoutException){
                throw e;
            }else if(e instanceof KDBizException){
                throw new KDBizException(e.getMessage());
            }
            log.error("POIFixReportProcess firstRefreshData:"+e.getMessage(), e);
            String errorInfo = e.getMessage();
            // A blank message is replaced by the full throwable text so the user-facing error
            // still says something.
            if(org.apache.commons.lang3.StringUtils.isBlank(errorInfo)){
                errorInfo = ThrowableHelper.toString(e);
            }
            throw new KDBizException(ResManager.loadResFormat("模板“%1”导出数据查询多维数据时发生异常：%2。",
                    "POIFixReportProcess_01",
                    "epm-eb-formplugin",
                    getTemplateModel().getTemplateBaseInfo().getName(),
                    errorInfo));
        }
    }

    /**
     * 设置页面最大可导出数量的校验
     *
     * @param floatRows         每一个浮动行
     * @param multiAreaManagers 区域管理
     */
    private void judgeMaxExportSize(List<FloatRows> floatRows, List<MultiAreaManager> multiAreaManagers) {
        // Counts cells per float area as (float dimensions + column partition members) × float
        // rows, then passes the sum to the limit check. For example, 3 dimensions, 20 members and
        // 1000 rows give 3000 + 20000 = 23000. Areas with no rows, no dimensions, no matching area
        // or no column members add nothing, and an empty list skips the check.
        if (CollectionUtils.isNotEmpty(floatRows)) {
            //理论导出的最大单元格个数
            int totalCellSize = 0;
            for (FloatRows floatRow : floatRows) {
                Optional<MultiAreaManager> multiAreaManagerFind = multiAreaManagers.stream().filter(x -> x.getAreaIndex().equals((floatRow.getNumber()))).findFirst();
                if (CollectionUtils.isEmpty(floatRow.getFloatRows()) ||
                        CollectionUtils.isEmpty(floatRow.getFloatDims()) ||
                        !multiAreaManagerFind.isPresent()) {
                    continue;
                }
                MultiAreaManager areaManager = multiAreaManagerFind.get();
                if (CollectionUtils.isEmpty(areaManager.getColpartitionDimMems())) {
                    continue;
                }

                int rowCount = floatRow.getFloatRows().size();
                int floatCellCount = floatRow.getFloatDims().size() * rowCount;
                int dataCellCount = areaManager.getColpartitionDimMems().size() * rowCount;
                totalCellSize += floatCellCount + dataCellCount;
            }
            ExportExceptionHelper.getInstance().judgeMaxExportSize(totalCellSize, maxExportSize);
        }
    }

    /**
     * 根据指定行列对浮动单元格进行刷新计算
     *
     * @param viewArea 可视区域
     */
    @Override
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        if(!isRefreshData) {
            return;
        }
        // 报表不包含浮动时不处理
        if (!getSpreadManager().isHasFloat())
            return;
        if(floatRows == null || floatRows.isEmpty())
            return;

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer(), getTemplateModel(), false, true);
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
        // onlyone marks a single area; with several areas the overlap check decides how floats
        // expand.
        String areaOverLap = "onlyone";
        if (getTemplateModel().getAreaRanges().size() > 1) {
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        autoFloatHelper.setAreaOverLap(areaOverLap);
        autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
        // The number of rows the float layout may fill is the height of the view window.
        int rows = viewArea.getEndrow() - viewArea.getStartrow();
        autoFloatHelper.autoFloatByMember(floatRows, rows, true);
        cacheSpreadManager();

        // Rows that the template filter excludes are hidden instead of deleted, and the set is
        // logged first.
        Set<Integer> needHiddenByTemplateFilter = hiddenByTemplateFilter(floatRows, viewArea);
        if(CollectionUtils.isNotEmpty(needHiddenByTemplateFilter)) {
            CommonServiceHelper.handleLog(log, "needHiddenByTemplateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
            getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenByTemplateFilter), false);
        }
    }

    @Override
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        if(!isRefreshData) {
            return;
        }
        // A missing window, a missing template model or no area ranges leaves the sheet untouched.
        if (viewArea == null || getTemplateModel() == null || getTemplateModel().getAreaRanges() == null || getTemplateModel().getAreaRanges().isEmpty()) {
            return;
        }
        // 刷新浮动成员
        refreshFloatMembers(viewArea, floatRows);

        ReportMemberModel reportMemberModel = getAllDimensionMembers(viewArea);// 获得维度数据
        if (reportMemberModel == null)
            return;

        List<Map<String, Set<CellDimMember>>> allDimMems = reportMemberModel.getMemberList(); // mems
        if (allDimMems == null || allDimMems.size() <= 0)
            return;

        // The query is limited to this window and told which rows are already refreshed, so each
        // batch fetches only its own cells.
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), viewArea, getRefreshedRows(),
                allDimMems, reportMemberModel.getRowMemberRelList(), reportMemberModel.getColMemberRelMap(), getModelCacheHelper());

        // The report id comes from the page cache; IDUtils converts the cached string.
        olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        Set<Long> bizRuleSet = getBizRules(); // 业务规则查询
        if (bizRuleSet != null && bizRuleSet.size() > 0)
            olapQuerySync.setBizRules(bizRuleSet);

        // 预算执行
        olapQuerySync.setIsRuleExecution(isRuleExecution());
        //标记为导出
        olapQuerySync.setExport(true);
        Counter counter = new Counter();
        // The counter is filled while querying and then handed to refreshFixCellData together with
        // the fetched values.
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);
        olapQuerySync.refreshFixCellData(datas, counter);
        cacheSpreadManager();
    }

    @Override
    protected boolean outsideViewArea(Set<Integer> refreshedRows, int row, int relatedRow) {
        // The whole sheet counts as visible during export; only a negative related row is treated
        // as outside.
        return relatedRow < 0;
    }

    @Override
    public boolean isExportTemplate() {
        return exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    @Override
    public boolean isImportData() {
        return isImportData;
    }

    @Override
    public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber, boolean nameUniqueBoolean) {
        // A null member leaves the cell unchanged. When the flag is true the cell holds
        // number@name, for example 1001@Cash; otherwise it holds only the name.
        if (member != null) {
            if (nameUniqueBoolean) {
                c.setValue(memNumber + "@" + member.getName());
            } else {
                //视图中显示的是成员名称
                c.setValue(member.getName());
            }
        }
    }

    protected void setPanelVisible() {
        //导出节点过程不需要的逻辑
    }

    protected void iniControl() {
        //导出节点过程不需要的逻辑
    }

    @Override
    protected void hideOrShowMenu() {
        //导出节点过程不需要的逻辑
    }

    @Override
    public IEbSpreadManager getSpreadManager() {
        // Returns the instance held after the first successful read. It is deserialized only when
        // the cached serial contains areaManager; otherwise null is returned and the next call
        // tries again.
        if (this.ebSpreadManager != null) {
            return ebSpreadManager;
        }
        String serial = getPageCache().get("spread_mananger_cache_key");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(serial) && serial.contains("areaManager")) {
            ebSpreadManager = FixSpreadManagerSerializerUtil.read(templateModel.getTemplateBaseInfo().getId(), serial);
        }
        return ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        //导出不需要再放回缓存
    }

    public void cacheSpreadSelector() {
        //导出不需要再放回缓存
    }

    @Override
    public boolean beginSaveReportData() {
        // Builds a map from each page view dimension key to its selected member number and saves
        // the report data against those members.
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        Map<String, String> pageViewMemberMap = new HashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
            pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
        }
        return doSaveReportData(pageViewMemberMap);
    }

    public boolean isBatchRefreshRows() {
        return batchRefreshRows;
    }

    public void setBatchRefreshRows(boolean batchRefreshRows) {
        this.batchRefreshRows = batchRefreshRows;
    }

    public int getBatchRowSize() {
        return batchRowSize;
    }

    public void setBatchRowSize(int batchRowSize) {
        this.batchRowSize = batchRowSize;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        // Built lazily, once, from the workbook, fileName, sheetName and exportLogId held at the
        // time of the first call.
        if (this.spreadContainer == null) {
            this.spreadContainer = new POISpreadContainer(workbook, fileName, sheetName, exportLogId);
        }
        return this.spreadContainer;
    }

    private boolean isPOISpreadContainer() {
        if (!(getspreadContainer() instanceof POISpreadContainer)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param,
                                        Set<Long> seletedIds, boolean isQuickAddNew) {
        // Stores the F7 lookup result in the container's operation map under backFloatF7Scopes,
        // and reports false whatever the container type.
        if (isPOISpreadContainer()) {
            ((POISpreadContainer) spreadContainer).getOperateMaps().put("backFloatF7Scopes", getF7Result(dimNumber, f7Param));
        }
        return false;
    }

    @Override
    public Boolean checkDimNeedRelationFilter(String dim) {
        if(isImportData){
            return Boolean.FALSE;
        }
        return super.checkDimNeedRelationFilter(dim);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        //不需要移除单元格值
        cellValueEvent.setSetValueNull(false);
    }

    @Override
    public String getBizEntityNumber() {
        // A null export type marks the import path, which reports a localized import-data label
        // instead of the base entity number.
        if(exportTypeEnum == null){
            return ResManager.loadKDString("导入数据", "POIFixReportProcess_04", "epm-eb-formplugin");
        }
        return super.getBizEntityNumber();
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        // Filters are serialized into the page cache under the process id plus filterMemberCache;
        // a null or empty list leaves any earlier value in place.
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            //过滤条件放入缓存
            getPageCache().put(getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMemberMap));
        }
    }

    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        super.handleFilterHidden(filterMemberList);
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        // Reads back what setFilterMemberMap stored; when nothing is cached a new empty list is
        // returned, so callers never receive null.
        String filterInfoStr = getPageCache().get(getProcessId() + "filterMemberCache");
        if (org.apache.commons.lang3.StringUtils.isEmpty(filterInfoStr)) {
            return new ArrayList<>(16);
        } else {
            return (List<Map<String, List<MemberCondition>>>)
                    ObjectSerialUtil.deSerializedBytes(filterInfoStr);
        }
    }

    /**
     * Holds the metric member passed to afterEnumSpreadF7LookUpData; null until that hook first
     * runs.
     */
    private Member currentCellMetricMember = null;

    public Member getCurrentCellMetricMember() {
        return currentCellMetricMember;
    }

    @Override
    public void afterEnumSpreadF7LookUpData(Member metricMember) {
        super.afterEnumSpreadF7LookUpData(metricMember);
        // Recorded after the base hook runs, so getCurrentCellMetricMember returns the member from
        // the latest lookup.
        this.currentCellMetricMember = metricMember;
    }

    @Override
    protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
        //添加调用链日志，供后续追踪
        OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
        //标记为报表导入
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ReportImport));
    }

    @Override
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        // After the base replacement, the POI formula cells are evaluated again so their cached
        // results match the replaced values.
        super.replaceFormulaCellValue(displayTypeIndex);

        Map<String, Map<String, String>> formulaMap = this.getSpreadManager().getFormulaMap();
        if (formulaMap == null || formulaMap.size() <= 0) {
            return;
        }

        if (!isPOISpreadContainer()) {
            return;
        }

        POISpreadContainer poiSpreadContainer = (POISpreadContainer) this.getspreadContainer();
        Map<String, String> formulaCellsMap = poiSpreadContainer.getFormulaCellsMap();
        if (formulaCellsMap == null || formulaCellsMap.size() <= 0) {
            return;
        }

        XSSFFormulaEvaluator evaluator = poiSpreadContainer.getWorkbook().getCreationHelper()
                .createFormulaEvaluator();

        // 键为"行:列"，重新计算其中的公式单元格
        for (Map.Entry<String, String> entry : formulaCellsMap.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split(":");
            // Keys that do not split into exactly two parts are skipped, and so are missing rows.
            if (split.length != 2) {
                continue;
            }
            XSSFRow row = poiSpreadContainer.getSheet().getRow(Integer.parseInt(split[0]));
            if (row == null) {
                continue;
            }
            XSSFCell cell1 = row.getCell(Integer.parseInt(split[1]));
            // Cells that are missing or no longer formula cells are left alone, so evaluation runs
            // only on real formula cells.
            if (cell1 == null || cell1.getCellType() != CellType.FORMULA) {
                continue;
            }
            evaluator.evaluateFormulaCell(cell1);
        }
    }

    @Override
    protected void replaceOutAreaLinkInfoCellValue() {
        //导出Excel中暂无区域外的数据
    }
}
