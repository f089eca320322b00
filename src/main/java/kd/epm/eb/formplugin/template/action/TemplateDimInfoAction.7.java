package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Loads a template's dimension settings into page-cache F7 entries, one per page, viewpoint,
 * row-part and column-part dimension.
 */
public class TemplateDimInfoAction extends TemplateAction implements DynamicPage{

    protected void loadPageInfoByTemplateModel(ITemplateModel templateModel){

        // The default layout is used when there is no model, no partition setting, or either the
        // row or the column partition list is empty. Otherwise the stored partitions are rebuilt.
        if(templateModel == null || templateModel.getPartitionSetting() == null || templateModel.getPartitionSetting().getColPartition().size() == 0
                || templateModel.getPartitionSetting().getRowPartition().size() == 0){
            List<Map<String,String>> pointEntry = getPointEntry("page");
            List<Map<String,String>> pageInfo = new ArrayList<>(1);
            getModel().setValue("firstgrid", "A1");
            for(Map<String,String>map:pointEntry){
                // One list is reused for every page dimension. This works because it is serialized
                // to a string before the next clear.
                pageInfo.clear();
                // Version and DataType default to the member whose number equals the dimension
                // number, looked up with view id 0. They use scope ALL_EXCLUDE. If that member is
                // missing, an empty list is cached.
                if(SysDimensionEnum.Version.getNumber().equals(map.get("number"))
                        || SysDimensionEnum.DataType.getNumber().equals(map.get("number"))){
                    Member member = getModelCacheHelper().getMember(map.get("number"), 0L, map.get("number"));
                    if(member == null) {
                    }else {
                        Map<String,String> temp=new LinkedHashMap<>(16);
                        temp.put("id",member.getId().toString());
                        temp.put("scope",RangeEnum.ALL_EXCLUDE.getIndStr());
                        temp.put("number",member.getNumber());
                        temp.put("name",member.getName());
                        temp.put("pid","");
                        temp.put("type", RangeF7PropertyCataEnum.Member.getIndex());
                        pageInfo.add(temp);
                    }
                }else if(SysDimensionEnum.Entity.getNumber().equals(map.get("number"))){
                }else{
                    setPageDimDefaultValue(templateModel, pageInfo, map);
                }
                // The cache entry under the row's sign is always written, even when pageInfo is
                // empty.
                getPageCache().put(map.get("sign"), SerializationUtils.toJsonString(pageInfo));
            }

            List<Map<String,String>> pointEntryrow = getPointEntry("row");
            if(CollectionUtils.isNotEmpty(pointEntryrow)) {
                // Parts are registered only for a template with a non-null id, so an unsaved
                // template gets no part F7 keys.
                if (templateModel != null && templateModel.getTemplateBaseInfo() != null && IDUtils.isNotNull(templateModel.getTemplateBaseInfo().getId())) {
                    TemplatePartPojo templatePartPojo = TemplateHelper.addTemplatePart(templateModel.getTemplateBaseInfo().getModelID(),
                            templateModel.getTemplateBaseInfo().getId(), TemplateAreaEnum.ROW.getNumber());
                    // Keys are sign + "_" + part number. For example, sign "a" and part number
                    // "p1" give "a_p1".
                    List<String> sign = pointEntryrow.stream().map(x -> x.get("sign") + "_" + templatePartPojo.getNumber()).collect(Collectors.toList());
                    cacheCurPartF7Keys(templatePartPojo.getNumber(), sign);
                }
            }

            List<Map<String,String>> pointEntrycol = getPointEntry("col");
            if(CollectionUtils.isNotEmpty(pointEntrycol)) {
                if (templateModel != null && templateModel.getTemplateBaseInfo() != null && IDUtils.isNotNull(templateModel.getTemplateBaseInfo().getId())) {
                    TemplatePartPojo templatePartPojo = TemplateHelper.addTemplatePart(templateModel.getTemplateBaseInfo().getModelID(),
                            templateModel.getTemplateBaseInfo().getId(), TemplateAreaEnum.COL.getNumber());
                    List<String> sign = pointEntrycol.stream().map(x -> x.get("sign") + "_" + templatePartPojo.getNumber()).collect(Collectors.toList());
                    cacheCurPartF7Keys(templatePartPojo.getNumber(), sign);
                }
            }

            // The default path stops here and adds no tabs.
            return;
        }else {
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            getModel().setValue("firstgrid", partitionSetting.getPartitionInfo().getStartposition());
            // Both row and column partitions must be built before toAddNewTab, which reads the tab
            // keys they cache.
            buildPartitionInfo(templateModel, true);
            buildPartitionInfo(templateModel, false);
            List<IPageDimensionEntry> pageDimList = templateModel.getPagemembentry();
            buildPageDimPanelInfo(templateModel, pageDimList);
            List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
            buildViewPointMemberEntry(templateModel, viewpointmembentry);
            toAddNewTab();
        }
    }

    /**
     * Expects the dimension to be present in the model cache.
     */
    private void setPageDimDefaultValue(ITemplateModel templateModel, List<Map<String, String>> pageInfo, Map<String, String> map) {
        //页面维度设置默认值

        Dimension dimension = getModelCacheHelper().getDimension(map.get("number"));
        // Copies the cached dimension into an IDimension so the designer helper can pick its
        // default member.
        IDimension dim = new DefaultDimension();
        dim.setId(dimension.getId());
        dim.setNumber(dimension.getNumber());
        dim.setShortNumber(dimension.getShortNumber());
        dim.setName(dimension.getName());
        dim.setDSeq(dimension.getSeq());
        dim.setMemberModel(dimension.getMemberModel());
        String number = DynamicTemplateDesignerHelper.getInstance().getDefaultDimMember(dim, map.get("number"));
        if(StringUtils.isNotEmpty(number)){
            Member member = getModelCacheHelper().getMember(dim.getNumber(), 0L, number);
            if (member != null) {
                Map<String,String> temp=new LinkedHashMap<>(16);
                temp.put("id",member.getId().toString());
                // Page defaults use scope ONLY, while Version and DataType use ALL_EXCLUDE.
                temp.put("scope",RangeEnum.ONLY.getIndStr());
                temp.put("number",member.getNumber());
                temp.put("name",member.getName());
                temp.put("pid","");
                temp.put("type", RangeF7PropertyCataEnum.Member.getIndex());
                pageInfo.add(temp);
            }
        }

        if(templateModel != null){
            List<String> hideDimStringList = templateModel.getHideDimStringList();
            // A new list is set on the model before adding to it, so the added number reaches the
            // model.
            if(hideDimStringList == null){
                hideDimStringList = new ArrayList<>(16);
                templateModel.setHideDimStringList(hideDimStringList);
            }
            // Appends with no duplicate check. The model is then re-cached so the change is kept.
            hideDimStringList.add(map.get("number"));
            cacheTemplateModel();
        }

    }

    protected void toAddNewTab(){
        // Row tabs are added before column tabs.
        toAddNewTab(getRowColPartTabKeys(true), true);
        toAddNewTab(getRowColPartTabKeys(false), false);
    }

    protected void buildViewPointMemberEntry(ITemplateModel templateModel,List<IViewPointDimensionEntry> viewPointDimensionEntryList){
        if (CollectionUtils.isEmpty(viewPointDimensionEntryList)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> allF7Map = getAllDimF7KeyMap();
        List<String> hideDimStringList = templateModel.getHideDimStringList();
        // A list created here is attached to the model only at the end of the method.
        if(CollectionUtils.isEmpty(hideDimStringList)){
            hideDimStringList = new ArrayList<>(16);
        }
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewPointDimensionEntryList) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            String dimNumber = dimension.getNumber();
            IDimensionMember member = viewPointDimensionEntry.getMember();
            String f7Key =allF7Map.get(dimNumber);
            Long dimViewId = (Long) templateModel.getDimemsionViews().get(dimNumber);
            List<Map<String, String>> pageInfo = new ArrayList<>(1);
            // With no member, an empty list is still cached and the dimension is still hidden.
            if (member != null) {
                // A member is kept if it exists under the dimension's view, or if its number
                // starts with "@".
                if(modelCacheHelper.getMember(dimNumber, dimViewId, member.getNumber()) != null || member.getNumber().startsWith("@")) {
                    Map<String, String> map = new LinkedHashMap<>(16);
                    map.put("id", member.getId().toString());
                    // A scope of 0 is written as 10. Any other scope passes through unchanged.
                    map.put("scope", String.valueOf(member.getScope() == 0 ? 10 : member.getScope()));
                    map.put("number", member.getNumber());
                    map.put("name", member.getName());
                    map.put("pid", "");
                    pageInfo.add(map);
                }else {
                    // Skips caching, hiding and the view id for this dimension, so any earlier
                    // cache value for its F7 key stays.
                    continue;
                }
            }
            getPageCache().put(f7Key,  SerializationUtils.toJsonString(pageInfo) );
            if(!hideDimStringList.contains(dimNumber)){
                hideDimStringList.add(dimNumber);
            }
            if(IDUtils.isNotNull(dimViewId)){
                // The view id is cached under the F7 key plus "viewId", and only when it is
                // non-null.
                getPageCache().put(f7Key+"viewId",  dimViewId+"" );
            }
        }
        templateModel.setHideDimStringList(hideDimStringList);
    }

    protected void buildPageDimPanelInfo(ITemplateModel templateModel,List<IPageDimensionEntry> pageDimList){
        if (CollectionUtils.isEmpty(pageDimList)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> allF7Map = getAllDimF7KeyMap();

        for (IPageDimensionEntry pageDimensionEntry : pageDimList) {
            IDimension dimension = pageDimensionEntry.getDimension();
            String dimNumber = dimension.getNumber();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            String f7Key = allF7Map.get(dimNumber);
            Long dimViewId = (Long) templateModel.getDimemsionViews().get(dimNumber);
            List<Map<String,String>> pageInfo=new ArrayList<>(16);
            // The view id is cached only when the entry has members. Members missing from the view
            // are dropped one by one.
            if(CollectionUtils.isNotEmpty(members) && members.size()>0){
                for (IDimensionMember iDimensionMember : members){
                    IDimensionMember member = iDimensionMember;
                    if(modelCacheHelper.getMember(dimNumber, dimViewId, member.getNumber()) != null || member.getNumber().startsWith("@")) {
                        Map<String,String> map=new LinkedHashMap<>(16);
                        map.put("id",member.getId().toString());
                        map.put("scope",String.valueOf(member.getScope() == 0 ? 10:member.getScope()) );
                        map.put("number",member.getNumber());
                        map.put("name",member.getName());
                        map.put("pid","");
                        pageInfo.add(map);
                    }else {
                        continue;
                    }
                }
                if(IDUtils.isNotNull(dimViewId)){
                    getPageCache().put(f7Key+"viewId",  dimViewId+"" );
                }
            }
            // Always written, even as an empty list when no member survives.
            getPageCache().put(f7Key,  SerializationUtils.toJsonString(pageInfo) );
        }
    }
    private void buildPartitionInfo(ITemplateModel templateModel,boolean isRowPart) {

        List<RowColPartition> rowColPartitions = templateModel.getPartitionSetting().getColPartition();
        if (isRowPart) {
            rowColPartitions = templateModel.getPartitionSetting().getRowPartition();
        }

        // With no partitions, a tip is shown and nothing is cached for this side.
        if (rowColPartitions.size()<1) {
            getView().showTipNotification(ResManager.loadKDString("获取行列分区信息失败。", "ReportQueryDesigner_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Insertion order keeps tabs in partition order, and a repeated key is kept once.
        Set<String> rowColTabKeys = new LinkedHashSet(10);
        String pre_part = isRowPart?"rowpart":"colpart";
        int i = 0;
        Map<String, String> allF7Map = getAllDimF7KeyMap();
        List<TemplatePartPojo> templatePartPojoList = TemplateHelper.queryTemplatePartByTemplateId(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(),
                isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber());
        Set<String> dbPartNumbers = new HashSet<>(16);
        if(CollectionUtils.isNotEmpty(templatePartPojoList)){
            dbPartNumbers = templatePartPojoList.stream().map(x->x.getNumber()).collect(Collectors.toSet());
        }
        // Called with the key set still empty. It is called again after the loop, once every key
        // has been collected.
        resolvePartDelAndNew(templateModel, isRowPart, rowColPartitions, rowColTabKeys, templatePartPojoList, dbPartNumbers);
        int templatePartSeq = -1;
        for (RowColPartition rowColPartition : rowColPartitions) {
            i = i + 1;
            String rowColPartTabKey = "";
            // A stored partition number wins. Otherwise the name is prefix plus 1-based position,
            // for example the third row partition gives "rowpart3".
            if(StringUtils.isNotEmpty(rowColPartition.getRowColNumber())){
                rowColPartTabKey = rowColPartition.getRowColNumber();
            }else {
                rowColPartTabKey = pre_part + i;
                if(CollectionUtils.isNotEmpty(dbPartNumbers)){
                    //分区编号不在库中时按分区序号重新编号
                    if(!dbPartNumbers.contains(rowColPartTabKey)){
                        // The first positional name missing from the stored parts takes the next
                        // sequence, and later ones count up. For example, if the lookup returns 7,
                        // the names become "rowpart7", then "rowpart8".
                        if(templatePartSeq == -1){
                            templatePartSeq = TemplateHelper.getTemplatePartSeq(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(), isRowPart ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber());
                        }else {
                            templatePartSeq = templatePartSeq + 1;
                        }
                        rowColPartTabKey = pre_part + templatePartSeq;
                    }
                }
            }
            rowColTabKeys.add(rowColPartTabKey);

            List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
            List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();

            // A partition with no dimension entries still gets a tab key, but it gets no F7 keys
            // and no Metric entry.
            if(CollectionUtils.isEmpty(rowColDimensionEntries)) continue;

            List<String> curPartCacheF7Keys = new ArrayList<>(10);
            for (IRowColDimensionEntry iRowColDimensionEntry : rowColDimensionEntries) {
                IDimension dimension = iRowColDimensionEntry.getDimension();
                String dimNumber = dimension.getNumber();
                // Metric is handled after this loop, according to which side holds it.
                if ("Metric".equals(dimNumber)) {
                    continue;
                }

                List<IDimensionMember> members = new ArrayList<>(10);
                if (CollectionUtils.isNotEmpty(iRowColDimensionEntry.getMembers())) {
                    members = iRowColDimensionEntry.getMembers();
                }

                // Removal goes through the list returned by getMembers when that list is
                // non-empty.
                Iterator<IDimensionMember> iterator = members.iterator();
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getPlugin().getModelId());
                // The view scope uses the 0-based partition index. For example, the second column
                // partition gives "c1".
                Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, isRowPart ? "r" + (i - 1) : "c" + (i - 1));
                while (iterator.hasNext()) {
                    IDimensionMember next = iterator.next();
                    String type = RangeF7PropertyCataEnum.Member.getIndex();
                    // Every member is cast to DefaultDimMember. A blank type counts as a plain
                    // member.
                    if (StringUtils.isNotEmpty(((DefaultDimMember) next).getType()))
                        type = ((DefaultDimMember) next).getType();
                    Boolean isVar = TemplateVarCommonUtil.checkIsVar(next.getNumber(), dimNumber);
                    // Only plain members that are neither in the view nor variables are pruned.
                    // Other types are kept.
                    if (RangeF7PropertyCataEnum.Member.getIndex().equals(type) && (orCreate.getMember(dimNumber, viewId, next.getNumber()) == null && !isVar)) {
                        iterator.remove();
                    }
                }

                String f7Key = allF7Map.get(dimNumber);
                String curPartCacheF7Key = getCurPartF7Key(f7Key, rowColPartTabKey);
                List<Map<String, String>> list = new ArrayList<>(members.size());

                for (IDimensionMember member : members) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", IDUtils.toString(member.getId()));
                    map.put("scope", String.valueOf(member.getScope()));
                    map.put("number", member.getNumber());
                    map.put("name", member.getName());
                    map.put("type", member.getType());
                    map.put("isexclude", String.valueOf(member.getIsExclude()));
                    list.add(map);
                }

                getPageCache().put(curPartCacheF7Key, SerializationUtils.toJsonString(list));

                curPartCacheF7Keys.add(curPartCacheF7Key);
                cacheCurPartDimViewId(curPartCacheF7Key, viewId);
                cachePropSetting(curPartCacheF7Key, iRowColDimensionEntry.getPropSettingString());
            }

            // Metric goes into row parts when it is in the row, and into column parts when it is
            // not. A null flag puts it in neither.
            Boolean metricInRow = getTemplateModel().getAreaRangeEntry().isMetricInRow();
            if ((isRowPart && metricInRow != null && metricInRow)
                    || (!isRowPart && metricInRow != null && !metricInRow)) {
                String f7Key = allF7Map.get(SysDimensionEnum.Metric.getNumber());
                String curPartCacheF7Key = getCurPartF7Key(f7Key, rowColPartTabKey);
                List<Map<String, String>> list = new ArrayList<>(metricDimMmebers.size());
                // With no metric members, an empty list is still cached and its key is still
                // registered.
                if (metricDimMmebers.size() > 0) {
                    for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put("id", IDUtils.toString(metricDimMmeber.getId()));
                        map.put("scope", String.valueOf(metricDimMmeber.getScope()));
                        map.put("number", metricDimMmeber.getNumber());
                        map.put("name", metricDimMmeber.getName());
                        map.put("type", TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber()) ? RangeF7PropertyCataEnum.Var.getIndex() : RangeF7PropertyCataEnum.Member.getIndex());
                        list.add(map);
                    }

                    rowColPartition.setMetricDimMmebers(metricDimMmebers);
                }

                curPartCacheF7Keys.add(curPartCacheF7Key);
                getPageCache().put(curPartCacheF7Key, SerializationUtils.toJsonString(list));
            }

            // Registers this tab's F7 keys so they can be found by tab key later.
            cacheCurPartF7Keys(rowColPartTabKey, curPartCacheF7Keys);
        }

        resolvePartDelAndNew(templateModel, isRowPart, rowColPartitions, rowColTabKeys, templatePartPojoList, dbPartNumbers);

        // Caches the tab keys in partition order for toAddNewTab.
        cachePartTabKeys(isRowPart, new ArrayList(rowColTabKeys));
    }
}
