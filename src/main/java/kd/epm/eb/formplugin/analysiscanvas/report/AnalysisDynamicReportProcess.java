/*
 * Runs the analysis canvas report on top of the standard dynamic report and adds canvas state: box
 * ID, model ID, calculation type, report model, filter dimensions and design mode. Data loading
 * entry points set an AnalysisContext on OlapContext for the parent call and clear it afterwards.
 * Refreshes add a sandbox rule first. Page view, workbook options, context menu items and compute
 * handling go to AnalysisReportHelper. getChangeCell walks the sheet's value area and groups
 * numeric cell values by row and column partition, each group paired with its dimension view IDs.
 * Four setters also write their value to the page cache, and the matching getters reload from the
 * cache when the field is null. filterDim and designMode live only in fields.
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
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 报表动态表实现
 */
public class AnalysisDynamicReportProcess extends DynamicReportProcess implements IAnalysisReportProcess{
    /**
     * Kept in the page cache under "KEY_MODEL_ID" by setModelId, and reloaded from there by
     * getModelId.
     */
    protected Long modelId;
    protected Long boxId;
    protected AnalysisCanvasConstants.CalcType calcType;
    protected ReportModel reportModel;
    /**
     * Held only in memory, so it is null unless setFilterDim was called on this instance. It is
     * passed to initPageViewDim when the page view is rebuilt.
     */
    protected Map<String, String> filterDim;
    /**
     * Held only in memory and passed to the helper in setWorkbookOptions; it may be null if
     * setDesignMode was never called.
     */
    protected Boolean designMode;

    public AnalysisDynamicReportProcess(IFormPlugin parentPlugin) {
        super(parentPlugin);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The canvas context menu items are added after the parent has finished creating the new
        // data.
        AnalysisReportHelper.addContextMenuItems(this);
    }

    @Override
    protected void firstRefreshData() {
        // The context is built before the try. When the helper returns null, the parent runs
        // without one, but the finally block still clears OlapContext. This way no context stays
        // set after the call, even if the parent throws.
        AnalysisContext analysisContext = AnalysisReportHelper.getAnalysisContext(getBoxId(), getReportModel(), getCalcType());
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
        // Same context wrapping as firstRefreshData, applied to the virtual model callback.
        AnalysisContext analysisContext = AnalysisReportHelper.getAnalysisContext(getBoxId(), getReportModel(), getCalcType());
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
    protected void refreshOlapData(OlapQuerySync olapQuerySync) {
        // 数据刷新时，添加沙箱隔离规则
        AnalysisReportHelper.createSandboxForRule(this);
        // The sandbox rule is created before the parent queries OLAP, so the refresh runs with it
        // in place.
        super.refreshOlapData(olapQuerySync);
    }

    @Override
    protected void rebuildPageView() {
        // Replaces the parent's page view building entirely: the parent is not called, and the
        // page dimensions come from the report model and filterDim.
        AnalysisReportHelper.initPageViewDim(this,getReportModel(),filterDim);
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
        // Runs after the parent's click handling, so these two menu entries are removed even if
        // the parent offers them.
        this.getspreadContainer().deleteContextMenuItems(new String[]{"clearSelectArea", "relQueryExecuteRecord"});
    }

    @Override
    protected void setWorkbookOptions() {
        super.setWorkbookOptions();
        // The helper runs after the parent, so its workbook options are applied last.
        AnalysisReportHelper.setWorkbookOptions(designMode,this);
    }

    @Override
    public void viewComputeProcess(Object args) {
        super.viewComputeProcess(args);
        AnalysisReportHelper.viewComputeProcess(this);
    }

    public void predictData(Object args) {
        // args is ignored; the prediction uses only the box ID and this process.
        AnalysisReportHelper.predictData(getBoxId(),this);
    }

    @Override
    public List<Map<String, Object>> getChangeCell() {
        BgTemplate templateBaseInfo = this.getTemplateModel().getTemplateBaseInfo();
        // Template-level data unit. It is used for any metric that has no usable unit setting of
        // its own.
        BigDecimal templateUnit = OlapQuerySync.getDataUnit(templateBaseInfo.getDataunit());
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(this.getTemplateModel());

        IEbSpreadManager ebSpreadManager = getSpreadManager();

        //获取维度集
        Long datasetId = templateBaseInfo.getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);

        // The metric type defaults to CURRENCY. A Metric member on the page view replaces it, and
        // a metric member on a row or column can replace it per cell.
        MetricDataTypeEnum pageMetricDataTypeEnum = MetricDataTypeEnum.CURRENCY;
        //收集页面维度成员
        Map<String, String> pageViewMemberMap = new HashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> pageViewDim : ebSpreadManager.getPageViewDims().entrySet()) {
            if ("Metric".equals(pageViewDim.getKey())) {
                String pageMetricNumber = pageViewDim.getValue().getNumber();
                pageMetricDataTypeEnum = MetricDataTypeEnum.getByIndex(this.getSpreadManager().getMetricDatatypeMap().get(pageMetricNumber).intValue());
            }
            pageViewMemberMap.put(pageViewDim.getKey(), pageViewDim.getValue().getNumber());
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

        //获取隐藏行列信息，跳过隐藏行列
        String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
        List<Integer> hiddenRow = new ArrayList<>(16);
        List<Integer> hiddenCol = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(hiddenInfo)) {
            Map<String, List<Integer>> map = SerializationUtils.fromJsonString(hiddenInfo, Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row"))) {
                hiddenRow = map.get("row");
            }
            if (CollectionUtils.isNotEmpty(map.get("col"))) {
                hiddenCol = map.get("col");
            }
        }

        //收集到的单元格信息
        Map<String, List<BGCell>> partitionCells = new LinkedHashMap<>(10);
        Map<String, BGCell> cellMap = new HashMap<>(128);
        // The bounds are inclusive, from the value area start through the real maximum row and
        // column.
        for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
            Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            // Rows with no row dimension members carry no data cell and are skipped.
            if (rowdims == null || rowdims.size() == 0) {
                continue;
            }
            if (hiddenRow.contains(row)) {
                continue;
            }
            for (int col = sheet.getValueAreaColStart(); col <= sheet.getRealMaxCols(); col++) {
                Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0) {
                    continue;
                }
                if (hiddenCol.contains(col)) {
                    continue;
                }
                ECell cell = sheet.getECellNotAdd(row, col);
                // Cells marked for deletion are keyed as row + delete separator + col.
                boolean isDelete = ebSpreadManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                // A cell is skipped if it does not exist, is locked, or has a null value and is
                // not marked for deletion. A deleted cell therefore still passes through with a
                // null value.
                if (cell == null || !isDelete && cell.getValue() == null || isLockedCell(row, col)) {
                    continue;
                }
                String rowPartition = "";
                String colPartition = "";
                // Each cell starts from a copy of the page members. Row members and then column
                // members overwrite entries with the same dimension key.
                BGCell data = new BGCell(new HashMap(pageViewMemberMap));
                String metricNumber = null;
                MetricDataTypeEnum metricDataTypeEnum = pageMetricDataTypeEnum;
                for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                    CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
                        metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                    // When several row members exist, the partition of the last one iterated is
                    // kept; the same holds for columns.
                    rowPartition = cellDimMember.getPartition();
                }
                // Column members are read after row members, so a metric on the column overrides
                // one on the row.
                for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                    CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
                        metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                    colPartition = cellDimMember.getPartition();
                }
                // 只收集数字指标格式的单元格数据
                if (!MetricDataTypeEnum.isNumber(metricDataTypeEnum.getIndex())) {
                    continue;
                }
                // Cells are grouped under the key rowPartition + "@" + colPartition, for example
                // "r1@c1". LinkedHashMap keeps the groups in first-seen order.
                List<BGCell> cells = partitionCells.computeIfAbsent(rowPartition + "@" + colPartition, k -> new ArrayList<BGCell>(16));
                Object value = cell.getValue();
                if (value instanceof BigDecimal) {
                    // A metric's own unit replaces the template unit only when its setting has p1
                    // FALSE and a non-null p2. For example, 12.5 with a unit of 1000 becomes
                    // 12500. Non-BigDecimal values are not scaled.
                    BigDecimal unit = templateUnit;
                    Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
                    if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                        unit = unitSetting.p2;
                    }
                    if (unit != null) {
                        value = ((BigDecimal) value).multiply(unit);
                    }
                }
                data.setValue(value);
                data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                String cellKey = data.getKey2(dimensions);
                // cellMap tracks the newest cell for each dimension key across all partitions. If
                // the stored cell is newer, this cell takes its value and time. If this cell is
                // newer, it replaces the map entry. Example: a first copy with ut 100 and a second
                // with ut 200 leaves the second in the map.
                BGCell otherCell = cellMap.computeIfAbsent(cellKey, k -> data);
                // 相同单元格以更新时间较新的值为准
                if (otherCell.getUpdateTime() > data.getUpdateTime()) {
                    data.setValue(otherCell.getValue());
                    data.setUpdateTime(otherCell.getUpdateTime());
                } else if (otherCell.getUpdateTime() < data.getUpdateTime()) {
                    cellMap.put(cellKey, data);
                }
                cells.add(data);
            }
        }

        // Each group's view IDs come from the row partition first and then the column partition.
        // Column entries override row entries with the same key.
        return partitionCells.entrySet().stream().map(entry -> {
            String[] partition = entry.getKey().split("@");
            String rowPart = partition[0];
            String colPart = partition[1];
            List<BGCell> cells1 = entry.getValue();
            if (CollectionUtils.isEmpty(cells1)) {
                return null;
            }
            Map<String, Long> viewMap = new HashMap<>(20);
            viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(), rowPart));
            viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(), colPart));
            return ImmutableMap.of("view", viewMap, "data", cells1);
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public String getSpreadKey() {
        // The spreadsheet control key is fixed to "spreadap".
        return "spreadap";
    }

    @Override
    public void setReportModel(ReportModel reportModel) {
        this.reportModel = reportModel;
        // The model is stored as JSON under "reportModel". getReportModel parses it back when the
        // field is null.
        this.getPageCache().put("reportModel", JSON.toJSONString(reportModel));
    }

    public ReportModel getReportModel() {
        if (reportModel == null) {
            reportModel = JSON.parseObject(this.getPageCache().get("reportModel"), ReportModel.class);
        }
        return reportModel;
    }

    @Override
    public void setFilterDim(Map<String, String> filterDim) {
        this.filterDim = filterDim;
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
        // Stored as a string under "KEY_MODEL_ID" and read back with IDUtils.toLong.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public Long getModelId() {
        if (modelId == null) {
            modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        }
        return modelId;
    }

    @Override
    public void setBoxId(Long boxId) {
        this.boxId = boxId;
        // Stored under "usedBoxId". getBoxId is what the context and prediction calls use.
        this.getPageCache().put("usedBoxId", boxId.toString());
    }

    public Long getBoxId() {
        if (boxId == null) {
            boxId = IDUtils.toLong(this.getPageCache().get("usedBoxId"));
        }
        return boxId;
    }

    @Override
    public void setCalcType(AnalysisCanvasConstants.CalcType calcType) {
        this.calcType = calcType;
        // Stored by enum name. getCalcType restores it through CalcType.find when the field is
        // null.
        this.getPageCache().put("calcType", calcType.name());
    }

    public AnalysisCanvasConstants.CalcType getCalcType() {
        if (calcType == null) {
            calcType = AnalysisCanvasConstants.CalcType.find(this.getPageCache().get("calcType"));
        }
        return calcType;
    }

    @Override
    public void setDesignMode(Boolean designMode) {
        this.designMode = designMode;
    }

    @Override
    public void sendMsg(IFormView currView, CommandParam cmd) {
        // The message goes to the parent view, and then this view sends the parent view's form
        // actions.
        super.sendMsg(currView.getParentView(), cmd);
        getView().sendFormAction(currView.getParentView());
    }
}
