package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateRemoveHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateDimInfoAction extends TemplateAction implements DynamicPage {
    private void updataDimMap(String f7Key, String sourceF7Key, String newCacheKey, Map<String, Map<String, String>> dimInfoMap,
                              String anchorF7Key) {
        //update属性存值
        String propertyMapsCache = getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(propertyMapsCache)) {
            List<Map<String, String>> datacollect = SerializationUtils.fromJsonString(propertyMapsCache, List.class);
            List<Map<String, String>> curF7Items = TemplateHelper.filterF7itemsByDim(datacollect,
                    Collections.singletonList(dimInfoMap.get(sourceF7Key)),
                    Boolean.TRUE);
            // The moving dimension's selected properties are taken out of the cached list.
            // Row/column targets add them back with the new panel; page targets leave them out.
            datacollect.removeAll(curF7Items);
            if ("pagedimpanel".equals(newCacheKey) || "pagepanel".equals(newCacheKey)) {
                // 行列拖放到页面处理
                if (curF7Items.size() > 0) {
                    // 移除行列-基础属性
                    Map<String, String> map = dimInfoMap.get(sourceF7Key);
                    List<String> removePropKey = new ArrayList<>(curF7Items.size());
                    for (Map.Entry<String, Map<String, String>> stringMapEntry : dimInfoMap.entrySet()) {
                        // Every dimInfoMap entry must carry a type value, and every Property entry
                        // a refDim, for this comparison to work.
                        if (stringMapEntry.getValue().get("type").equals("Property") && stringMapEntry.getValue().get("refDim").equals(map.get("number"))) {
                            removePropKey.add(stringMapEntry.getKey());
                        }
                    }
                    // 清理基础属性F7
                    if (CollectionUtils.isNotEmpty(removePropKey)) {
                        for (String key : removePropKey) {
                            dimInfoMap.remove(key);
                        }
                    }
                }
            } else {
                if (curF7Items.size() > 0) {
                    // 不同选择处理方式
                    for (Map<String, String> curF7Item : curF7Items) {
                        curF7Item.put("panel", newCacheKey);
                    }
                    datacollect.addAll(curF7Items);
                    // 拖拽到行列时，关联基础属性需要一起拖拽
                    Map<String, String> map = dimInfoMap.get(sourceF7Key);
                    for (Map.Entry<String, Map<String, String>> stringMapEntry : dimInfoMap.entrySet()) {
                        if (stringMapEntry.getValue().get("type").equals("Property") && stringMapEntry.getValue().get("refDim").equals(map.get("number"))) {
                            stringMapEntry.getValue().put("panel", newCacheKey);
                        }
                    }
                }
            }
            // An empty list removes the cache key instead of storing "[]".
            if (datacollect.size() > 0) {
                getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(datacollect));
            } else {
                getPageCache().remove("CacheDimPropertySelected");
            }
        }
        addDimMap(f7Key, sourceF7Key, newCacheKey, dimInfoMap, anchorF7Key);
        updateHideDim(f7Key, sourceF7Key, dimInfoMap);

        // 所有非行列维度移到其他不可做为过滤维度
        updateFilterDim(f7Key, sourceF7Key, dimInfoMap);

        // The source entry is removed last because addDimMap, updateHideDim and updateFilterDim
        // all read dimInfoMap.get(sourceF7Key) first.
        dimInfoMap.remove(sourceF7Key);
    }

    /**
     * Only a row/column to page move drops the dimension from the filter dimensions. The method
     * returns without re-caching the model when there are no filter dimensions.
     */
    public void updateFilterDim(String f7Key, String sourceF7Key, Map<String, Map<String, String>> dimInfoMap) {
        ITemplateModel templateModel = getTemplateModel();
        List<String> hideDimList = templateModel.getFilterDims();
        if (CollectionUtils.isEmpty(hideDimList)) {
            return;
        }
        Map<String, String> map = dimInfoMap.get(sourceF7Key);
        String dimNumberString = map.get("number");
        String sourceParentPanel = getParentPanel(sourceF7Key);
        String targetParentPanel = getParentPanel(f7Key);

        switch (sourceParentPanel) {
            case "rowdimpanel":
            case "coldimpanel":
                if ("pagedimpanel".equals(targetParentPanel)) {
                    hideDimList.remove(dimNumberString);
                }
                break;
        }
        cacheTemplateModel();
    }

    public void updateHideDim(String f7Key, String sourceF7Key, Map<String, Map<String, String>> dimInfoMap){
        ITemplateModel templateModel = getTemplateModel();
        List<String> hideDimList=templateModel.getHideDimStringList();
        if(CollectionUtils.isEmpty(hideDimList)){
            return;
        }
        Map<String, String> map = dimInfoMap.get(sourceF7Key);
        String dimNumberString=map.get("number");
        String sourceParentPanel = getParentPanel(sourceF7Key);
        String targetParentPanel = getParentPanel(f7Key);

        switch (sourceParentPanel) {
            case "rowdimpanel":
            case "coldimpanel":
                if ("pagedimpanel".equals(targetParentPanel)) {
                    // 场景维度移入页面时保留隐藏设置
                    if(!f7Key.contains(SysDimensionEnum.Entity.getNumber().toLowerCase(Locale.ROOT))) {
                        hideDimList.remove(dimNumberString);
                    }
                }
            // The row/column case falls through into this one. When the target is the page panel,
            // the row/column test here cannot match, so only one removal applies.
            case "pagedimpanel":
                if("rowdimpanel".equals(targetParentPanel) || "coldimpanel".equals(targetParentPanel)){
                    hideDimList.remove(dimNumberString);
                }
        }
        cacheTemplateModel();
    }
    /**
     * 缓存数据移动
     *
     * @param f7Key        目标F7
     * @param sourceF7Key  源f7
     * @param newCacheKey  目标维度面板
     * @param dimInfoMap   所有维度
     * @param anchorF7Key  拖拽落点f7KEY
     */
    private void addDimMap(String f7Key, String sourceF7Key, String newCacheKey, Map<String, Map<String, String>> dimInfoMap,
                           String anchorF7Key) {
        Map<String, String> map = dimInfoMap.get(sourceF7Key);

        String curPartCacheF7Key = sourceF7Key;
        // 源页签KEY
        List<String> sourcePartTabKeys = new ArrayList<>(16);
        String sourceF7Value = null;
        // Page dimensions are cached under the F7 key itself; row/column dimensions are cached per
        // tab.
        if (!sourceF7Key.endsWith("row") && !sourceF7Key.endsWith("col")) {
            sourceF7Value = getPageCache().get(curPartCacheF7Key);
        } else {
            // 行列维度缓存到页面时key为：[rptrowN/col]_行列分页签ID 用getCurPartF7Key方法转换后才能取到值
            String tabId = getCurRowColTabKey(sourceF7Key.endsWith("row"));
            if (StringUtils.isNotEmpty(tabId)) {
                curPartCacheF7Key = getCurPartF7Key(sourceF7Key, tabId);
            }
            sourcePartTabKeys = getRowColPartTabKeys(sourceF7Key.endsWith("row"));
            sourceF7Value = getPageCache().get(curPartCacheF7Key);
            // Exclusion flags are stripped only when the target is a page panel. Moves between
            // rows and columns keep them.
            if(!StringUtils.isBlank(sourceF7Value) && ("pagepanel".equals(newCacheKey) || "pagedimpanel".equals(newCacheKey))){
                List<Map<String, String>> list = SerializationUtils.fromJsonString(sourceF7Value, List.class);
                list.forEach(item ->{
                    String s = item.remove("isexclude");
                });
                sourceF7Value = SerializationUtils.toJsonString(list);
            }
        }
        // The view id and property setting are read with the tab-qualified key before the loop
        // below clears the source caches.
        long sourceViewId = getDimViewId(curPartCacheF7Key, map.get("number"), getTemplateModel().getTemplateBaseInfo().getDatasetID());
        // 目标F7Key处，先移到对应页签即可
        List<String> rowOrColTargetTabKeyStringList = new ArrayList<>(16);
        if (f7Key.endsWith("col") || f7Key.endsWith("row")) {
            rowOrColTargetTabKeyStringList = getRowColPartTabKeys(f7Key.endsWith("row"));
        }

        // 基础属性
        String cachePropSetting = getCachePropSetting(curPartCacheF7Key);
        // 删除旧页签缓存
        for (String tabKey : sourcePartTabKeys) {
            getPageCache().remove(sourceF7Key + "_" + tabKey);
            // 清空原数据
            clearCurPartDimViewId(sourceF7Key + "_" + tabKey);
            clearPropSetting(sourceF7Key + "_" + tabKey);
        }

        // 页面维度清空缓存数据
        if (sourceF7Key.endsWith("page")) {
            getPageCache().remove(curPartCacheF7Key);
            // 清空原数据
            clearCurPartDimViewId(curPartCacheF7Key);
        }

        // A null cached value copies nothing, but dimInfoMap is still updated below.
        if (sourceF7Value != null) {
            // 添加新页签缓存
            for (String tabKey : rowOrColTargetTabKeyStringList) {
                // The same member selection, view id and property setting are copied to every tab
                // of the target row/column.
                getPageCache().put(f7Key + "_" + tabKey, sourceF7Value);
                cacheCurPartDimViewId(f7Key + "_" + tabKey, sourceViewId);

                cachePropSetting(f7Key + "_" + tabKey, cachePropSetting);
            }

            if (f7Key.endsWith("page")) {
                // 场景维度单独处理，其它页面维度过滤后缓存
                if(f7Key.contains(SysDimensionEnum.Entity.getNumber().toLowerCase(Locale.ROOT))){
                    handleEntityDrop(f7Key, sourceF7Value, sourceViewId);
                } else {
                    handleOtherDimErop(f7Key, sourceF7Value, sourceViewId);
                }
            }
        }
        map.put("panel", newCacheKey);
        map.put("sign", f7Key);
        // With an anchor, the moved dimension is inserted just before the anchor key, and the map
        // is rebuilt so the order is kept. If the anchor key is not in the map, the moved
        // dimension is never added.
        if (anchorF7Key == null) {
            dimInfoMap.put(f7Key, map);
        } else {
            Map<String, Map<String, String>> newDimMap = new LinkedHashMap<>(16);
            dimInfoMap.forEach((dim, dimInfo) -> {
                if (anchorF7Key.equals(dim)) {
                    newDimMap.put(f7Key, map);
                }
                newDimMap.put(dim, dimInfo);
            });
            // Clear and refill the same instance rather than replacing it, so the caller's
            // reference sees the new order.
            dimInfoMap.clear();
            dimInfoMap.putAll(newDimMap);
        }

        // 添加同名基础属性
        String number = map.get("number");
        List<Map<String, String>> propList = new ArrayList<>(16);
        List<String> needRemovePropKey = new ArrayList<>(16);
        // Property entries are collected first and removed afterwards, because removing from the
        // map while iterating its entrySet would throw ConcurrentModificationException.
        for (Map.Entry<String, Map<String, String>> entry : dimInfoMap.entrySet()) {
            if (entry.getValue().get("type").equals("Property") && entry.getValue().get("refDim").equals(number)) {
                propList.add(entry.getValue());
                needRemovePropKey.add(entry.getKey());
            }
        }
        // 清理F7基础属性
        if (CollectionUtils.isNotEmpty(needRemovePropKey)) {
            for (String key : needRemovePropKey) {
                dimInfoMap.remove(key);
            }
        }

        // 同步同名基础属性
        if (CollectionUtils.isNotEmpty(propList)) {
            for (Map<String, String> prop : propList) {
                // The property is re-keyed for addSelProperty2All: refDim becomes dimnum and seq
                // becomes dseq. It is then re-added under the target panel.
                Map<String, String> temp = new HashMap<>(16);
                temp.put("id", prop.get("id"));
                temp.put("number", prop.get("number"));
                temp.put("name", prop.get("name"));
                temp.put("dimnum", prop.get("refDim"));
                temp.put("dseq", prop.get("seq"));
                temp.put("type", prop.get("type"));
                DynamicTemplateDesignerHelper.getInstance().addSelProperty2All(newCacheKey, dimInfoMap, temp);
            }
        }
    }

    /**
     * Members of type "2" are dropped. If none remain, neither the page cache nor the view id is
     * written.
     */
    private void handleOtherDimErop(String f7Key, String sourceF7Value, long sourceViewId) {
        List<Map<String,String>> list = SerializationUtils.fromJsonString(sourceF7Value, List.class);
        List<Map<String, String>> result = new ArrayList<>(list.size());
        if(CollectionUtils.isNotEmpty(list)){
            for (Map<String, String> entry : list) {
                if (!("2".equals(entry.get("type")))) {
                    result.add(entry);
                }
            }
        }
        if(CollectionUtils.isNotEmpty(result)){
            getPageCache().put(f7Key, SerializationUtils.toJsonString(result));
            cacheCurPartDimViewId(f7Key, sourceViewId);
        }
    }

    /**
     * Only a single-member selection is carried onto the page Entity. With two or more members,
     * nothing is cached and the page Entity stays empty.
     */
    private void handleEntityDrop(String f7Key, String sourceF7Value, long sourceViewId) {
        List<Map<String,String>> list = SerializationUtils.fromJsonString(sourceF7Value, List.class);
        if(CollectionUtils.isNotEmpty(list) && list.size() == 1){
            Map<String, String> map1 = list.get(0);
            RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(map1.get("scope")));
            // A single member with ONLY scope and a type other than "2" is kept. A variable member
            // removes the Entity current variable instead; any other member is cached and Entity
            // is added to the hidden dimensions.
            if(scope != null && scope == RangeEnum.ONLY && !("2".equals(map1.get("type")))){
                cacheCurPartDimViewId(f7Key, sourceViewId);
                // 直接缓存页面时，需要移除变量，并隐藏层级
                if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(map1.get("type"))) {
                    // 行列内[场景]移入页面[场景]，删除原变量
                    removeEntityInfoByEntityFromRowToPage(f7Key);
                } else {
                    getPageCache().put(f7Key, sourceF7Value);
                    // 存储隐藏维度
                    List<String> hideDimList = this.getTemplateModel().getHideDimStringList();
                    // When the model has no hidden list, a new one is created and set back on the
                    // model.
                    if(CollectionUtils.isEmpty(hideDimList)){
                        hideDimList = new ArrayList<>(16);
                    }
                    if (!hideDimList.contains(SysDimensionEnum.Entity.getNumber())) {
                        hideDimList.add(SysDimensionEnum.Entity.getNumber());
                    }
                    this.getTemplateModel().setHideDimStringList(hideDimList);
                }

            } else if(RangeF7PropertyCataEnum.SysVar.getIndex().equals(map1.get("type"))){
                // 行列移到页面放前只保持单选时，选择场景变量，行列内[场景]移入页面[场景]，删除原变量
                removeEntityInfoByEntityFromRowToPage(f7Key);
            }
        }
    }

    /**
     * 行列内[场景]移入页面[场景]，删除原变量
     */
    private void removeEntityInfoByEntityFromRowToPage(String f7Key) {
        // The page cache is removed, and Entity is taken out of the list of current-variable
        // dimensions the model returns.
        getPageCache().remove(f7Key);
        List<String> sysCurVarDims = this.getTemplateModel().getSysCurVarDims();
        if(CollectionUtils.isNotEmpty(sysCurVarDims) && sysCurVarDims.contains(SysDimensionEnum.Entity.getNumber())) {
            sysCurVarDims.remove(SysDimensionEnum.Entity.getNumber());
        }
    }

    /**
     * Maps a control key to its panel by suffix: a suffix starting with page, row or col gives
     * pagedimpanel, rowdimpanel or coldimpanel. Any other suffix, or an empty key, gives "".
     */
    private String getParentPanel(String source) {
        String result = "";
        if(kd.bos.util.StringUtils.isEmpty(source)) {
            return result;
        }
        String suffix = ReportQueryHelper.getCtrlKeySuffix(source);
        if(suffix.startsWith("page")) {
            result = "pagedimpanel";
        } else if (suffix.startsWith("row")) {
            result = "rowdimpanel";
        } else if (suffix.startsWith("col")) {
            result = "coldimpanel";
        }
        return result;
    }

    /**
     *  动态创建文本字段和实体属性
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
                                     String numCtrl, IDataModel model,
                                     IFormView view) {

        // The property, field appearance and text field all share the key numCtrl. The runtime
        // control is bound to the model and view before it is added to the container.
        TextProp fieldprop = new TextProp();
        fieldprop.setName(numCtrl);
        targetEntity.addProperty(fieldprop);
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(numCtrl));
        field.setKey(numCtrl);

        TextField textFiled = new TextField();
        textFiled.setKey(numCtrl);
        textFiled.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(textFiled);
        field.setField(textFiled);

        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

    /**
     * 所有页签数据
     */
    private void loadPartitionData() {
        // Each page field shows "DimensionName:member1,member2". The scope name is appended to
        // members whose scope is not ONLY.
        List<Map<String, String>> pageDimList = getPointEntry("page");

        initRowColDimData(true);
        initRowColDimData(false);

        Long datasetId = getDatasetId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        for (Map<String, String> dimInfo : pageDimList) {
            String sign = dimInfo.get("sign");
            String cache = getPageCache().get(sign);
            // A missing or "[]" cache clears the field.
            if (StringUtils.isEmpty(cache) || cache.equals("[]")) {
                getModel().setValue(sign, "");
                continue;
            }

            String numner = dimInfo.get("number");
            //获取维度版本ID
            long dimViewId = getDimViewId(sign, numner, datasetId);
            List<Map<String, String>> list = SerializationUtils.fromJsonString(cache, List.class);
            List<String> names = new ArrayList<>(list.size());

            Boolean isOnlySelf = true;
            for (Map<String, String> map : list) {
                String name = getMemberName(modelCacheHelper, numner, dimViewId, map);
                RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(map.get("scope")));
                if (scope != null && scope != RangeEnum.ONLY) {
                    names.add(name + scope.getName());
                    isOnlySelf = false;
                } else {
                    names.add(name);
                }
            }
            Dimension dimension = getModelCacheHelper().getDimension(numner);
            //场景仅支持单选且只选本成员，否则清空页面上的场景
            if (SysDimensionEnum.Entity.getNumber().equals(numner)
                    && (!isOnlySelf || CollectionUtils.isNotEmpty(list) && list.size() > 1)) {
                getModel().setValue(sign, "");
                getPageCache().remove(sign);
                clearCurPartDimViewId(sign);
            } else {
                // The dimension must exist in the model cache here.
                getModel().setValue(sign, dimension.getName() + ":" + String.join(",", names));
            }

        }

        getView().updateView("pagedimpanel");
    }


    private String getMemberName(IModelCacheHelper modelCacheHelper, String number, long dimViewId, Map<String, String> map) {
        String name = map.get("name");
        // The cached name is kept when the member is not found for this view id.
        Member member = modelCacheHelper.getMember(number, dimViewId, map.get("number"));
        if (member != null) {
            name = member.getName();
        }
        return name;
    }

    private Long getDatasetId() {
        // Defaults to 0 when the template has no base info.
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }
        return datasetId;
    }

    /**
     * 初始化行列分页签F7上的维度成员。
     *
     * @param isRow 是否行
     */
    private void initRowColDimData(boolean isRow) {
        // 行列组合
        Tab tab = (Tab) this.getPlugin().getControl(isRow ? "rowtabap" : "coltabap");
        String currentTab = tab.getCurrentTab();
        // With no current tab there is nothing to load; only the panel is refreshed.
        if (currentTab == null) {
            getView().updateView(isRow ? "rowdimpanel" : "coldimpanel");
            return;
        }

        Long datasetId = getDatasetId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        // 保存前缓存到指定的页签上的KEY
        List<String> curPartF7Keys = getCurPartF7Keys(currentTab);
        for (String curPartF7Key : curPartF7Keys) {
            String cache = getPageCache().get(curPartF7Key);
            // 缓存的KEY转换为F7上的KEY
            String f7key = curPartF7Key.replace("_" + currentTab,  "");

            String dimNumByCtrlKey = getDimNumByCtrlKey(f7key);
            long viewId = getDimViewId(curPartF7Key, dimNumByCtrlKey, datasetId);
            // 维度标签格式为【维度名：已选项】
            // 重点：采用了缓存curPartF7Key，说明维度成员是放到缓存中的，而不是放到f7的标签中的
            if(cache != null && StringUtils.isNotEmpty(cache)) {
                List<Map<String, String>> list = SerializationUtils.fromJsonString(cache, List.class);
                List<String> names = new ArrayList<>(list.size());
                List<String> removeNames = new ArrayList<>(16);
                for (Map<String, String> map : list) {
                    String name = getMemberName(modelCacheHelper, dimNumByCtrlKey, viewId, map);
                    RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(map.get("scope")));
                    if(scope != null && scope != RangeEnum.ONLY){
                        name += scope.getName();
                    }
                    // Members flagged isexclude "true" are listed separately, so getShowNameString
                    // can show them as removed.
                    if("true".equals(map.get("isexclude"))){
                        removeNames.add(name);
                    } else {
                        names.add(name);
                    }
                }

                String dimName = "";
                if (StringUtils.isNotEmpty(dimNumByCtrlKey)) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNumByCtrlKey);
                    if (dimension != null) {
                        dimName = dimension.getName();
                    }
                }
                // A cached "[]" parses to an empty list, so the field is cleared.
                if(CollectionUtils.isNotEmpty(list)) {
                    getModel().setValue(f7key, dimName + ":" + TemplateRemoveHelper.getInstance().getShowNameString(names, removeNames));
                } else {
                    getModel().setValue(f7key, "");
                }
            } else {
                getModel().setValue(f7key, "");
            }
        }

        getView().updateView(isRow ? "rowdimpanel" : "coldimpanel");
    }
}
