/*
 * Runs a non-fixed report through the inherited DynamicReportProcess flow against a spread
 * container that writes to a POI workbook, for export and, when the import flag is set, for
 * import. The container is either passed in or built lazily from the workbook, file name, sheet
 * name and export log id. Data refresh walks the sheet's rows in one area or in row batches, sums
 * the number of values each OLAP query loads and checks that sum against an export limit. The
 * control, menu, panel and spread-manager caching hooks are left empty. Filter conditions are kept
 * serialized in the page cache under a key built from the process id.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>
 * 非固定报表的poi流程
 *
 */
public class POIDynamicReportProcess extends DynamicReportProcess {

    private XSSFWorkbook workbook = null;
    private String fileName = null;
    private String sheetName = null;
    /**
     * When true, firstRefreshData queries rows in slices of batchRowSize instead of in a single
     * area.
     */
    private boolean batchRefreshRows = false;
    private int batchRowSize = 1000;
    /**
     * When false, both firstRefreshData and refreshCellData return at once, so no OLAP data is
     * read.
     */
    private boolean isRefreshData = true;
    private boolean isImportData = false;
    /**
     * Passed to the lazily built POISpreadContainer; the three-argument constructor leaves it
     * null.
     */
    private Long exportLogId;
    /**
     * Upper limit handed to the export size check after the first refresh; the five-argument
     * constructor replaces the default.
     */
    private int maxExportSize = 500000;

    public POIDynamicReportProcess(ISpreadContainer spreadContainer, String sheetName, boolean isRefreshData) {
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
    }

    /**
     * DataExportCommand uses this constructor for dynamic templates and passes its export log id
     * and a limit of 500000.
     */
    public POIDynamicReportProcess(Long exportLogId, ISpreadContainer spreadContainer, String sheetName, boolean isRefreshData, int maxExportSize) {
        this.exportLogId = exportLogId;
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
        this.maxExportSize = maxExportSize;
    }


    @Override
    public boolean isImportData() {
        return isImportData;
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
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

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    @Override
    public void initialize() {
        initService();
    }


    /**
     * The page-cache flag exists only while the inherited style resolution runs and is removed
     * afterwards, so later calls don't see it; during import the inherited step is skipped and the
     * flag is only set and cleared.
     */
    @Override
    protected void beforeResolveStyles() {
        getPageCache().put("isExport", "true");

        if (!isImportData) {
            super.beforeResolveStyles();
        }

        getPageCache().remove("isExport");

    }

    /**
     * Left empty, like hideOrShowMenu and setPanelVisible below, so the inherited control, menu
     * and panel steps do nothing in this process.
     */
    protected void iniControl() {
    }

    @Override
    protected void hideOrShowMenu() {
    }

    protected void setPanelVisible() {
    }

    @Override
    protected void rebuildPageView() {

        ITemplateModel templateModel = getTemplateModel();

        // Cache variables for the report spread type are set before the panel is drawn.
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());

        // The draw gets no first argument, does not lock the page, checks permissions, and takes
        // its default members, extra filter, drill-through key and system variable members from
        // this process.
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel, getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setNeedCheckPerm(true);
        pageViewPanelDraw.setShowHideDim(false);  //隐藏维度
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.setSysCurVarMemberMap(getSysCurVarMemberMap());
        pageViewPanelDraw.build();
    }

    @Override
    protected void firstRefreshData() {
        if (!isRefreshData) {
            return;
        }


        // Cleared first so that rows marked as refreshed by an earlier run are queried again.
        removeRefreshRows();  //初始化,删除已刷新的行信息
        // The last row index is one less than the sheet's real row count; columns 0 to 50 are read
        // in every area.
        int r = getSpreadManager().getEbook().getSheet(0).getRealMaxRows() - 1;// 行
        if (this.isBatchRefreshRows()) {
            // Example with batchRowSize 1000 and r 2500: the areas are rows 0-1000, 1000-2000 and
            // 2000-2500, with the last end clipped to r.
            for (int i = 0; i < r; i = i + batchRowSize) {
                int endRow = i + batchRowSize;
                if (endRow > r) {
                    endRow = r;
                }
                refreshCellData(new OlapQuerySync.ViewArea(i, endRow, 0, 50));
            }
        } else {
            refreshCellData(new OlapQuerySync.ViewArea(0, r, 0, 50));
        }
        // Hands the value count summed over all areas, together with maxExportSize, to the shared
        // export size check.
        ExportExceptionHelper.getInstance().judgeMaxExportSize(totalValueSize, maxExportSize);
    }


    /**
     * Running count of the values returned by every OLAP query this instance has made; nothing in
     * this class resets it.
     */
    private int totalValueSize = 0;

    @Override
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {

        if (!isRefreshData) {
            return;
        }
        if (viewArea == null) {
            return;
        }


        // Collects the dimension members and the row and column member relations for the area; a
        // null result skips the query, but the area is still cached as refreshed below.
        ReportMemberModel reportMemberModel = getAllDimensionMembers(viewArea);
        if (reportMemberModel != null) {
            List<Map<String, Set<CellDimMember>>> alldimensionWithMembers = reportMemberModel.getMemberList();
            // If all data is already refreshed, or there is no member list, the method returns
            // before the rows are cached as refreshed.
            if (allDataIsRefresh) {
                return;
            } else if (alldimensionWithMembers == null) {
                return;
            }
            OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), viewArea,
                    getRefreshedRows(), alldimensionWithMembers, reportMemberModel.getRowMemberRelList(), reportMemberModel.getColMemberRelMap(), getModelCacheHelper());
            // The report id comes from the page-cache entry that DataExportCommand writes for each
            // request.
            olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());
            Set<Long> bizRuleSet = getBizRules();
            // Business rules are passed on only when at least one exists.
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            olapQuerySync.setIsRuleExecution(isRuleExecution());
            olapQuerySync.setExport(true);
            // Runs in export mode; the returned count feeds the export size check in
            // firstRefreshData.
            int dataSize = olapQuerySync.refreshCellData(false);
            totalValueSize = totalValueSize + dataSize;
        }

        cacheRefreshRows(viewArea);
        cacheSpreadManager();
    }

    /**
     * Left empty, so a refresh never writes the spread manager back to a cache.
     */
    @Override
    public void cacheSpreadManager() {
    }

    @Override
    public boolean beginSaveReportData() {
        // Maps each page-view dimension key to the number of its selected member and passes that
        // map to doSaveReportData.
        Map<String, String> pageViewMemberMap = new HashMap<>(16);
        for (final Map.Entry<String, PageViewDimMember> pageviewdim : this.ebSpreadManager.getPageViewDims().entrySet()) {
            pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
        }
        return doSaveReportData(pageViewMemberMap);
    }

    @Override
    protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
        // Tags the trace with the template number and marks the save as a report import for OLAP
        // data auditing.
        OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
        OlapContext.setSaveDataContext(
                new SaveDataContext(OlapDataAuditEventEnum.ReportImport)
        );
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
        // The container is built on first use, so the workbook, file name and sheet name must be
        // set before this call when no container was given; later changes to them don't reach an
        // existing container.
        if (spreadContainer == null) {
            spreadContainer = new POISpreadContainer(workbook, fileName, sheetName, exportLogId);
        }
        return spreadContainer;
    }

    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        // Set after the super call so that this value replaces whatever the inherited handler set.
        cellValueEvent.setSetValueNull(false);   //不清空单元格
    }

    @Override
    public String getBizEntityNumber() {
        // With no sheet name, the localized import-data label is used as the entity number instead
        // of the inherited one.
        if (StringUtils.isEmpty(sheetName)) {
            return ResManager.loadKDString("导入数据","POIFixReportProcess_04",
                    "epm-eb-formplugin");
        }
        return super.getBizEntityNumber();
    }
    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        // A null or empty list leaves any filter cached earlier in place; the key matches the one
        // read in getFilterWithFilterAndCentralized.
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            getPageCache().put(getProcessId() + "filterMemberCache",
                    ObjectSerialUtil.toByteSerialized(filterMemberMap));
        }
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        String filterInfoStr =
                getPageCache().get(getProcessId() + "filterMemberCache");
        // When no filter is cached, a new empty list is returned rather than null.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(filterInfoStr)) {
            return new ArrayList<>(16);
        }
        return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfoStr);
    }

    /**
     * Metric member from the latest F7 lookup enumeration, recorded after the inherited handling
     * has run.
     */
    private Member currentCellMetricMember = null;

    public Member getCurrentCellMetricMember() {
        return currentCellMetricMember;
    }


    @Override
    public void afterEnumSpreadF7LookUpData(Member metricMember){
        super.afterEnumSpreadF7LookUpData(metricMember);
        currentCellMetricMember = metricMember;
    }
    @Override
    protected void setEnumStyle() {
        // Row groups go through setFListCellsByRow and column groups through setFListCellsByCol,
        // for plain and F7 enumerations alike; empty groups are skipped and a missing context does
        // nothing.
        SpreadStyleControlContext spreadStyleControlContext = this.getSpreadStyleControlContext();
        if (spreadStyleControlContext == null) {
            return;
        }
        if (spreadStyleControlContext.getRowEnumCells().size() > 0) {
            this.getspreadContainer().setFListCellsByRow(spreadStyleControlContext.getRowEnumCells(), true, true);
        }
        if (spreadStyleControlContext.getColEnumCells().size() > 0) {
            this.getspreadContainer().setFListCellsByCol(spreadStyleControlContext.getColEnumCells(), true, true);
        }
        if (spreadStyleControlContext.getRowF7EnumCells().size() > 0) {
            this.getspreadContainer().setFListCellsByRow(spreadStyleControlContext.getRowF7EnumCells(), true, true);
        }
        if (spreadStyleControlContext.getColF7EnumCells().size() > 0) {
            this.getspreadContainer().setFListCellsByCol(spreadStyleControlContext.getColF7EnumCells(), true, true);
        }
    }
}
