/*
 * Turns the cells selected in a budget spreadsheet into a new, reduced template model for
 * drill-through analysis, extending the helper it subclasses. getTemplateModel checks that the
 * selection lies in one data area, builds dynamic_templateModel, and fills in views, viewpoints
 * and page dimensions before initRowColDims builds the row and column partitions. Row dimensions
 * read from the selected rows become page members. A row dimension with several distinct members,
 * and Metric when selected rows carry it, is moved onto each column partition instead.
 * multiAreaManagers, dynamic_templateModel and defaultMember are written by earlier steps and read
 * by later ones, so the call order in getTemplateModel matters.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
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
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.jetbrains.annotations.NotNull;

/**
 * State it reads and writes, such as multiAreaManagers, dynamic_templateModel, defaultMember and
 * modelCacheHelper, is inherited from the parent helper.
 */
public class FixDrillThroughHelperV2 extends FixDrillThroughHelper{

    /**
     * The logger is registered under the parent class, so its output shares the
     * FixDrillThroughHelper category.
     */
    private final Log log = LogFactory.getLog(FixDrillThroughHelper.class);

    public FixDrillThroughHelperV2(SpreadSelector spreadSelector, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        super(spreadSelector, templateModel, spreadManager);
    }


    /**
     * 修正后的模板数据结构
     * @return 当前对象
     */
    @Override
    public FixDrillThroughHelperV2 getTemplateModel() {
        // Every cell of every sub-selection is visited, and the manager of each cell that belongs
        // to a data area is collected; cells outside any area are ignored.
        for (SpreadSelector mulSelection : spreadSelector.getMulSelections()) {
            for (int i = mulSelection.getStartRow(); i<= mulSelection.getEndRow(); ++i){
                for (int j = mulSelection.getStartCol(); j<= mulSelection.getEndCol(); ++j){
                    AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(i, j);
                    if (areaInfo != null) {
                        multiAreaManagers.add(areaInfo.getMultiAreaManager());
                    }
                }
            }
        }
        // Any count above one is rejected with the multi-area message, so later steps can treat
        // the collected managers as a single area.
        if (multiAreaManagers.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选行包含多个不同的数据区域，请选择单个区域分析。", "FixDrillThroughHelper_4",  "epm-eb-formplugin"));
        }
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            List<String> rowdims = multiAreaManager.getRowpartitionDims();
            List<String> coldims = multiAreaManager.getColpartitionDims();
            // An area whose only row partition dimension, or only column partition dimension, is
            // Metric is rejected; a null list or a list of several dimensions passes this check.
            if ((rowdims != null && rowdims.size() == 1 && SysDimensionEnum.Metric.getNumber().equals(rowdims.get(0)))
                    || (coldims != null && coldims.size() == 1 && SysDimensionEnum.Metric.getNumber().equals(coldims.get(0)))) {
                throw new KDBizException(ResManager.loadKDString("所选数据区域的行维或列维仅设置了度量维度，不支持查询分析。", "FixDrillThroughHelper_6",  "epm-eb-formplugin"));
            }
        }


        // A new empty model is built on each call and filled step by step. initRowColDims works on
        // this model's page entries, partition setting and area range entry, so it runs last.
        this.dynamic_templateModel = TemplateFactory.buildTemplateModel();
        initPartitionInfo(dynamic_templateModel);
        initBgTemplate(dynamic_templateModel);
        //查询页签可能多选,所以这里要重新处理模板中的"_"维度
        initDimensionViews();
        initViewDimension(this.dynamic_templateModel);
        initPageDimension(this.dynamic_templateModel);
        //行维
        initRowColDims();
        // Returns this helper, not the model; the built model stays in dynamic_templateModel.
        return this;
    }

    /**
     * Copies the template's dimension views into the new model and resolves area-specific keys of
     * the form dimension_areaIndex. Plain keys are copied as they are. A key with an underscore
     * counts only when its second part equals the selected area's index, and it is then stored
     * under the bare dimension number. Example: Entity→3 and Entity_2→5 with area index 2 give
     * Entity→5, because the area-specific map is applied last.
     */
    private void initDimensionViews() {

        // Nothing is copied when the template has no views or no area was selected.
        if (templateModel != null && templateModel.getDimemsionViews() != null && multiAreaManagers.size() > 0){
            Map<String,Long> partDimViews = new HashMap<>(16);
            String [] partViewKey = null;
            for (MultiAreaManager multiAreaManager : multiAreaManagers) {
                for (Map.Entry<String, Long> entry : templateModel.getDimemsionViews().entrySet()) {
                    if (entry.getKey().contains("_")) {
                        // Only the first two parts of the split are used, so any text after a
                        // second underscore is ignored.
                        partViewKey = entry.getKey().split("_");
                        String dimNumber = partViewKey[0];
                        String partNumber = partViewKey[1];
                        if (partNumber.equals(multiAreaManager.getAreaIndex())){
                            if (partDimViews.get(dimNumber) == null) {
                                partDimViews.put(dimNumber, entry.getValue());
                            }else if (!partDimViews.get(dimNumber).equals(entry.getValue())) {
                                // Two area-specific keys that map the same dimension to different
                                // view ids for the selected area cannot be merged, so the build
                                // stops.
                                throw new KDBizException(ResManager.loadKDString("所选行无有效数据，请重新选择。", "FixDrillThroughHelper_3",  "epm-eb-formplugin"));
                            }
                        }
                    } else {
                        dynamic_templateModel.getDimemsionViews().put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Applied after the loop so that area-specific views override plain keys for the same
            // dimension.
            dynamic_templateModel.getDimemsionViews().putAll(partDimViews);
        }

    }

    /**
     * 切割行列维度
     */
    private void initRowColDims() {
        IMultiAreaSetting areaRangeEntry = null;
        AreaInfo areaInfo = null;
        // Finds the first cell inside any data area. The labelled break leaves every
        // sub-selection, so a later sub-selection cannot overwrite the area found.
        search:
        for (SpreadSelector mulSelection : spreadSelector.getMulSelections()) {
            for (int i = mulSelection.getStartRow(); i<= mulSelection.getEndRow(); ++i){
                for (int j = mulSelection.getStartCol(); j<= mulSelection.getEndCol(); ++j){
                    areaInfo = spreadManager.getAreaInfoByRowCol(i, j);
                    if (areaInfo != null){
                        break search;
                    }
                }
            }
        }

        // The label sits on the if block itself. break outter leaves the block at the first area
        // setting whose range text, before the first colon, equals the found cell's area index.
        outter:
        if (areaInfo != null && areaInfo.getMultiAreaManager() != null){
            String areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
            for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
                if (multiAreaSetting.getAreaRange().split(":")[0].equals(areaIndex)){
                    areaRangeEntry = multiAreaSetting;
                    break outter;
                }
            }
        }

        // Reached when no selected cell lies in an area, or when no area setting matches that
        // area.
        if (areaRangeEntry == null){
            throw new KDBizException(ResManager.loadKDString("请选择有效数值的单元格。", "FixDrillThroughHelper_1",  "epm-eb-formplugin"));
        }

        // The area's row dimensions keep their insertion order. setMetric receives the set as soon
        // as Metric is added, so it sees only the dimensions up to and including Metric.
        Set<String> rowdimnumbers = new LinkedHashSet<>(16);
        for (String rowDim : areaRangeEntry.getRowdims()) {
            rowdimnumbers.add(rowDim);
            if (rowDim.equals(SysDimensionEnum.Metric.getNumber()))
                setMetric(rowdimnumbers, rowDim);
        }
        // rowInfo and colAndRowMap collect, for each selected data row, a map from row dimension
        // to member number; colAndRowMap keys these by absolute column. Because they are
        // LinkedHashSets of maps, rows with equal dimension members collapse into one entry.
        LinkedHashSet<Map<String, String >> rowInfo = new LinkedHashSet<>(16);
        Map<Integer, LinkedHashSet<Map<String, String >>> colAndRowMap = new HashMap<>(16);
        for (SpreadSelector mulSelection : spreadSelector.getMulSelections()) {
            putRowdimIntoPageEntry(mulSelection, rowdimnumbers, spreadManager.getDimemsionViews(),areaInfo.getMultiAreaManager().getAreaIndex(), rowInfo, colAndRowMap);
        }
        //所选行没有有效的数据行时报错
        if (colAndRowMap.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择有效数值的单元格。", "FixDrillThroughHelper_1",  "epm-eb-formplugin"));
        }

        // A page entry for a row dimension is flagged when the selected rows gave it more than one
        // distinct member number. Example: rows for Entity E1 and E2 leave an Entity page entry
        // with two members, so Entity is flagged.
        Set<IPageDimensionEntry> needRemoveDim = new HashSet<>(16);
        for (String rowdimnumber : rowdimnumbers) {
            for (IPageDimensionEntry entry : this.dynamic_templateModel.getPagemembentry()) {//行上有多个成员的维度不能放在页面维
                if (rowdimnumber.equals(entry.getDimension().getNumber())){
                    Set<String> collect = entry.getMembers().stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                    if (collect.size() > 1) {
                        needRemoveDim.add(entry);
                    }
                }
            }
        }

        needRemoveDim.forEach(e -> {
            this.dynamic_templateModel.getPagemembentry().remove(e);//从页面维中移除，改放到列上
        });

        // needPutColDim lists the dimensions that leave the rows and go onto each column
        // partition; they are filtered out of the row partition and passed to
        // putRowdimIntoColpartition.
        Set<String> needPutColDim = needRemoveDim.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());

        // Metric joins the moved dimensions when any collected row carries a Metric member.
        // tempRowInfo keeps Metric even though Metric never becomes a page member.
        for (Map.Entry<Integer, LinkedHashSet<Map<String, String >>> integerSetEntry : colAndRowMap.entrySet()) {
            for (Map<String, String> map :integerSetEntry.getValue()) {
                if (map.containsKey(SysDimensionEnum.Metric.getNumber())){
                    needPutColDim.add(SysDimensionEnum.Metric.getNumber());
                    break;
                }
            }
        }

        // Must run after needPutColDim is complete and before setMetricInToRow, which writes into
        // the first row partition that this call creates.
        putRowdimIntoRowPartition(needPutColDim);

        // Fills defaultMember from the first selected data row, and throws if no such row exists.
        this.getDefaultRowDimMembers(rowdimnumbers);
        //列
        Set<String> coldimnumbers = new LinkedHashSet<>(areaRangeEntry.getColdims().size());
        for (String colDim : areaRangeEntry.getColdims())
        {
            coldimnumbers.add(colDim);
        }

        // When Metric is on the columns, either from the template or from the move above, metric
        // members are cleared from every row partition and the model is marked as not having
        // Metric on rows. Otherwise a Metric page view member, if present, becomes the row metric.
        if (coldimnumbers.contains(SysDimensionEnum.Metric.getNumber()) || needPutColDim.contains(SysDimensionEnum.Metric.getNumber())){
            this.dynamic_templateModel.getAreaRangeEntry().setMetricInRow(false);
            for (RowColPartition rowColPartition : this.dynamic_templateModel.getPartitionSetting().getRowPartition()) {
                rowColPartition.getMetricDimMmebers().clear();
            }
        }else if (spreadManager.getPageViewDims().containsKey(SysDimensionEnum.Metric.getNumber())){

            PageViewDimMember pageViewDimMember = spreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
            setMetricInToRow(pageViewDimMember.getNumber());
        }

        // Whichever branch above ran, a Metric viewpoint set on the area also adds its member to
        // the first row partition.
        if (CollectionUtils.isNotEmpty(areaRangeEntry.getAreaViewpointmembentry())) {
            for (IViewPointDimensionEntry viewPointDimensionEntry : areaRangeEntry.getAreaViewpointmembentry()) {
                if (viewPointDimensionEntry.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber())) {
                    setMetricInToRow(viewPointDimensionEntry.getMember().getNumber());
                }
            }
        }

        // colIndex is shared across sub-selections, so each relative column yields at most one
        // column partition.
        Set<Integer> colIndex = new HashSet<>(16);
        putColdimIntoColpartition(coldimnumbers, colIndex, colAndRowMap, needPutColDim);
    }

    /**
     * Looks up the metric member by number with view id 0 and, when it is found, appends it to the
     * first row partition's metrics; an unknown number changes nothing. It expects a row partition
     * to exist already, and initRowColDims calls it only after putRowdimIntoRowPartition has added
     * one.
     */
    private void setMetricInToRow(String number) {
        IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L,number);
        //度量参数的
        //需要加入到行区域中
        if (member != null) {
            metricDimMmeber.setName(member.getName());
            metricDimMmeber.setNumber(member.getNumber());
            this.dynamic_templateModel.getPartitionSetting().getRowPartition().get(0).getMetricDimMmebers().add(metricDimMmeber);
            setMetric(null, null);
        }
    }

    /**
     * 将页面行维度放入页面维上
     * @param selector
     * @param rowdimnumbers
     *  @param dimensionViews 维度的视图
     * @param areaIndex
     * @param rowInfo
     */
    protected void putRowdimIntoPageEntry(SpreadSelector selector, Set<String> rowdimnumbers, Map<String, Long> dimensionViews, String areaIndex, LinkedHashSet<Map<String, String>> rowInfo, Map<Integer, LinkedHashSet<Map<String, String>>> colAndRowMap) {

        // Maps each non-Metric row dimension to the member numbers read from the selected rows;
        // getRowDimnumberFromCell fills it, starting at the selection's last column.
        Map<String, Set<String>> dimmembers = new HashMap<>(16);
        getRowDimnumberFromCell(dimmembers, selector, rowdimnumbers, selector.getEndCol(), rowInfo, dimensionViews, colAndRowMap);

        dimmembers.forEach((dimnumber, numbers) -> {//unit

            // An existing page entry for the dimension is reused, so members from several
            // sub-selections accumulate in it; otherwise a new entry is appended to the model.
            Optional<IPageDimensionEntry> first = this.dynamic_templateModel.getPagemembentry().stream().filter(x -> x.getDimension().getNumber().equals(dimnumber)).findFirst();
            IPageDimensionEntry pageDim;
            if (first.isPresent()) {
                pageDim = first.get();
            } else {
                pageDim = new DefaultPageDimensionEntry();
                this.dynamic_templateModel.addPagemembentry(pageDim);
            }

            // On every call the entry's dimension is replaced by a new one named from the model
            // cache.
            DefaultDimension dimension = new DefaultDimension();
            dimension.setNumber(dimnumber);
            dimension.setName((getModelCacheHelper().getDimension(dimnumber)).getName());
            pageDim.setDimension(dimension);


            // Member numbers are resolved in the view chosen for this dimension and area; numbers
            // not found in that view are skipped rather than added as bare numbers.
            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaIndex);
            for (String number : numbers) {//mem_unit
                Member member = getModelCacheHelper().getMember(dimnumber, viewId, number);
                if (member != null) {
                    IDimensionMember dimmember = getDimensionMember(member.getName(), number);
                    dimmember.setScope(10);
                    pageDim.addOneMember(dimmember);
                }

            }
        });
    }

    /**
     * 获取所选行中所有的行维度
     *
     * @param dimmembers
     * @param selector
     * @param rowdimnumbers
     * @param colAndRowMap
     */
    private void getRowDimnumberFromCell(Map<String, Set<String>> dimmembers, SpreadSelector selector, Set<String> rowdimnumbers,
                                                int endCol, LinkedHashSet<Map<String, String>> rowInfo, Map<String, Long> dimensionViews,
                                                Map<Integer, LinkedHashSet<Map<String, String>>> colAndRowMap) {

        // Each selected row is read through its cell at column endCol. A row above the area's
        // first row, or with a negative relative row, is passed over.
        for (int i = selector.getStartRow(); i <= selector.getEndRow(); i++) {
            Boolean haEmptyRow = false;
            AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(i, endCol);
            if (areaInfo != null && i  >= areaInfo.getRow_start() && areaInfo.getRelativerow() >= 0) {
                Map<String, CellDimMember> dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                Map<String, String> tempRowInfo = new HashMap<>(16);
                if(dimMemberMap != null){
                    for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()){
                        String dimnumber = entry.getKey();
                        // Only dimensions the area uses as row dimensions count. Metric goes into
                        // the row map but not into dimmembers, so it never becomes a page member.
                        if (rowdimnumbers.contains(dimnumber) && entry.getValue() != null) {
                            if (!dimnumber.equals(SysDimensionEnum.Metric.getNumber())) {//SysDimensionEnum.Metric 的成员单独处理
                                Set<String> members_temp = dimmembers.get(dimnumber);
                                if (members_temp == null) {
                                    members_temp = new HashSet<>(16);
                                    dimmembers.put(dimnumber, members_temp);
                                }
                                members_temp.add(entry.getValue().getDimMemberNumber());
                            }
                            tempRowInfo.put(entry.getKey(), entry.getValue().getDimMemberNumber());
                            //这里存在空(表头)的行
                            if (StringUtils.isEmpty(entry.getValue().getDimMemberNumber())) {
                                haEmptyRow = true;
                            }
                        }

                    }
                }


                // The area's page view members become viewpoint entries of the new model and
                // default members. This runs once for each valid row, not once per area.
                Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager().getAreaPageViewDims();
                if (areaPageViewDims != null) {
                    for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                        Dimension dimension1 = getModelCacheHelper().getDimension(entry.getKey());
                        if (dimension1 == null) continue;
                        Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimension1.getNumber(),areaInfo.getMultiAreaManager().getAreaIndex());
                        Member member = getModelCacheHelper().getMember(dimension1.getNumber(),viewId, entry.getValue().getNumber());
                        if (member == null) continue;

                        IViewPointDimensionEntry viewpoint = new DefaultViewPointDimensionEntry();
                        DefaultDimension dimension = new DefaultDimension();
                        dimension.setNumber(dimension1.getNumber());
                        dimension.setName(dimension1.getName());
                        viewpoint.setDimension(dimension);
                        IDimensionMember dimmember = getDimensionMember(member.getName(), member.getNumber());
                        dimmember.setScope(RangeEnum.ONLY.getIndex());
                        viewpoint.setMember(dimmember);
                        this.dynamic_templateModel.addViewpointmembentry(viewpoint);
                        defaultMember.put(dimension.getNumber(), dimmember.getNumber());
                    }
                }
                    //如果该行含有表头数据的话,就不进行处理
                if (CollectionUtils.isNotEmpty(tempRowInfo) && !haEmptyRow) {
                    // The row's map is registered under every selected column, so each column
                    // partition later sees all row combinations of the selection.
                    rowInfo.add(tempRowInfo);
                    for (int index = selector.getStartCol(); index <= selector.getEndCol(); ++index) {
                        LinkedHashSet<Map<String, String>> set = colAndRowMap.computeIfAbsent(index, k -> new LinkedHashSet<>());
                        set.add(tempRowInfo);
                    }
                }

            }
        }
        // Example of the fallback search: a selection of columns 3 to 5 whose column 5 lies
        // outside the area is read again with column 4, then column 3. The search stops when
        // dimmembers gets an entry or the column passes the start.
        endCol--;
        if (endCol >= selector.getStartCol() && dimmembers.size() == 0) {//当前列没有取到行维成员时向左一列继续查找
            getRowDimnumberFromCell(dimmembers, selector, rowdimnumbers, endCol, rowInfo, dimensionViews, colAndRowMap);
        }
    }

    /**
     * 将行维度放入行模型中
     * @param needPutColDim
     */
    private void putRowdimIntoRowPartition(Set<String> needPutColDim ) {
        // rowIndex is shared across sub-selections, so a relative row already placed is not added
        // again. All sub-selections write into the single partition created here, which is
        // appended to the model before it is filled.
        Set<Integer> rowIndex = new HashSet<>(16);
        RowColPartition rowPartition = new RowColPartition();
        this.dynamic_templateModel.getPartitionSetting().getRowPartition().add(rowPartition);

        for (SpreadSelector mulSelection : spreadSelector.getMulSelections()) {
            putOneSelector(rowPartition, mulSelection, rowIndex, needPutColDim);
        }
    }


    /**
     * 一个区域的行维上放整位  select中存的的是实际位置
     * @param selector
     * @param rowIndex
     * @param needPutColDim 因为部分表头没维度的关系会有一些维度需要被放入到列 所以要过滤该维度!!
     */
    private void putOneSelector(RowColPartition rowPartition, SpreadSelector selector, Set<Integer> rowIndex, Set<String> needPutColDim) {
        // Only the selector's first row is read. Columns are scanned left to right, and the first
        // one in an area whose relative row is new contributes; the scan then ends.
        for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
            int row = selector.getStartRow();


            AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
            Map<String, Long> dimemsionViews = spreadManager.getDimemsionViews();
            if (areaInfo != null && col >= areaInfo.getCol_start() && areaInfo.getRelativerow() >= 0
                    && !rowIndex.contains(areaInfo.getRelativerow())) {

                Map<String, CellDimMember> dimMemberMap = null;
                dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

                if (dimMemberMap != null){
                    for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()){
                        String dimnumber = entry.getKey();
                        // Moved dimensions are left out here because putRowdimIntoColpartition
                        // places them on the columns.
                        if (needPutColDim.contains(dimnumber)) continue;
                        Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex());
                        Member member_cache = getModelCacheHelper().getMember(dimnumber, viewId,entry.getValue().getDimMemberNumber());
                        Dimension dimension_cache =  getModelCacheHelper().getDimension(dimnumber);
                        // A member or dimension not found in the cache is skipped without an
                        // error.
                        if (member_cache == null || dimension_cache == null) continue;

                        // A Metric member is stored as a metric only while the partition has no
                        // metric yet, and it is looked up with a null view id rather than the
                        // area's view.
                        if (SysDimensionEnum.Metric.getNumber().equals(dimnumber) && rowPartition.getMetricDimMmebers().isEmpty()) {
                            // 处理 metric 维度
                            Member member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, entry.getValue().getDimMemberNumber());
                            if (member != null) buildOneMetricMember(rowPartition, member);
                            continue;
                        }
                        IDimensionMember dimensionMember = getDimensionMember(member_cache.getName(), member_cache.getNumber());
                        buildRowParttiionMember(rowPartition, dimension_cache, dimensionMember);
                    }
                    // The relative row is recorded and the scan stops only when a member map
                    // existed; a null map lets the scan try the next column.
                    rowIndex.add(areaInfo.getRelativerow());
                    break;
                }
            }
        }

    }

    /**
     * 将列放入到列模型
     * @param coldimnumbers
     * @param colIndex
     */
    private void putColdimIntoColpartition(Set<String> coldimnumbers, Set<Integer> colIndex, Map<Integer, LinkedHashSet<Map<String, String >>> colAndRowMap, Set<String> needPutColDim) {
        // Each selected column in a data area, read at the first selected row, yields at most one
        // column partition. It holds the column's dimension members plus the moved row dimensions.
        List<RowColPartition> colPartitions = new ArrayList<>(16);
        for (SpreadSelector mulSelection : spreadSelector.getMulSelections()) {
            for (int col = mulSelection.getStartCol(); col <= mulSelection.getEndCol(); col++) {
                int row = mulSelection.getStartRow();
                AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);

                if (areaInfo != null) {
                    // maps holds the row combinations registered for this absolute column; it is
                    // null for a column under which no valid row was registered.
                    LinkedHashSet<Map<String, String >> maps = colAndRowMap.get(col);
                    if (col >= areaInfo.getCol_start() && areaInfo.getRelativerow() >= 0
                            && !colIndex.contains(areaInfo.getRelativecol())) {

                        Map<String, CellDimMember> dimMemberMap = null;
                        dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());

                        if (dimMemberMap != null && !dimMemberMap.isEmpty()) {
                            RowColPartition colPartition = new RowColPartition();
                            for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()){
                                for (String coldimnumber : coldimnumbers) {
                                    if (coldimnumber.equals(entry.getKey())) {
                                        Map<String, Long> dimemsionViews = spreadManager.getDimemsionViews();
                                        Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, coldimnumber, areaInfo.getMultiAreaManager().getAreaIndex());
                                        Member member_cache = getModelCacheHelper().getMember(coldimnumber, viewId,entry.getValue().getDimMemberNumber());
                                        Dimension dimension_cache = getModelCacheHelper().getDimension(coldimnumber);
                                        if (member_cache == null || dimension_cache == null) continue;

                                        if (coldimnumber.equals(SysDimensionEnum.Metric.getNumber())) {
                                            buildOneMetricMember(colPartition, member_cache);
                                        } else {
                                            IDimensionMember dimensionMember = getDimensionMember(member_cache.getName(), member_cache.getNumber());
                                            buildRowParttiionMember(colPartition, dimension_cache, dimensionMember);
                                        }
                                    }
                                }
                                // The relative column is marked as used while its entries are
                                // walked, so a later sub-selection that reaches the same relative
                                // column is skipped.
                                colIndex.add(areaInfo.getRelativecol());
                            }
                            putRowdimIntoColpartition(maps, needPutColDim, colPartition, areaInfo);
                            // A partition with no dimension entries, such as one carrying only
                            // metric members, is dropped.
                            if (colPartition.getRowColDimensionEntries() != null && !colPartition.getRowColDimensionEntries().isEmpty())
                                colPartitions.add(colPartition);
                        }

                    }
                }
            }
        }
        // If no usable column partition was built, the build stops.
        if (colPartitions.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选列无有效数据，请重新选择。", "FixDrillThroughHelper_2",  "epm-eb-formplugin"));
        }
        this.dynamic_templateModel.getPartitionSetting().getColPartition().addAll(colPartitions);

    }

    /**
     * Builds a separate member object with only name and number set; callers set the scope
     * themselves when they need one.
     */
    @NotNull
    private IDimensionMember getDimensionMember(String name, String number) {
        IDimensionMember dimensionMember = new DefaultDimMember();
        dimensionMember.setName(name);
        dimensionMember.setNumber(number);
        return dimensionMember;
    }

    /**
     * Appends without checking for duplicates; putRowdimIntoColpartition makes its own check
     * before calling.
     */
    private void buildOneMetricMember(RowColPartition colPartition, Member member_cache) {
        IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
        metricDimMmeber.setName(member_cache.getName());
        metricDimMmeber.setNumber(member_cache.getNumber());
        colPartition.getMetricDimMmebers().add(metricDimMmeber);
    }

    /**
     * 将代表列的行维放入列（有度量的列）
     * @param maps
     * @param needPutColDim
     * @param colPartition
     * @param areaInfo
     */
    private void putRowdimIntoColpartition(LinkedHashSet<Map<String, String >> maps,  Set<String> needPutColDim, RowColPartition colPartition, AreaInfo areaInfo) {
        // Adds the members of the moved dimensions from every row combination of this column.
        // Example: combinations {Entity:E1, Account:A1} and {Entity:E2, Account:A1}, with Entity
        // moved, give one Entity entry holding E1 then E2; Account is not moved and is ignored
        // here.
        if (CollectionUtils.isNotEmpty(maps)) {
            for (Map<String, String> map : maps) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String coldimnumber = entry.getKey();
                    if (!needPutColDim.contains(coldimnumber)) continue;

                    // Metric-in-row is switched off as soon as a moved Metric entry is seen,
                    // before its member is resolved.
                    if (coldimnumber.equals(SysDimensionEnum.Metric.getNumber())) {
                        this.dynamic_templateModel.getAreaRangeEntry().setMetricInRow(false);
                    }
                    Map<String, Long> dimemsionViews = spreadManager.getDimemsionViews();
                    Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, coldimnumber, areaInfo.getMultiAreaManager().getAreaIndex());
                    Member member_cache = getModelCacheHelper().getMember(coldimnumber, viewId, entry.getValue());
                    Dimension dimension_cache = getModelCacheHelper().getDimension(coldimnumber);
                    if (member_cache == null || dimension_cache == null) continue;

                    if (coldimnumber.equals(SysDimensionEnum.Metric.getNumber())) {
                        List<IMetricDimMmeber> metricDimMmebers = colPartition.getMetricDimMmebers();
                        if (CollectionUtils.isNotEmpty(metricDimMmebers)) {
                            // A metric number already in the partition is not appended a second
                            // time.
                            Optional<IMetricDimMmeber> first = metricDimMmebers.stream().filter(x -> x.getNumber().equals(member_cache.getNumber())).findFirst();
                            if (first.isPresent()) continue;
                        }
                        buildOneMetricMember(colPartition, member_cache);

                    } else {
                        IDimensionMember dimensionMember = getDimensionMember(member_cache.getName(), member_cache.getNumber());
                        // Members of the same dimension share one entry: the first member creates
                        // it and later members are added to it.
                        Optional<IRowColDimensionEntry> first = colPartition.getRowColDimensionEntries().stream().filter(x -> x.getDimension().getNumber().equals(coldimnumber)).findFirst();
                        if (first.isPresent()) {
                            IRowColDimensionEntry rowColDimensionEntry = first.get();
                            rowColDimensionEntry.addOneMember(dimensionMember);
                        } else {
                            buildRowParttiionMember(colPartition, dimension_cache, dimensionMember);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new entry with a copied dimension and a one-element member list, then appends it;
     * it does not merge with an existing entry for the same dimension.
     */
    private void buildRowParttiionMember(RowColPartition colPartition, Dimension dimension_cache, IDimensionMember dimensionMember) {
        IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
        IDimension dimension = new DefaultDimension();
        dimension.setNumber(dimension_cache.getNumber());
        dimension.setName(dimension_cache.getName());
        colDimensionEntry.setDimension(dimension);
        colDimensionEntry.setMembers(Lists.newArrayList(dimensionMember));
        colPartition.addOneRowColDimensionEntry(colDimensionEntry);
    }


    /**
     * 获取默认的行维度值
     * @param rowdimnumbers
     */
    private void getDefaultRowDimMembers( Set<String> rowdimnumbers){

        // find stops all three loops once a data row has supplied at least one row dimension.
        // Every matching dimension of that row is still recorded, because the entry loop does not
        // check find.
        boolean find = false;
        if (CollectionUtils.isNotEmpty(spreadSelector.getMulSelections())){
            for (SpreadSelector mulSelection : spreadSelector.getMulSelections()) {
                for (int i = mulSelection.getStartRow(); i <= mulSelection.getEndRow() && !find; i++)
                {
                    for (int j = mulSelection.getStartCol(); j <= mulSelection.getEndCol() && !find; j++)
                    {
                        AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(i,j);
                        if (areaInfo != null && i >= areaInfo.getRow_start() && areaInfo.getRelativerow() >= 0) {
                            Map<String, CellDimMember> dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                            if (dimMemberMap != null){
                                for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()){
                                    if (rowdimnumbers.contains(entry.getKey())){
                                        defaultMember.put(entry.getKey(), entry.getValue().getDimMemberNumber());
                                        find = true;
                                    }
                                }
                            }

                        }
                    }
                }
                if(find)
                    break;

            }
        }
        // Reached when no selected row in an area carried a row dimension member.
        if (!find){
            throw new KDBizException(ResManager.loadKDString("所选行无有效的数据，请选择有效数值的行。", "FixDrillThroughHelper_5",  "epm-eb-formplugin"));
        }
    }


}
