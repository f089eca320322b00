/*
 * Rewrites an ITemplateModel in place so that it describes only the cells selected in a
 * spreadsheet, for drill-through. Callers chain the public methods. getTemplateModel checks that
 * the selection lies on one row in the value area, clears existing partitions and formulas,
 * narrows the dimension views to the partitions the selection touches, and adds one column
 * partition per selected column. transforRowDimIntoPageDim then turns the selected row's
 * row-partition dimensions into page dimensions, or into a metric row partition, and records each
 * default member. It must run after getTemplateModel, whose clearPartition would otherwise wipe
 * the row partition it sets. collect returns the same mutated model.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

public class DrillThroughHelper {

    /**
     * Only the start and end rows and columns of the selection are read.
     */
    protected SpreadSelector   spreadSelector;

    protected IEbSpreadManager ebSpreadManager;
    protected ITemplateModel   templateModel;
    protected IModelCacheHelper  modelCacheHelper;
    /**
     * Maps a dimension number to the member number found at the selected row; filled by
     * transforRowDimIntoPageDim.
     */
    protected Map<String, String> defaultMember = new HashMap<>(16);

    public DrillThroughHelper(SpreadSelector spreadSelector,
                              IEbSpreadManager ebSpreadManager, ITemplateModel templateModel){
        this.spreadSelector = spreadSelector;
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
        // Resolved once per model id and used for every member and dimension name lookup below.
        modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    public DrillThroughHelper getTemplateModel(){

        // The empty branch works as a guard: a null selector or a selection spanning more than one
        // row throws.
        if (spreadSelector != null && spreadSelector.getStartRow() == spreadSelector.getEndRow()){
            //同一行的连续单元格
        } else{
            throw new KDBizException(ResManager.loadKDString("请选择同一行的连续单元格。",
                    DrillThroughHelper.class.getSimpleName() + "_0",
                    "epm-eb-formplugin",  new Object[]{ }));
        }

        //判断是不是数值单元格
        if(spreadSelector.getStartRow()>=ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart()
                && spreadSelector.getStartCol()>=ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart() ){
        }else{
            // Only the start cell is tested against sheet 0's value area; being left of or above
            // that area throws.
            throw new KDBizException(ResManager.loadKDString("请选择有效数值的单元格。",
                    DrillThroughHelper.class.getSimpleName() + "_1",
                    "epm-eb-formplugin",  new Object[]{ }));
        }

        //先作废在视图里定义的所有分区
        //将选中单元格所在分区的维度视图放入维度视图里面
        //再收集选中单元格所在列 覆盖到维度交集的部分
        clearPartition();
        // initDimensionViews must run before collectSelectColdims, because the member lookups
        // there read views by plain dimension number, and those keys hold the partition-specific
        // view only after this merge.
        initDimensionViews();
        collectSelectColdims();

        return this;
    }

    /**
     * 将按分区记录的维度视图 替换为选中单元格所在分区的维度视图
     */
    private void initDimensionViews(){
        // With no model or no views, the existing views are left untouched for later lookups.
        if(templateModel ==null || templateModel.getDimemsionViews()==null){
            return;
        }

        Map<String, Long> tempDimViews = templateModel.getDimemsionViews();

        Map<String, Long> partDimViews = new HashMap<>(16);

        // Partition-scoped view keys are recognised by containing "_r" or "_c", and each is
        // matched by dimension number plus "_" plus the cell's partition.
        Set<String> rowPartViewKeys = tempDimViews.keySet().stream()
                .filter(e -> e.contains("_r"))
                .collect(Collectors.toSet());
        Set<String> colPartViewKeys = tempDimViews.keySet().stream()
                .filter(e -> e.contains("_c"))
                .collect(Collectors.toSet());
        String dimNumber = null;
        String partNum = null;

        //先检查行分区
        String partViewKey = null;
        if(rowPartViewKeys.size()>0){
            Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(spreadSelector.getStartRow());

            Set<String> selectedRowPartViewKeys = null;
            if(rowdims!=null && rowdims.size()>0){
                for(Map.Entry<String, CellDimMember> entry : rowdims.entrySet()){
                    partViewKey = entry.getKey()+"_"+entry.getValue().getPartition();
                    if(tempDimViews.containsKey(partViewKey)){

                        // The same dimension resolving to two different view ids across the
                        // selection throws; repeated identical ids are accepted.
                        if(partDimViews.get(entry.getKey())!=null &&
                                !partDimViews.get(entry.getKey()).equals(tempDimViews.get(partViewKey))){
                            //所选行无有效数据，请重新选择。
                            throw new KDBizException(ResManager.loadKDString("所选行无有效数据，请重新选择。",
                                    "FixDrillThroughHelper_3",
                                    "epm-eb-formplugin", new Object[]{}));
                        }

                        partDimViews.put(entry.getKey(),tempDimViews.get(partViewKey));
                    }
                }
            }

            //视图记起来的行分区防止生成多余分区，也要作废
            rowPartViewKeys.forEach(e->{Long l= tempDimViews.remove(e);});
        }

        //再取出列分区里面的有效
        if(colPartViewKeys.size()>0){
            // Columns from start to end are scanned inclusively. A dimension already mapped by a
            // row partition conflicts here too if its column view id differs.
            int col=spreadSelector.getStartCol();
            int maxcol = spreadSelector.getEndCol();
            for(;col<=maxcol;col++){
                Map<String, CellDimMember> coldims =ebSpreadManager.getColpartitionDimMemsByCol(col);
                if(coldims!=null && coldims.size()>0){
                    for(Map.Entry<String, CellDimMember> entry : coldims.entrySet()){
                        partViewKey = entry.getKey()+"_"+entry.getValue().getPartition();
                        if(tempDimViews.containsKey(partViewKey)){
                            if(partDimViews.get(entry.getKey())!=null &&
                                    !partDimViews.get(entry.getKey()).equals(tempDimViews.get(partViewKey))){
                                //所选行无有效数据，请重新选择。
                                throw new KDBizException(ResManager.loadKDString("所选行无有效数据，请重新选择。",
                                        "FixDrillThroughHelper_3",
                                        "epm-eb-formplugin", new Object[]{}));
                            }
                            partDimViews.put(entry.getKey(),tempDimViews.get(partViewKey));
                        }
                    }
                }
            }

            // Column-partition keys are dropped after harvesting, just as the row keys are, so no
            // partition-scoped view stays behind.
            colPartViewKeys.forEach(e->{Long l= tempDimViews.remove(e);});
        }

        // Merged under plain dimension-number keys, overwriting existing entries for those
        // dimensions; dimensions with no partition view keep their prior entry.
        tempDimViews.putAll(partDimViews);
    }

    /**
     * 收集选中的列分区
     */
    private void collectSelectColdims(){
        // Adds one RowColPartition per selected column that has column dimensions; columns without
        // any add nothing.
        int col=spreadSelector.getStartCol();
        int maxcol = spreadSelector.getEndCol();
        for(;col<=maxcol;col++){
            //收集到列分区
            Map<String, CellDimMember> coldims =ebSpreadManager.getColpartitionDimMemsByCol(col);
            if(coldims!=null && coldims.size()>0) {
                RowColPartition colPartition = new RowColPartition();
                //列分区的维度
                IRowColDimensionEntry colDimensionEntry = null;
                for (Map.Entry<String, CellDimMember> coldimentry : coldims.entrySet()) {
                    // A metric cell sets the partition's metric list to a single member, replacing
                    // any earlier one in that partition; decimals and sign come from the cell, the
                    // name from the cache.
                    if(coldimentry.getValue() instanceof MetricCellDimMember) {
                        //指标 设置为列分区的指标成员
                        MetricCellDimMember metricCellDimMember = ((MetricCellDimMember)coldimentry.getValue());
                        Member member_temp = modelCacheHelper.getMember(coldimentry.getKey() , templateModel.getDimemsionViews().get(coldimentry.getKey()),
                                coldimentry.getValue().getDimMemberNumber());
                        IMetricDimMmeber metricDimMember = new DefaultMetricDimMmeber();
                        metricDimMember.setName(member_temp.getName());
                        metricDimMember.setNumber(metricCellDimMember.getDimMemberNumber());
                        metricDimMember.setDecimalnum(metricCellDimMember.getDecimalnum());
                        metricDimMember.setSign(metricCellDimMember.getSign());
                        colPartition.setMetricDimMmebers(Lists.newArrayList(metricDimMember));
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(coldimentry.getKey() , templateModel.getDimemsionViews().get(coldimentry.getKey()),
                            coldimentry.getValue().getDimMemberNumber());
                    // A member that does not resolve in its dimension's view is skipped silently,
                    // so the partition may hold fewer entries than the column has dimensions.
                    if(member!=null){
                        colDimensionEntry = new DefaultRowColDimensionEntry();
                        //设置成员到组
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
                // Appended to the fresh list that clearPartition installed.
                templateModel.getPartitionSetting().getColPartition().add(colPartition);
            }
        }
    }

    /**
     * 清除掉原本分区设置的所有分区
     */
    private void clearPartition(){
        //清除拖拽的分区 先全部作废掉
        templateModel.getPartitionSetting().getPartitionInfo().setStartposition("A1");
        // Fresh lists replace the template's partitions, and clearing the formula map keeps
        // template formulas from applying to the drill-through model.
        templateModel.getPartitionSetting().setRowPartition(new ArrayList<>(16));
        templateModel.getPartitionSetting().setColPartition(new ArrayList<>(16));
        templateModel.getFormulaMap().clear();
    }

    /**
     * 遍历行分区 将行分区的维度都放到页面维度
     * 默认是取该位置的那个维度成员
     * 只要是传过来的 我全部加一遍进去 默认过滤出是哪一个 把过滤界面弄出来
     */
    public DrillThroughHelper transforRowDimIntoPageDim() {
        // Reads only the start row; validity was checked earlier in getTemplateModel.
        Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(spreadSelector.getStartRow());
        for (Map.Entry<String, CellDimMember> rowdimentry : rowdims.entrySet()) {
            //rowdimentry.getKey()获取到了维度的编码 按照这个添加到pagedim里面 设置上维度视图 设置上维度成员
            if(rowdimentry.getValue() instanceof MetricCellDimMember){

                //指标 直接添加到分区里面
                addMetricIntoRowPartition((MetricCellDimMember)rowdimentry.getValue());
                // A metric goes into the row partition, not the page dimensions.
                continue;

            }

            // Each non-metric row dimension becomes a page dimension listing every member number
            // the spread manager holds for it that resolves in the current view.
            IPageDimensionEntry pageDimEntry = new DefaultPageDimensionEntry();
            Dimension dimension_temp = modelCacheHelper.getDimension(rowdimentry.getKey());
            IDimension dimension = new DefaultDimension();
            dimension.setName(dimension_temp.getName());
            dimension.setNumber(dimension_temp.getNumber());
            pageDimEntry.setDimension(dimension);

            Set<String> memnums = ebSpreadManager.getAlldimensionWithMembers().get(dimension.getNumber());
            for (String memnum : memnums) {
                Member member_temp = modelCacheHelper.getMember(rowdimentry.getKey() , templateModel.getDimemsionViews().get(rowdimentry.getKey()),
                        memnum);
                if (member_temp != null) {
                    //存在
                    IDimensionMember dimensionMember = new DefaultDimMember();
                    dimensionMember.setScope(10);
                    dimensionMember.setName(member_temp.getName());
                    dimensionMember.setNumber(member_temp.getNumber());
                    pageDimEntry.addOneMember(dimensionMember);
                }
            }
            templateModel.getPagemembentry().add(pageDimEntry);
            // One entry per dimension; a later write for the same dimension replaces the earlier
            // one.
            defaultMember.put(dimension.getNumber(),rowdimentry.getValue().getDimMemberNumber());
        }


        return this;
    }


    /**
     * 把指标作为行分区维度
     */
    private void addMetricIntoRowPartition(MetricCellDimMember value) {
        RowColPartition rowpartition = new RowColPartition();
        IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
        metricDimMmeber.setNumber(value.getDimMemberNumber());
        metricDimMmeber.setSign(value.getSign());
        metricDimMmeber.setDecimalnum(value.getDecimalnum());
        metricDimMmeber.setScope(10);
        // The metric name is looked up with a null view.
        metricDimMmeber.setName(modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, value.getDimMemberNumber()).getName());
        rowpartition.setMetricDimMmebers(Lists.newArrayList(metricDimMmeber));

        // Replaces the whole row-partition list with this single partition, so each call discards
        // the previous one.
        templateModel.getPartitionSetting().setRowPartition(Lists.newArrayList(rowpartition));
    }


    /**
     * 初始化页面维度过滤 不进行任何转换
     */
    public DrillThroughHelper initPageDimFilter(IFormView view) {

        // Returns this unchanged and does not use the view, keeping the call chain intact.
        return this;
    }


    /**
     * 返回收集后的模板模型
     */
    public ITemplateModel collect(){

        // The same instance passed to the constructor, now carrying all changes made above.
        return templateModel;
    }

    public Map<String, String> getDefaultMember() {
        // Returns the live map, so the caller sees entries added by later calls.
        return defaultMember;
    }
}
