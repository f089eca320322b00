/*
 * Runs a fixed report inside the analysis canvas on top of the standard fixed-report flow. Data
 * loading runs inside an analysis context, and menu, sandbox, page-view, workbook and prediction
 * work is handed to AnalysisReportHelper. Model id, box id, calc type and report model are held in
 * fields and mirrored into the page cache, so the getters can reload them when the field is null.
 * getChangeCell scans the value region of each multi-area and builds a BGCell with a full member
 * map for each edited numeric cell. It scales values by data unit, settles duplicate dimension
 * keys by update time, and groups the cells by area index together with that area's dimension
 * views.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 真正报表数据取数工程，外面套的一层自定义模板加载流程（分析画布）
 */
public class AnalysisFixReportProcess extends FixReportProcess implements IAnalysisReportProcess {
    /**
     * Lazy cache of the model id. setModelId also writes it to the page cache under KEY_MODEL_ID,
     * and getModelId reads it back from there when this is null.
     */
    protected Long modelId;
    protected Long boxId;
    protected AnalysisCanvasConstants.CalcType calcType;
    /**
     * Cached report model. setReportModel stores it as JSON in the page cache, and getReportModel
     * parses that JSON when the field is null.
     */
    protected ReportModel reportModel;
    /**
     * Kept only in memory and never in the page cache, so rebuildPageView sees null unless
     * setFilterDim was called on this instance.
     */
    protected Map<String, String> filterDim;
    /**
     * Kept only in memory and passed to AnalysisReportHelper.setWorkbookOptions.
     */
    protected Boolean designMode;

    public AnalysisFixReportProcess(IFormPlugin plugin) {
        super(plugin);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AnalysisReportHelper.addContextMenuItems(this);
    }

    @Override
    protected void firstRefreshData() {
        // The context is built before the try block. The finally block clears the OlapContext
        // analysis context even when none was set, so nothing set here stays in place after the
        // refresh.
        AnalysisContext analysisContext = AnalysisReportHelper.getAnalysisContext(this.getBoxId(), this.getReportModel(), this.getCalcType());
        try {
            if (analysisContext != null) {
                OlapContext.setAnalysisContext(analysisContext);
            }
            super.firstRefreshData();
        } finally {
            OlapContext.clearAnalysisContext();
        }
    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {
        // Same wrap as firstRefreshData, so virtual-model callbacks query with the same box,
        // report model and calc type.
        AnalysisContext analysisContext = AnalysisReportHelper.getAnalysisContext(this.getBoxId(), this.getReportModel(), this.getCalcType());
        try {
            if (analysisContext != null) {
                OlapContext.setAnalysisContext(analysisContext);
            }
            super.virtualModelCallBack(dataInfo);
        } finally {
            OlapContext.clearAnalysisContext();
        }
    }

    @Override
    protected void refreshOlapData(OlapQuerySync querySync, List<Map<String, Set<CellDimMember>>> srcDim) {
        // The sandbox is created before the parent runs the OLAP query.
        AnalysisReportHelper.createSandboxForRule(this);
        super.refreshOlapData(querySync,srcDim);
    }

    @Override
    public void spreadF7Click(int row, int col) {
        // F7 clicks on spread cells do nothing in this report.
        return;
    }

    protected void rebuildPageView() {
        AnalysisReportHelper.initPageViewDim(this, getReportModel(), filterDim);
    }

    @Override
    public void cellClick(SpreadSelector gcSpreadLoadEvent) {
        super.cellClick(gcSpreadLoadEvent);
        // Runs after the parent click handling, so these two items are removed from whatever menu
        // the parent left in place.
        getspreadContainer().deleteContextMenuItems(new String[]{"clearSelectArea", "relQueryExecuteRecord"});
    }

    @Override
    protected void setWorkbookOptions() {
        super.setWorkbookOptions();
        // The helper applies the canvas options after the parent defaults, so where both set the
        // same option, the helper's value wins.
        AnalysisReportHelper.setWorkbookOptions(this.designMode,this);
    }

    @Override
    public void viewComputeProcess(Object obj) {
        super.viewComputeProcess(obj);
        AnalysisReportHelper.viewComputeProcess(this);
    }

    public void predictData(Object obj) {
        // Delegates prediction with the current box id, which may be reloaded from the page cache.
        AnalysisReportHelper.predictData(this.getBoxId(),this);
    }

    /**
     * 获得变化的单元格数据
     * @return 返回变化的单元格数据
     */
    @Override
    public List<Map<String, Object>> getChangeCell() {
        // Default multiplier for every BigDecimal value, unless the cell's metric has its own unit
        // setting.
        BigDecimal dataUnit = OlapQuerySync.getDataUnit(getTemplateModel().getTemplateBaseInfo().getDataunit());
        // Keyed by metric number. A pair is used only when p1 is FALSE and p2 is not null.
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());
        IEbSpreadManager iEbSpreadMgr = getSpreadManager();
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimList = getModelCacheHelper().getDimensionList(datasetId);
        //页码维度
        String pageMetricNum = null;
        MetricDataTypeEnum pageMetricDataTypeEnum = MetricDataTypeEnum.CURRENCY;
        Map<String, String> pageViewMap = new HashMap<>(16);
        Map<String, PageViewDimMember> pageViewDims = iEbSpreadMgr.getPageViewDims();
        // A page-level Metric member sets the default metric and its data type. Every page
        // dimension is copied into pageViewMap, which seeds each cell's member map.
        for (Map.Entry<String, PageViewDimMember> pageViewDim : pageViewDims.entrySet()) {
            if ("Metric".equals(pageViewDim.getKey())) {
                pageMetricNum = pageViewDim.getValue().getNumber();
                pageMetricDataTypeEnum = MetricDataTypeEnum.getByIndex(getSpreadManager().getMetricDatatypeMap().get(pageMetricNum).intValue());
            }
            pageViewMap.put(pageViewDim.getKey(), pageViewDim.getValue().getNumber());
        }

        //隐藏的行列号
        List<Integer> hiddenRows = new ArrayList<>(16);
        List<Integer> hiddenCols = new ArrayList<>(16);

        // Hidden indexes come from page cache JSON with the keys row and col. They are compared in
        // sheet coordinates, so an area starting at row 5 checks data row 2 as row 7.
        String rowAndColInfoNotContains = getPageCache().get("hiddenRowAndColInfo");
        if (StringUtils.isNotEmpty(rowAndColInfoNotContains)) {
            Map<String, List<Integer>> rowColMap = SerializationUtils.fromJsonString(rowAndColInfoNotContains, Map.class);
            //不显示的行
            if (CollectionUtils.isNotEmpty(rowColMap.get("row"))) {
                hiddenRows = rowColMap.get("row");
            }
            //不显示的列
            if (CollectionUtils.isNotEmpty(rowColMap.get("col"))) {
                hiddenCols = rowColMap.get("col");
            }
        }

        // LinkedHashMap keeps the areas in scan order in the result. treeMap is shared by all
        // areas so cells with the same dimension key can be settled against each other.
        Map<String, List<BGCell>> partitionDatas = new LinkedHashMap<>(10);
        Map<String, BGCell> treeMap = new HashMap<>(128);
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int firstRow = valueAreaStart.getRow_start();
            int firstCol = valueAreaStart.getCol_start();
            String separtion = multiAreaManager.getAreaIndex();
            ISheet dsheet = multiAreaManager.getData().getDataSheet();
            int r = dsheet.getRealMaxRows();
            int c = dsheet.getRealMaxCols();
            // Both bounds are inclusive, so the last real row and column are scanned too.
            for (int i = dsheet.getValueAreaRowStart(); i <= r; i++) {
                Map<String, CellDimMember> rowDimMems = multiAreaManager.getRowpartitionDimMemsByRow(i);
                if (rowDimMems == null || rowDimMems.size() == 0 || hiddenRows.contains(firstRow + i)) {
                    continue;
                }
                boolean nulldata = true;
                for (int j = dsheet.getValueAreaColStart(); j <= c; j++) {
                    //--列维度
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(j);
                    if (coldims == null || coldims.size() == 0 || hiddenCols.contains(firstCol + j)) {
                        continue;
                    }
                    ECell cell = dsheet.getECellNotAdd(i, j);
                    // Cells marked for deletion are keyed as row + separator + col. They are kept
                    // even with a null value, so the cleared value is still sent.
                    String point = i + iEbSpreadMgr.getDeleteSepar() + j;
                    boolean isEmptyCell = multiAreaManager.getToDeleteData().contains(point);
                    if (nulldata && cell != null && cell.getValue() != null) {
                        nulldata = false;
                    }
                    // Skips cells that do not exist, and non-deleted cells with no value.
                    if (cell == null || (!isEmptyCell && cell.getValue() == null)) {
                        continue;
                    }
                    if (TemplateHelper.checkPropertyCell(cell)) {
                        continue;
                    }
                    // Each cell gets its own copy of the page map, so writing area, row and column
                    // members does not leak into other cells.
                    BGCell data = new BGCell(new HashMap(pageViewMap));
                    String metric = pageMetricNum;
                    MetricDataTypeEnum metricDataType = pageMetricDataTypeEnum;
                    Map<String, PageViewDimMember> pageDims = multiAreaManager.getAreaPageViewDims();
                    // Area page dimensions override the global page dimensions, including Metric.
                    for (Map.Entry<String, PageViewDimMember> areaPageDim : pageDims.entrySet()) {
                        if ("Metric".equals(areaPageDim.getKey())) {
                            metric = areaPageDim.getValue().getNumber();
                            metricDataType = MetricDataTypeEnum.getByIndex(getSpreadManager().getMetricDatatypeMap().get(metric).intValue());
                        }
                        data.getMemberMap().put(areaPageDim.getKey(), areaPageDim.getValue().getNumber());
                    }
                    //--行维度
                    boolean brk = false;
                    String memNumber = "";
                    for (Map.Entry<String, CellDimMember> rowEnty : rowDimMems.entrySet()) {
                        CellDimMember cellDimMember = rowEnty.getValue();
                        // A missing row member drops the cell unless it is a deleted cell. For a
                        // deleted cell the key gets the last non-empty number seen in this loop,
                        // or "", which the blank check later rejects.
                        if (cellDimMember == null || org.apache.commons.lang3.StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                            //删除的单元格维度也可能为空，此时不跳过
                            if (!isEmptyCell) {
                                brk = true;
                                break;
                            }
                        } else {
                            memNumber = cellDimMember.getDimMemberNumber();
                        }
                        // A row Metric member overrides the page metric. Its datatype index is
                        // turned into a string for getByIndex.
                        if (cellDimMember instanceof MetricCellDimMember) {
                            metric = cellDimMember.getDimMemberNumber();
                            metricDataType = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                        }
                        data.getMemberMap().put(rowEnty.getKey(), memNumber);
                    }
                    if (brk) {
                        continue;
                    }
                    // Column members are applied after row members, so a column Metric overrides a
                    // row Metric. A null column member drops the cell.
                    for (Map.Entry<String, CellDimMember> colEnty : coldims.entrySet()) {
                        CellDimMember cellDimMember = colEnty.getValue();
                        if (cellDimMember == null) { //列维度为空则跳过该单元格
                            brk = true;
                            break;
                        }
                        if (cellDimMember instanceof MetricCellDimMember) {
                            metric = cellDimMember.getDimMemberNumber();
                            metricDataType = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                        }
                        data.getMemberMap().put(colEnty.getKey(), cellDimMember.getDimMemberNumber());
                    }
                    // Drops cells that have any blank member or whose metric data type is not
                    // numeric.
                    if (brk || data.getMemberMap().values().stream().anyMatch(org.apache.commons.lang3.StringUtils::isBlank)
                            || !MetricDataTypeEnum.isNumber(metricDataType.getIndex())) {
                        continue;
                    }
                    // The same BGCell object is listed here and may be stored in treeMap, so value
                    // changes below show up in this list.
                    List<BGCell> datas = partitionDatas.computeIfAbsent(separtion, k -> new ArrayList<>(16));
                    datas.add(data);
                    Object value = cell.getValue();
                    if (value instanceof BigDecimal) {
                        // Example: value 12.5 with unit 10000 becomes 125000. A metric setting
                        // with p1 FALSE replaces the template unit, and a null unit leaves the
                        // value unscaled.
                        BigDecimal unit = dataUnit;
                        Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metric);
                        if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                            unit = unitSetting.p2;
                        }
                        if (unit != null) {
                            value = ((BigDecimal) value).multiply(unit);
                        }
                    }
                    data.setValue(value);
                    // The update time comes from the cell's "ut" user object.
                    data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                    String dimKey = data.getKey2(dimList);
                    // If the stored cell is newer, this cell takes its value and time. If this
                    // cell is newer, it replaces the map entry. For example, a cell with ut 5 seen
                    // after a cell with ut 9 takes the ut-9 value. If the order is reversed, the
                    // ut-9 cell only replaces the entry.
                    BGCell tmp = treeMap.computeIfAbsent(dimKey, k -> data);
                    //获取时间更新
                    if (tmp.getUpdateTime() > data.getUpdateTime()) {
                        data.setValue(tmp.getValue());
                        data.setUpdateTime(tmp.getUpdateTime());
                    } else if (tmp.getUpdateTime() < data.getUpdateTime()) {
                        treeMap.put(dimKey, data);
                    }
                }
            }
            // The data-changed flag of each area is cleared once that area has been scanned.
            multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
        }

        Map<String, Long> dimensionViews = iEbSpreadMgr.getDimemsionViews();
        // Each result entry pairs an area's view ids, resolved from its area index, with that
        // area's cells.
        return partitionDatas.entrySet().stream().map(e -> {
            String partion = e.getKey();
            Map<String, Long> viewMap = DimensionViewServiceHelper.getViewIds(dimensionViews, partion);
            return ImmutableMap.of("view", viewMap, "data", e.getValue());
        }).collect(Collectors.toList());
    }

    @Override
    public String getSpreadKey() {
        return "spreadap";
    }

    @Override
    public void setReportModel(ReportModel reportModel) {
        this.reportModel = reportModel;
        // Stored as JSON so getReportModel can rebuild the model after the field is lost.
        this.getPageCache().put("reportModel",JSON.toJSONString(reportModel));
    }

    public ReportModel getReportModel() {
        if(reportModel == null){
            reportModel = JSON.parseObject(this.getPageCache().get("reportModel"),ReportModel.class);
        }
        return reportModel;
    }

    @Override
    public void setFilterDim(Map<String,String> filterDim) {
        this.filterDim = filterDim;
    }

    @Override
    public void setModelId(Long modelId){
        this.modelId = modelId;
        // A null id fails at toString before anything is written to the cache.
        this.getPageCache().put("KEY_MODEL_ID",modelId.toString());
    }

    @Override
    public Long getModelId(){
        if(modelId == null){
            modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        }
        return  modelId;
    }

    @Override
    public void setBoxId(Long boxId) {
        this.boxId = boxId;
        this.getPageCache().put("usedBoxId",boxId.toString());
    }

    public Long getBoxId(){
        if(boxId == null){
            boxId = IDUtils.toLong(this.getPageCache().get("usedBoxId"));
        }
        return  boxId;
    }

    @Override
    public void setCalcType(AnalysisCanvasConstants.CalcType calcType) {
        this.calcType = calcType;
        getPageCache().put("calcType", calcType.name());
    }

    public AnalysisCanvasConstants.CalcType getCalcType(){
        if(this.calcType == null){
            // Rebuilt from the enum name that setCalcType stored in the page cache.
            this.calcType =  AnalysisCanvasConstants.CalcType.find(
                    getPageCache().get("calcType"));
        }
        return this.calcType;
    }

    @Override
    public void setDesignMode(Boolean designMode) {
        this.designMode = designMode;
    }

    @Override
    public void sendMsg(IFormView pageView, CommandParam param) {
        // The message and the form action both go to the parent of pageView, not to pageView
        // itself.
        super.sendMsg(pageView.getParentView(),param);
        getView().sendFormAction(pageView.getParentView());
    }
}
