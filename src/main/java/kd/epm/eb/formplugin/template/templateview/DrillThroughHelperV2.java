/*
 * Builds a drill-through template model from the cells selected in a spreadsheet. Row dimension
 * members of the selected rows become page members, or column members where the rows disagree, and
 * each selected column becomes its own column partition. transforRowDimIntoPageDim walks the
 * selected rows and fills the fields: per-column row maps, row views and the dimensions to move
 * into columns. getTemplateModel then checks the selection, resets the layout, settles views,
 * builds column partitions from those fields and decides whether the metric stays on rows. Without
 * the earlier call the fields are empty and no row member reaches the columns.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

import org.jetbrains.annotations.NotNull;

/**
 * Instances hold state between the two public calls, and the shown code never clears the maps, so
 * reusing an instance adds onto earlier results.
 */
public class DrillThroughHelperV2 extends DrillThroughHelper {

    /**
     * Column index to the distinct dimension-to-member maps of the selected rows crossing that
     * column; equal maps collapse in the set, and single-valued dimensions are later stripped from
     * each map.
     */
    private Map<Integer, LinkedHashSet<Map<String, String>>> rowWithColDimMemberMap = new HashMap<>(16);
    /**
     * Dimensions whose members differ across the selected rows, plus the metric when any selected
     * row carries one; putRowMembertoCol ignores every other dimension in the row maps.
     */
    private Set<String> needAddColDim = new HashSet<>(16);
    /**
     * Column index to the view id of each non-metric row dimension, taken from the first selected
     * row that supplies it; used to look up row members when they are added to that column.
     */
    private Map<Integer, Map<String, Long>> rowWithColDimViewMap = new HashMap<>(16);
    /**
     * Dimension number to the view id of row dimensions; a later row overwrites an earlier one,
     * and these entries override all others in initDimensionViews.
     */
    private Map<String, Long> rowMap = new HashMap<>(16);

    public DrillThroughHelperV2(SpreadSelector spreadSelector, IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        super(spreadSelector, ebSpreadManager, templateModel);
    }

    /**
     * Passes when at least one selection's top-left cell lies in the first sheet's value area:
     * with that area starting at row 3, column 2, a selection starting at row 3, column 2 passes,
     * one starting at row 1, column 5 fails. Only starting cells are checked. initDimensionViews
     * must precede collectSelectColdims, since it deletes every key containing "_c" and would drop
     * the "_c0" views that step writes. The metric check runs last because putRowMembertoCol may
     * have moved the metric to columns.
     */
    @Override
    public DrillThroughHelperV2 getTemplateModel() {
        // 判断是否选中了有效数值单元格
        boolean haValidationCell = false;
        for (SpreadSelector mulSelection : this.spreadSelector.getMulSelections()) {
            if (mulSelection.getStartRow() >= this.ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart()
                    && mulSelection.getStartCol() >= this.ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart()) {
                haValidationCell = true;
                break;
            }
        }
        if (!haValidationCell) {
            throw new KDBizException(ResManager.loadKDString("请选择有效数值的单元格。", "DrillThroughHelper_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        // 所有清除
        clearPartition();
        // 维度视图赋值
        initDimensionViews();
        // 收集所选列的列维成员，生成列分区
        collectSelectColdims();

        resolveMetricNotInCol();
        return this;
    }

    /**
     * Expects at least one row partition, since get(0) fails on an empty list. The kept partition
     * loses its dimension entries but keeps its metric members; when putRowMembertoCol has set the
     * flag to false, the row partitions are left empty.
     */
    private void resolveMetricNotInCol() {
        // 指标在行或未确定时保留行分区；指标在页面维中时转到行上
        List<RowColPartition> rowPartition = templateModel.getPartitionSetting().getRowPartition();
        Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
        // The first partition is held before the list is cleared so the same object can be
        // re-added below.
        RowColPartition rowColPartition = rowPartition.get(0);
        rowColPartition.getRowColDimensionEntries().clear();
        templateModel.getPartitionSetting().getRowPartition().clear();
        if (metricInRow == null || metricInRow) {
            templateModel.getPartitionSetting().getRowPartition().add(rowColPartition);
            // The page member is looked up with view 0; if it is not found, the page entry is
            // still removed and the flag still set to true.
            if (metricInRow == null && ebSpreadManager.getPageViewDims().containsKey(SysDimensionEnum.Metric.getNumber())) {
                IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
                PageViewDimMember pageViewDimMember = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, pageViewDimMember.getNumber());
                if (member != null) {
                    metricDimMmeber.setName(member.getName());
                    metricDimMmeber.setNumber(member.getNumber());
                    rowColPartition.getMetricDimMmebers().add(metricDimMmeber);
                }
                Optional<IPageDimensionEntry> first = templateModel.getPagemembentry().stream().filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst();
                if (first.isPresent()) {
                    templateModel.getPagemembentry().remove(first.get());
                }
                templateModel.getAreaRangeEntry().setMetricInRow(true);
            }
        }
    }

    /**
     * The template's view map keys views by dimension plus partition suffix and is changed in
     * place. Every selected row and column is checked for consistent views, then every suffixed
     * key is deleted and the spread manager's views are copied in.
     */
    private void initDimensionViews() {
        // 维度_r0 视图id
        if (this.templateModel != null && templateModel.getDimemsionViews() != null) {

            Map<String, Long> tempDimViews = templateModel.getDimemsionViews();

            Map<String, Long> partDimViews = new HashMap<>(16);

            // Substring match: any key containing "_r" counts as a row partition key, and any
            // containing "_c" as a column one.
            Set<String> rowPartViewKeys = tempDimViews.keySet().stream().filter(e -> e.contains("_r")).collect(Collectors.toSet());

            Set<String> colPartViewKeys = tempDimViews.keySet().stream().filter(e -> e.contains("_c")).collect(Collectors.toSet());
            if (rowPartViewKeys.size() > 0) {
                for (SpreadSelector mulSelection : spreadSelector.getMulSelections()) {
                    int row = mulSelection.getStartRow();
                    int maxrow = mulSelection.getEndRow();
                    for (; row <= maxrow; row++) {
                        handleRowAndColView(tempDimViews, partDimViews, this.ebSpreadManager.getRowpartitionDimMemsByRow(row));
                    }
                }
                rowPartViewKeys.forEach(e -> {
                    Long l = tempDimViews.remove(e);
                });
            }

            if (colPartViewKeys.size() > 0) {
                for (SpreadSelector mulSelection : spreadSelector.getMulSelections()) {
                    int col = mulSelection.getStartCol();
                    int maxcol = mulSelection.getEndCol();
                    for (; col <= maxcol; col++) {
                        handleRowAndColView(tempDimViews, partDimViews, this.ebSpreadManager.getColpartitionDimMemsByCol(col));
                    }
                }
                colPartViewKeys.forEach(e -> {
                    Long l = tempDimViews.remove(e);
                });
            }
            tempDimViews.putAll(this.ebSpreadManager.getDimemsionViews());

            // rowMap is applied last, so for a dimension found in both sources the row view wins.
            if (!(rowMap.isEmpty())) {
                tempDimViews.putAll(rowMap);
            }
        }
    }

    /**
     * partDimViews is shared by every row and column of one initDimensionViews call. Example: a
     * row whose Entity is in partition r0 records the view of "Entity_r0", say 100; a later cell
     * whose Entity is in r1 with "Entity_r1" mapped to 200 throws, while 100 again passes.
     * Dimensions with no suffixed entry are skipped, and null or empty input does nothing.
     */
    private void handleRowAndColView(Map<String, Long> tempDimViews, Map<String, Long> partDimViews, Map<String, CellDimMember> rowpartitionDimMemsByRow) {
        // 记录所选行、列的所有维度及其视图
        if (rowpartitionDimMemsByRow != null && rowpartitionDimMemsByRow.size() > 0) {
            // 维度视图按维度加分区后缀取值，不同分区的同一维度视图须一致
            for (Map.Entry<String, CellDimMember> entry : rowpartitionDimMemsByRow.entrySet()) {
                String partViewKey = entry.getKey() + "_" + entry.getValue().getPartition();
                if (tempDimViews.containsKey(partViewKey)) {
                    if (partDimViews.get(entry.getKey()) != null && !partDimViews.get(entry.getKey()).equals(tempDimViews.get(partViewKey))) {
                        throw new KDBizException(ResManager.loadResFormat("维度：%1视图不一致、不允许跨分区选择。",
                                "FixDrillThroughHelper_7", "epm-eb-formplugin", new Object[]{entry.getKey()}));
                    }
                    partDimViews.put(entry.getKey(), tempDimViews.get(partViewKey));
                }
            }
        }
    }

    /**
     * addIndex is shared by all selections, so a column covered by two overlapping selections
     * yields one partition; columns with no column dimensions yield none.
     */
    private void collectSelectColdims() {
        Set<Integer> addIndex = new HashSet<>(16);

        for (SpreadSelector mulSelection : this.spreadSelector.getMulSelections()) {
            hadleOnSelector(mulSelection, addIndex);
        }

    }

    /**
     * Each column dimension member is looked up in the view for its dimension and partition. A
     * metric becomes the partition's metric member carrying the cell's decimal places and sign.
     * Any other dimension becomes an entry with one member at scope 10, and members absent from
     * the cache are dropped.
     */
    private void hadleOnSelector(SpreadSelector selector, Set<Integer> addIndex) {
        int col = selector.getStartCol();
        int maxcol = selector.getEndCol();
        for (; col <= maxcol; col++) {
            if (!addIndex.contains(col)) {
                addIndex.add(col);
                Map<String, CellDimMember> coldims = this.ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (coldims != null && coldims.size() > 0) {
                    RowColPartition colPartition = new RowColPartition();
                    for (Map.Entry<String, CellDimMember> coldimentry : coldims.entrySet()) {
                        Long viewId = DimensionViewServiceHelper.getViewId(this.ebSpreadManager.getDimemsionViews(),
                                this.templateModel.getTemplateBaseInfo().getDatasetID(),
                                coldimentry.getKey(),
                                coldimentry.getValue().getPartition());
                        // Each metric replaces the list with a new one-element list, so with
                        // several metric entries only the last stays; Guava's newArrayList returns
                        // an ArrayList, so putRowMembertoCol can still add to it.
                        if (coldimentry.getValue() instanceof MetricCellDimMember) {
                            Member member_temp = this.modelCacheHelper.getMember(coldimentry.getKey(), viewId, coldimentry.getValue().getDimMemberNumber());
                            MetricCellDimMember metricCellDimMember = (MetricCellDimMember) coldimentry.getValue();
                            IMetricDimMmeber metricDimMember = buildMetricDimMemmber(member_temp, metricCellDimMember.getDimMemberNumber());
                            metricDimMember.setDecimalnum(metricCellDimMember.getDecimalnum());
                            metricDimMember.setSign(metricCellDimMember.getSign());
                            colPartition.setMetricDimMmebers(Lists.newArrayList(new IMetricDimMmeber[]{metricDimMember}));
                        } else {
                            Member member = this.modelCacheHelper.getMember(coldimentry.getKey(), viewId, coldimentry.getValue().getDimMemberNumber());
                            if (member != null) {
                                // 是维度
                                IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
                                IDimension dimension = new DefaultDimension();
                                dimension.setNumber(coldimentry.getKey());
                                dimension.setName(modelCacheHelper.getDimension(coldimentry.getKey()).getName());
                                colDimensionEntry.setDimension(dimension);
                                IDimensionMember dimensionMember = new DefaultDimMember();
                                dimensionMember.setNumber(coldimentry.getValue().getDimMemberNumber());
                                dimensionMember.setName(member.getName());
                                dimensionMember.setScope(10);
                                colDimensionEntry.addOneMember(dimensionMember);
                                colPartition.addOneRowColDimensionEntry(colDimensionEntry);
                            }
                        }
                        // Every column view is stored under the "_c0" suffix whatever its source
                        // partition, so when columns give one dimension different views, the last
                        // column processed decides.
                        if (IDUtils.isNotNull(viewId)) {
                            this.templateModel.getDimemsionViews().put(coldimentry.getKey() + "_c0", viewId);
                        }
                    }

                    // 将行上需要进列的维度成员并入列分区
                    LinkedHashSet<Map<String, String>> map = rowWithColDimMemberMap.get(col);
                    putRowMembertoCol(map, col, colPartition);

                    this.templateModel.getPartitionSetting().getColPartition().add(colPartition);
                }
            }
        }
    }

    /**
     * Metric members are added once per number, but other members are appended to the dimension's
     * entry, or to a new entry, without a duplicate check and with no scope. Members are looked up
     * in the view recorded for this column; the metric never has an entry there, so its view is
     * null.
     */
    private void putRowMembertoCol(Set<Map<String, String>> map, int col, RowColPartition colPartition) {
        if (CollectionUtils.isNotEmpty(map)) {
            for (Map<String, String> stringMap : map) {
                for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                    String coldimnumber = entry.getKey();
                    if (!needAddColDim.contains(coldimnumber)) {
                        continue;
                    }
                    // 指标进列，则指标不再在行上
                    if (coldimnumber.equals(SysDimensionEnum.Metric.getNumber())) {
                        templateModel.getAreaRangeEntry().setMetricInRow(Boolean.FALSE);
                    }
                    Map<String, Long> viewMap = rowWithColDimViewMap.get(col);
                    Long viewId = viewMap == null ? null : viewMap.get(coldimnumber);
                    Member member_cache = this.modelCacheHelper.getMember(coldimnumber, viewId, entry.getValue());
                    Dimension dimension_cache = this.modelCacheHelper.getDimension(coldimnumber);
                    if (member_cache != null && dimension_cache != null) {
                        if (coldimnumber.equals(SysDimensionEnum.Metric.getNumber())) {
                            IMetricDimMmeber metricDimMmeber = buildMetricDimMemmber(member_cache, member_cache.getNumber());
                            List<IMetricDimMmeber> metricDimMmebers = colPartition.getMetricDimMmebers();
                            if (CollectionUtils.isNotEmpty(metricDimMmebers)) {
                                Optional<IMetricDimMmeber> first = metricDimMmebers.stream()
                                        .filter(x -> x.getNumber().equals(member_cache.getNumber())).findFirst();
                                if (first.isPresent()) {
                                    continue;
                                }
                            }
                            colPartition.getMetricDimMmebers().add(metricDimMmeber);
                        } else {
                            IDimensionMember dimensionMember = getDimensionMember(member_cache.getName(), member_cache.getNumber());
                            Optional<IRowColDimensionEntry> first = colPartition.getRowColDimensionEntries().stream().filter(x -> x.getDimension().getNumber().equals(coldimnumber)).findFirst();
                            if (first.isPresent()) {
                                IRowColDimensionEntry rowColDimensionEntry = first.get();
                                rowColDimensionEntry.addOneMember(dimensionMember);
                            } else {
                                addOneRowColDimensionEntry(colPartition, dimension_cache, dimensionMember);
                            }
                        }
                    }
                }
            }
        }
    }

    @NotNull
    private IDimensionMember getDimensionMember(String name, String number) {
        IDimensionMember dimensionMember = new DefaultDimMember();
        dimensionMember.setName(name);
        dimensionMember.setNumber(number);
        return dimensionMember;
    }

    @NotNull
    private IMetricDimMmeber buildMetricDimMemmber(Member member_cache, String number) {
        IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
        metricDimMmeber.setName(member_cache.getName());
        metricDimMmeber.setNumber(number);
        return metricDimMmeber;
    }

    /**
     * Copies the cached dimension's number and name into a new entry holding only the given
     * member.
     */
    private void addOneRowColDimensionEntry(RowColPartition colPartition, Dimension dimension_cache, IDimensionMember dimensionMember) {
        IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
        IDimension dimension = new DefaultDimension();
        dimension.setNumber(dimension_cache.getNumber());
        dimension.setName(dimension_cache.getName());
        colDimensionEntry.setDimension(dimension);
        colDimensionEntry.setMembers(Lists.newArrayList(new IDimensionMember[]{dimensionMember}));
        colPartition.addOneRowColDimensionEntry(colDimensionEntry);
    }

    /**
     * Resets the layout to start at A1 and drops column partitions, headers, row and column
     * dimensions and formulas; row partitions are left for resolveMetricNotInCol, which keeps only
     * the first.
     */
    private void clearPartition() {
        this.templateModel.getPartitionSetting().getPartitionInfo().setStartposition("A1");
        this.templateModel.getPartitionSetting().setColPartition(new ArrayList<>(16));
        this.templateModel.getAreaRangeEntry().getColHeaders().clear();
        this.templateModel.getAreaRangeEntry().getRowHeaders().clear();
        this.templateModel.getAreaRangeEntry().getColdimensions().clear();
        this.templateModel.getAreaRangeEntry().getRowdimensions().clear();
        this.templateModel.getFormulaMap().clear();
    }

    /**
     * Metric members go into the first row partition; every other row dimension is written to the
     * page entries, and its first member met goes into defaultMember. Each row's
     * dimension-to-member map is filed under every selected column. Example: rows with Entity E1,
     * E1 and Account A1, A2 keep Entity on the page and strip it from the maps, while Account
     * loses its page entry and joins needAddColDim.
     */
    @Override
    public DrillThroughHelperV2 transforRowDimIntoPageDim() {
        Set<String> rowdimnumbers = new HashSet<>(16);
        Map<String, Set<String>> selectRowInfo = new HashMap<>(16);
        for (SpreadSelector mulSelection : this.spreadSelector.getMulSelections()) {
            for (int i = mulSelection.getStartRow(); i <= mulSelection.getEndRow(); i++) {
                // 约束：同一选择行的维度、视图都一致
                HashMap<String, String> tempInfo = new LinkedHashMap<>(16);
                Map<String, CellDimMember> rowdims = this.ebSpreadManager.getRowpartitionDimMemsByRow(i);
                if (CollectionUtils.isEmpty(rowdimnumbers)) {
                    rowdimnumbers = rowdims.keySet();
                }
                for (Map.Entry<String, CellDimMember> rowdimentry : rowdims.entrySet()) {
                    if (rowdimentry.getValue() instanceof MetricCellDimMember) {
                        addMetricIntoRowPartition((MetricCellDimMember) rowdimentry.getValue());
                        tempInfo.put(rowdimentry.getKey(), rowdimentry.getValue().getDimMemberNumber());
                    } else {
                        for (int j = mulSelection.getStartCol(); j <= mulSelection.getEndCol(); j++) {
                            // The first row to supply a dimension's view wins for each column;
                            // dimensions in View.NoViewDimNums get no entry.
                            Map<String, Long> map = rowWithColDimViewMap.computeIfAbsent(j, k -> new HashMap<>(16));
                            if (!map.containsKey(rowdimentry.getKey()) && !View.NoViewDimNums.contains(rowdimentry.getKey())) {
                                map.put(rowdimentry.getKey(), DimensionViewServiceHelper.getViewId(this.ebSpreadManager.getDimemsionViews(),
                                        this.templateModel.getTemplateBaseInfo().getDatasetID(),
                                        rowdimentry.getKey(),
                                        rowdimentry.getValue().getPartition()));
                            }
                        }
                        Set<String> value = selectRowInfo.computeIfAbsent(rowdimentry.getKey(), x -> new HashSet<>(16));
                        value.add(rowdimentry.getValue().getDimMemberNumber());
                        Optional<IPageDimensionEntry> first = this.templateModel.getPagemembentry().stream()
                                .filter(x -> x.getDimension().getNumber().equals(rowdimentry.getKey())).findFirst();
                        // The fresh entry is added only when the dimension has no page entry;
                        // otherwise the existing one is reused and gains the member.
                        IPageDimensionEntry pageDimEntry = new DefaultPageDimensionEntry();
                        if (first.isPresent()) {
                            pageDimEntry = first.get();
                        } else {
                            this.templateModel.getPagemembentry().add(pageDimEntry);
                        }

                        Dimension dimension_temp = this.modelCacheHelper.getDimension(rowdimentry.getKey());
                        IDimension dimension = new DefaultDimension();
                        dimension.setName(dimension_temp.getName());
                        dimension.setNumber(dimension_temp.getNumber());
                        pageDimEntry.setDimension(dimension);
                        tempInfo.put(rowdimentry.getKey(), rowdimentry.getValue().getDimMemberNumber());
                        Long viewId = DimensionViewServiceHelper.getViewId(this.ebSpreadManager.getDimemsionViews(),
                                this.templateModel.getTemplateBaseInfo().getDatasetID(),
                                rowdimentry.getKey(),
                                rowdimentry.getValue().getPartition());

                        Member member_temp = this.modelCacheHelper.getMember(rowdimentry.getKey(), viewId, rowdimentry.getValue().getDimMemberNumber());
                        if (member_temp != null) {
                            IDimensionMember dimensionMember = new DefaultDimMember();
                            dimensionMember.setScope(10);
                            dimensionMember.setName(member_temp.getName());
                            dimensionMember.setNumber(member_temp.getNumber());
                            pageDimEntry.addOneMember(dimensionMember);
                        }
                        if (IDUtils.isNotNull(viewId)) {
                            rowMap.put(rowdimentry.getKey(), viewId);
                        }
                        // Later rows never replace the first member stored for a dimension.
                        if (defaultMember.containsKey(dimension.getNumber())) {
                            continue;
                        }
                        defaultMember.put(dimension.getNumber(), rowdimentry.getValue().getDimMemberNumber());
                    }
                }
                for (int j = mulSelection.getStartCol(); j <= mulSelection.getEndCol(); j++) {
                    // Two rows with identical dimension members count once for a column.
                    LinkedHashSet<Map<String, String>> mapSet = rowWithColDimMemberMap.computeIfAbsent(j, k -> new LinkedHashSet<>(16));
                    mapSet.add(tempInfo);
                }
            }
        }

        Set<IPageDimensionEntry> needRemoveDim = new HashSet<>(16);
        Set<String> needRmoveColDim = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> stringSetEntry : selectRowInfo.entrySet()) {

            for (IPageDimensionEntry entry : this.templateModel.getPagemembentry()) {
                if (entry.getDimension().getNumber().equals(stringSetEntry.getKey())) {
                    // More than one distinct member sends the dimension to columns; a single
                    // member keeps it on the page and marks it for removal from the column maps.
                    if (CollectionUtils.isNotEmpty(stringSetEntry.getValue()) && stringSetEntry.getValue().size() > 1) {
                        needRemoveDim.add(entry);
                    } else {
                        needRmoveColDim.add(entry.getDimension().getNumber());
                    }
                }
            }

        }

        // 可过滤列集合
        if (needRmoveColDim.size() > 0 && !(rowWithColDimMemberMap.isEmpty())) {
            for (Map.Entry<Integer, LinkedHashSet<Map<String, String>>> entry : rowWithColDimMemberMap.entrySet()) {
                Set<Map<String, String>> value = entry.getValue();
                for (Map<String, String> map : value) {
                    // Stripping single-valued dimensions leaves only varying ones, e.g.
                    // {Entity=E1, Account=A1} becomes {Account=A1}.
                    needRmoveColDim.forEach(e -> {
                        String s = map.remove(e);
                    });
                }
            }
        }

        needAddColDim = needRemoveDim.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
        // 需要进列的维度
        needRemoveDim.forEach(e -> this.templateModel.getPagemembentry().remove(e));

        // The metric never enters selectRowInfo, so it survives the stripping above and is sent to
        // columns whenever any stored map holds it.
        for (Map.Entry<Integer, LinkedHashSet<Map<String, String>>> integerSetEntry : rowWithColDimMemberMap.entrySet()) {
            for (Map<String, String> map : integerSetEntry.getValue()) {
                if (map.containsKey(SysDimensionEnum.Metric.getNumber())) {
                    needAddColDim.add(SysDimensionEnum.Metric.getNumber());
                    break;
                }
            }
        }

        return this;
    }

    /**
     * Uses the first row partition, creating and registering one when the list is empty, and skips
     * a metric number already present. The name comes from the cache with a null view, so the
     * member must exist there.
     */
    private void addMetricIntoRowPartition(MetricCellDimMember value) {
        List<RowColPartition> rowPartition = templateModel.getPartitionSetting().getRowPartition();
        RowColPartition rowpartition = new RowColPartition();
        if (CollectionUtils.isNotEmpty(rowPartition)) {
            rowpartition = rowPartition.get(0);
        } else {
            templateModel.getPartitionSetting().getRowPartition().add(rowpartition);
        }
        if (CollectionUtils.isNotEmpty(rowpartition.getMetricDimMmebers())) {
            Optional<IMetricDimMmeber> first = rowpartition.getMetricDimMmebers().stream()
                    .filter(x -> x.getNumber().equals(value.getDimMemberNumber())).findFirst();
            if (first.isPresent()) {
                return;
            }
        }
        IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
        metricDimMmeber.setNumber(value.getDimMemberNumber());
        metricDimMmeber.setSign(value.getSign());
        metricDimMmeber.setDecimalnum(value.getDecimalnum());
        metricDimMmeber.setScope(10);
        metricDimMmeber.setName(modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, value.getDimMemberNumber()).getName());
        rowpartition.getMetricDimMmebers().add(metricDimMmeber);
    }

}
