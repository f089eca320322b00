package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateRemoveHelper;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.DefaultHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.HeaderAreaInfo;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.TimeOffset;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes the dimension layout chosen in the template designer (page, row, column and hidden
 * dimensions, partitions and header area) from the page cache into the template model.
 */
public class TemplateDimInfoAction extends TemplateAction implements DynamicPage {

    /**
     * 将维度设定信息添加到对应缓存
     * @param needTip - 是否弹提示
     * @param canEmpty - 是否可为空
     * @return 校验是否通过
     */
    public boolean fillBack2TemplateModel(boolean  needTip, boolean canEmpty) {
        // The hidden-dimension check runs only when tips are wanted.
        if (needTip) {
            checkHideDim(getTemplateModel().getHideDimStringList());
        }
        //默认先清空
        ITemplateModel templateModel = getTemplateModel();
        // Everything the method rebuilds is cleared first so repeated calls don't pile up entries.
        // An early return false leaves these collections cleared or partly filled, and the model
        // is cached only on the success path.
        templateModel.getDimemsionViews().clear();
        templateModel.getDimensionView().clear();

        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();

        List<Map<String, String>> page = new ArrayList<>(16);
        List<Map<String, String>> row = new ArrayList<>(16);
        List<Map<String, String>> rank = new ArrayList<>(16);
        List<Map<String, String>> hidden = new ArrayList<>(16);
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        templateModel.getAreaRangeEntry().getRowdimensions().clear();
        templateModel.getAreaRangeEntry().getColdimensions().clear();
        templateModel.getAreaRangeEntry().getRowHeaders().clear();
        templateModel.getAreaRangeEntry().getColHeaders().clear();
        boolean hasCurrency = false;
        Map<String, Map<String, String>> allDimMap = getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>(allDimMap.values());
        Map<String, String> metricDimMap = null;
        //获取到行列分组数组
        List<String> curRowTabKeys = getRowColPartTabKeys(true);
        List<String> curColTabKeys = getRowColPartTabKeys(false);
        List<String> hideDimStringList = templateModel.getHideDimStringList();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(templateModel.getModelId());
        //遍历所有的维度设置
        for (Map<String, String> map : valueList) {
            // When several maps match the prefix, the last one wins. The result stays null if none
            // match and is passed to fillDimInfo that way.
            if(null!=map.get("sign") && map.get("sign").startsWith("dim_ebf7_metric")){
                metricDimMap = map;
            }

            if ("pagepanel".equals(map.get("panel")) || "pagedimpanel".equals(map.get("panel"))) {
                //若是页面维
                String value = getPageCache().get(map.get("sign"));
                String dimNumber = map.get("number");
                // An empty string, null or "{}" all mean no member is selected. haneldDimInPage
                // then decides, and a true result aborts the whole fill.
                if (value == null || StringUtils.isEmpty(value) || "{}".equals(value)) {
                    //缓存中没有选择成员,此时需要单独判断
                    if(haneldDimInPage(needTip,canEmpty,page,map,	dimNumber)){
                        return false;
                    }
                } else {
                    //已经选择了成员，说明要么不是隐藏的,要么是隐藏的但是选择了单成员
                    List<Map<String,String>> values = (List<Map<String, String>>) SerializationUtils.fromJsonString(value, List.class);

                    // A hidden dimension counts as hidden only when exactly one member is selected
                    // and its scope is "10". Any other selection keeps it a page dimension, even
                    // if it is in the hidden list.
                    boolean ispage =true;
                    //隐藏维度只选了一个成员且范围为10时，作为隐藏维度处理
                    if (CollectionUtils.isNotEmpty(values) && values.size()==1){
                        if (CollectionUtils.isNotEmpty(hideDimStringList)&&hideDimStringList.contains(dimNumber)){
                            Map<String, String> map1 = values.get(0);
                            String scope = map1.get("scope");
                            if ("10".equals(scope)){
                                ispage=false;
                            }
                        }
                    }
                    if (ispage){
                        page.add(map);
                    }else {
                        hidden.add(map);
                    }
                }
            }
            if ("colpanel".equals(map.get("panel") ) ||  "coldimpanel".equals(map.get("panel"))) {
                String type = map.get("type");
                // Property columns skip part validation and are kept as they are. The continue
                // also skips the currency check below.
                if ("Property".equals(type)) {
                    //属性维度
                    rank.add(map);
                    continue;
                }
                int i = 0;
                // Column parts are queried once per column dimension, before its parts are
                // validated.
                List<TemplatePartPojo> templatePartPojoList = TemplateHelper.queryTemplatePartByTemplateId(getPlugin().getModelId(), getTemplateModel().getTemplateBaseInfo().getId(), TemplateAreaEnum.COL.getNumber());
                for (String partKey : curColTabKeys) {
                    i = i+1;
                    // The per-part selection is cached under sign + "_" + partKey. For example,
                    // sign "dim_a" and part "p2" give "dim_a_p2". The index i passed to the check
                    // is 1-based.
                    String partF7Key = map.get("sign")+"_"+partKey;
                    //需要校验这个DimElement
                    List<Map<String, Object>> memberMapList = TemplateRemoveHelper.getInstance().getMemberMapListFromPageCache(getPageCache().get(partF7Key));
                    if(unpassCheckPartElementScope(needTip, canEmpty, curColTabKeys, map, i, templatePartPojoList, true, partKey, memberMapList, datasetID, modelCacheHelper, memberPropCache, partF7Key)){
                    	return false;
                    }
                }
                rank.add(map);
            }

            if ("rowpanel".equals(map.get("panel") ) ||  "rowdimpanel".equals(map.get("panel"))) {
                String type = map.get("type");
                if ("Property".equals(type)) {
                    //属性维度
                    row.add(map);
                    continue;
                }
                int i = 0;
                List<TemplatePartPojo> templatePartPojoList = TemplateHelper.queryTemplatePartByTemplateId(getPlugin().getModelId(), getTemplateModel().getTemplateBaseInfo().getId(), TemplateAreaEnum.ROW.getNumber());
                for (String partKey : curRowTabKeys) {
                    i = i+1;
                    String partF7Key = map.get("sign")+"_"+partKey;
                    //需要校验这个DimElement
                    List<Map<String, Object>> memberMapList = TemplateRemoveHelper.getInstance().getMemberMapListFromPageCache(getPageCache().get(partF7Key));
                    if(unpassCheckPartElementScope(needTip, canEmpty, curRowTabKeys, map, i, templatePartPojoList, false, partKey, memberMapList, datasetID, modelCacheHelper, memberPropCache, partF7Key)){
                        return false;
                    }
                }
                row.add(map);
            }

            if(map.get("number").equals(SysDimensionEnum.Currency.getNumber()))
            {
                hasCurrency = true;
            }
        }
        //行列维度至少需要一个非度量维度
        if (row.size() < 1 || (row.size()==1 && SysDimensionEnum.Metric.getNumber().equals(row.get(0).get("number")))) {
            if (needTip) {
                getView().showTipNotification(
                        ResManager.loadKDString("请设置至少一个非度量维度作为行维度。", "ReportQueryDesigner_7", "epm-eb-formplugin",
                                new Object[]{}));
            }
            if (!canEmpty) {
                return false;
            }
        }
        // The same rule applies to columns.
        if (rank.size() < 1 ||  (rank.size()==1 && SysDimensionEnum.Metric.getNumber().equals(rank.get(0).get("number")))) {
            if (needTip) {
                getView().showTipNotification(
                        ResManager.loadKDString("请设置至少一个非度量维度作为列维度。", "ReportQueryDesigner_8", "epm-eb-formplugin",
                                new Object[]{}));
            }
            if (!canEmpty) {
                return false;
            }
        }

        //页面维度(首先执行)
        for (Map<String, String> entry : page) {
            IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
            dimensionEntry.setDimension(new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"),
                    entry.get("number"),
                    Integer.valueOf(entry.get("seq"))));

            String dimNumber = entry.get("number");
            // The entity page dimension is always added with no members. Its cached selection is
            // never read here.
            if(SysDimensionEnum.Entity.getNumber().equals(dimNumber))
            {
                templateModel.addPagemembentry(dimensionEntry);
                continue;
            }

            String cacheValue = getPageCache().get(entry.get("sign"));
            // Without a cached selection, the page dimension is kept only when empty settings are
            // allowed.
            if(cacheValue == null){
                if(canEmpty){
                    templateModel.addPagemembentry(dimensionEntry);
                }
                continue;
            }
            List<Map<String, Object>> valueDy = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cacheValue, List.class);
            // The view id comes from the dimension's own sign, not from a per-part key, because
            // page dimensions have no parts.
            long dimViewId = getDimViewId(entry.get("sign"), entry.get("number"), datasetID);
            for (Map<String, Object> map : valueDy) {
                Integer scope = getScope(map);
                DefaultDimMember member = new DefaultDimMember(IDUtils.toLong(map.get("id")), map.get("name") + "", map.get("number") + "", scope);
                if(map.get("type")!=null){
                    member.setType((String) map.get("type"));
                }
                dimensionEntry.addOneMember(member);
            }
            templateModel.addPagemembentry(dimensionEntry);
            setDimensionViews(templateModel, entry.get("entity"), entry.get("number"), dimViewId);

        }
        //行列维度
        IAreaRangeEntry dimensionEntry = templateModel.getAreaRangeEntry();
        Boolean isInRow = getMetricPosition();
        dimensionEntry.setMetricInRow(isInRow);

        Map<Long, List<PropertyObj>> allDimPropertys = TemplateModelHelper.getDimensionPropertys(templateModel.getModelId(),row,rank);
        Map<Long, List<PropertyObj>> dimPropertys = DynamicTemplateDesignerHelper.getInstance().getDimPropertys(getPageCache(),allDimPropertys);

        // This holds the property selections chosen per dimension. It is read before the row and
        // column loops so both use the same list.
        String propertyCacheStr = getPageCache().get("CacheDimPropertySelected");
        List<Map<String, String>> propertyCache = new ArrayList<>(16);
        // With no stored property selection, an empty list is used and setDimProperty gets nothing
        // to apply.
        if (!StringUtils.isEmpty(propertyCacheStr)) {
            propertyCache = (List<Map<String, String>>) SerializationUtils.fromJsonString(propertyCacheStr, List.class);
        }

        for (Map<String, String> entry : row) {

            DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"),
                    entry.get("number"),
                    Integer.valueOf(entry.get("seq")));

            String type = entry.get("type");
            if ("Dimension".equals(type)) {
                DynamicTemplateDesignerHelper.getInstance().setDimProperty(dimEntity, propertyCache);
                dimensionEntry.addRowdimension(dimEntity);
                for (int i =0; i<curRowTabKeys.size();i++) {
                    //增加取数
                    setDimensionViews(templateModel, entry.get("entity"), entry.get("number")+"_"+"r" +i, getDimViewId(getCurPartF7Key(entry.get("sign"), curRowTabKeys.get(i)), entry.get("number"), datasetID));
                }
            }
            HeaderInfo headerInfo = new HeaderInfo(IDUtils.toLong(entry.get("id")), entry.get("number"), entry.get("name"), entry.get("type"), entry.get("refDim"), entry.get("sign"));
            // A header is added for every entry, including "Property" ones. Only "Dimension"
            // entries become row dimensions with data views.
            dimensionEntry.getRowHeaders().add(headerInfo);
        }
        for (Map<String, String> entry : rank) {

            DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"),
                    entry.get("number"),
                    Integer.valueOf(entry.get("seq")));

            String type = entry.get("type");
            if ("Dimension".equals(type)) {
                DynamicTemplateDesignerHelper.getInstance().setDimProperty(dimEntity, propertyCache);
                dimensionEntry.addColdimension(dimEntity);
                for (int i=0; i<curColTabKeys.size(); i++) {
                    //增加取数，用number作为key
                    setDimensionViews(templateModel, entry.get("entity"), entry.get("number")+"_"+"c"+i, getDimViewId(getCurPartF7Key(entry.get("sign"), curColTabKeys.get(i)), entry.get("number"), datasetID));
                }
            }
            HeaderInfo headerInfo = new HeaderInfo(IDUtils.toLong(entry.get("id")), entry.get("number"), entry.get("name"), entry.get("type"), entry.get("refDim"), entry.get("sign"));
            dimensionEntry.getColHeaders().add(headerInfo);
        }

        // 分区
        IPartitionSetting partitionSetting = new DefaultPartitionSetting();
        templateModel.setPartitionSetting(partitionSetting);
        String fg = (String) getModel().getValue("firstgrid"); // 首个分区

        //添加上时间偏移的默认值
        String tf = "0";
        String tfc = "10";

        PartitionInfo partitionInfo = new PartitionInfo(fg, null);
        // The time offset is always built from the fixed defaults 0 and 10, not from page input.
        partitionInfo.setTimeOffset(new TimeOffset(Integer.parseInt(tf), Integer.parseInt(tfc)));
        partitionSetting.setPartitionInfo(partitionInfo);

        // 表头区域
        IHeaderAreaSetting headerAreaSetting = new DefaultHeaderAreaSetting();
        HeaderAreaInfo headerAreaInfo = new HeaderAreaInfo();
        Map<String, Object> headerTable = new HashMap<>(16);
        headerAreaSetting.setHeaderTable(headerTable);
        headerAreaSetting.setHeaderAreaInfo(headerAreaInfo);
        templateModel.setHeadAreaSetting(headerAreaSetting);

        // Both panels are filled before the result is checked, so each can report its own tips.
        // Columns run first.
        boolean existError1 = fillDimInfo(partitionSetting, "colpanel", rank, metricDimMap,dimPropertys, datasetID, canEmpty,needTip);
        boolean existError2 = fillDimInfo(partitionSetting, "rowpanel", row, metricDimMap,dimPropertys, datasetID, canEmpty,needTip);
        if (existError1 || existError2) {
            if(!canEmpty) {
                return false;
            }
        }

        //校验是否有选中的币种
        checkSysCurVar(templateModel, canEmpty);

        //隐藏维度
        for (Map<String, String> entry : hidden) {
            buildOneHiddenMember(templateModel, datasetID, entry);
        }

        cacheTemplateModel();

        return true;
    }

    /**
     * Builds one viewpoint entry from the cached single-member selection of a hidden dimension.
     */
    private void buildOneHiddenMember(ITemplateModel templateModel, Long datasetID, Map<String, String> entry) {
        DefaultViewPointDimensionEntry defaultViewPointDimensionEntry = new DefaultViewPointDimensionEntry();
        IDimension dimension = new DefaultDimension();
        // Long.parseLong and Integer.parseInt throw if "id" or "seq" is missing or not numeric.
        dimension.setId(Long.parseLong(entry.get("id")));
        dimension.setNumber(entry.get("number"));
        dimension.setShortNumber(entry.get("shortnumber"));
        dimension.setName(entry.get("name"));
        dimension.setDSeq(Integer.parseInt(entry.get("seq")));
        defaultViewPointDimensionEntry.setDimension(dimension);

        String cacheValue = getPageCache().get(entry.get("sign"));
        // With no cached selection the entry is never added to the viewpoint list and no dimension
        // view is set for it.
        if(cacheValue == null){
            return ;
        }
        List<Map<String, Object>> valueDy = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cacheValue, List.class);
        long dimViewId = getDimViewId(entry.get("sign"), entry.get("number"), datasetID);
        for (Map<String, Object> map : valueDy) {
            Integer scope = getScope(map);
            DefaultDimMember member = new DefaultDimMember(IDUtils.toLong(map.get("id")), map.get("name") + "", map.get("number") + "", scope);
            if(map.get("type")!=null){
                member.setType((String) map.get("type"));
            }
            // Each loop pass replaces the member, so the last one in the cache wins. Only
            // single-member selections are routed here by fillBack2TemplateModel.
            defaultViewPointDimensionEntry.setMember(member);
        }
        setDimensionViews(templateModel, entry.get("entity"), entry.get("number"), dimViewId);
        templateModel.getViewpointmembentry().add(defaultViewPointDimensionEntry);
    }



}
