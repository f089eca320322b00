package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.template.style.SetFilterDimensionPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 处理模板设计器行列分区、筛选维度和维度属性设置的页面操作。
 */
public class TemplateDimInfoAction extends TemplateAction implements DynamicPage {
    private static Log log = LogFactory.getLog(TemplateDimInfoAction.class);

    /**
     * 获取维度视图ID：优先取页面缓存，否则取数据集下的维度视图
     *
     * @param sign
     * @param dimNumber
     * @param dataSetId
     * @return
     */
    protected long getDimViewId(String sign, String dimNumber, long dataSetId) {
        long viewId = 0;
        // The page cache entry is keyed by sign + "viewId". A cached id takes priority over the
        // data set lookup.
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            viewId = Long.parseLong(getPageCache().get(sign + "viewId"));
        }
        // Returns 0 when neither the cache nor the data set holds a view for the dimension.
        if (viewId == 0) {
            Map<String, Long> viewGroupViewsByDataSet = getModelCacheHelper()
                    .getViewsByDataSet(dataSetId);
            if (viewGroupViewsByDataSet.containsKey(dimNumber)) {
                viewId = viewGroupViewsByDataSet.get(dimNumber);
            }
        }
        return viewId;
    }

    /**
     * 设置维度视图信息。
     *
     * @param templateModel
     * @param memberTree
     * @param sign
     * @param viewId
     */
    private void setDimensionViews(ITemplateModel templateModel, String memberTree, String sign, Long viewId) {
        if (templateModel == null || sign == null) {
            return;
        }
        // Only these four member tree types carry a dimension view. Other trees leave the model's
        // view map untouched.
        if ("epm_entitymembertree".equals(memberTree)
                || "epm_userdefinedmembertree".equals(memberTree)
                || "epm_changetypemembertree".equals(memberTree)
                || "epm_icmembertree".equals(memberTree)) {
            if (IDUtils.isNotEmptyLong(viewId)) {
                templateModel.getDimemsionViews().put(sign, viewId);
            } else {
                // An empty view id removes the entry, so no stale view stays mapped to this sign.
                templateModel.getDimemsionViews().remove(sign);
            }
        }
    }

    /**
     * 获取指标位置：行返回true，列返回false，未找到返回null
     */
    private Boolean getMetricPosition() {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        if (pointEntry.isEmpty()) {
            return null;
        }
        Set<String> f7Keys = pointEntry.keySet();
        // The row key is checked first, so if both row and column metric entries exist, the result
        // is true.
        if (f7Keys.contains("dim_ebf7_metric_row")) {
            return true;
        } else if (f7Keys.contains("dim_ebf7_metric_col")) {
            return false;
        }
        return null;
    }

    public void setFilterDimension() {
        SetFilterDimensionPojo setFilterDimensionPojo = new SetFilterDimensionPojo();
        List<Map<String, String>> dimensionNumberNameMapList = getPointEntry("row");
        dimensionNumberNameMapList.addAll(getPointEntry("col"));
        // Property entries are not offered as filter dimensions.
        List<Map<String, String>> mapList = dimensionNumberNameMapList.stream().filter(x -> !"Property".equals(x.get("type"))).collect(Collectors.toList());
        ITemplateModel templateModel = getTemplateModel();
        List<String> sysCurVarDims = templateModel.getSysCurVarDims();
        List<String> filterDimensionStringList = templateModel.getFilterDims();
        if (CollectionUtils.isNotEmpty(sysCurVarDims)) {
            // System current-variable dimensions are neither offered nor kept as selected filter
            // dimensions.
            mapList.removeIf(x -> sysCurVarDims.contains(x.get("number")));
            // 移除系统内置版本时期组合中不支持的筛选维度
            filterDimensionStringList.removeAll(sysCurVarDims);
        }
        setFilterDimensionPojo.setDimensionNumberNameMapList(mapList);
        // The selected list is set only when non-empty. Otherwise the pojo keeps its own default.
        if (CollectionUtils.isNotEmpty(filterDimensionStringList)) {
            setFilterDimensionPojo.setFilterDimensionNumberStringList(filterDimensionStringList);
        }
        CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "callback_setfilterdim");
        TemplateProcessHelper.open(getView(), setFilterDimensionPojo, closeCallBack);
    }

    /**
     * 设置维度属性
     *
     * @param suffix
     */
    public void setDimProperty(String suffix) {
        String rangeSign = ResManager.loadKDString("\u884c", "BgTemplatePartitionSettingPlugin_7", "epm-eb-formplugin", new Object[0]);
        // Only the exact suffix "col" gives the column label. Any other suffix is labelled as a
        // row.
        if (suffix.equals("col")) {
            rangeSign = ResManager.loadKDString("\u5217", "BgTemplatePartitionSettingPlugin_8", "epm-eb-formplugin", new Object[0]);
        }
        FormShowParameter showParam = null;
        showParam = new FormShowParameter();
        // 获取当前区域内的维度
        List<Map<String, String>> rangeDims = getRangeDim(suffix);
        // Without an organization, account or user-defined dimension in the area, an error is
        // shown and no dialog opens.
        if (rangeDims.size() == 0) {
            String errStr = ResManager.loadResFormat("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c%1\u201d\u7684\u7ef4\u5ea6\u5c5e\u6027\u3002", "BgTemplatePartitionSettingPlugin_28", "epm-eb-formplugin", new Object[]{rangeSign});
            getView().showErrorNotification(errStr);
            return;
        }
        String caption = ResManager.loadResFormat("%1\u7ef4\u5ea6\u5c5e\u6027\u8bbe\u7f6e", "BgTemplatePartitionSettingPlugin_29", "epm-eb-formplugin", new Object[]{rangeSign});
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_dimpropertysetting");
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("model", this.getPlugin().getModelId());
        params.put("dimMaps", SerializationUtils.toJsonString(rangeDims));
        List<Map<String, String>> f7Items = getF7itemsByDim(rangeDims, true);
        // An empty string, not an empty JSON list, is passed when no cached property applies to
        // these dimensions.
        String propertyMapsCache = "";
        if (f7Items.size() > 0) {
            propertyMapsCache = SerializationUtils.toJsonString(f7Items);
        }
        params.put("propertyMaps", propertyMapsCache);
        showParam.setCustomParams(params);
        showParam.setCustomParam("showMustInput", "false");
        CloseCallBack closeCallBack = new CloseCallBack(getPlugin(), "propertySetting");
        showParam.setCloseCallBack(closeCallBack);
        getView().showForm(showParam);
    }

    /**
     * 获取指定区域的维度
     *
     * @param suffix
     * @return
     */
    private List<Map<String, String>> getRangeDim(String suffix) {
        // 组织、科目及自定义维度的成员树类型
        List<String> needDims = Arrays.asList("epm_entitymembertree", "epm_accountmembertree", "epm_userdefinedmembertree");
        List<Map<String, String>> pointEntry = getPointEntry(suffix);
        // Dimensions are picked by their "entity" value, the member tree type.
        List<Map<String, String>> rangeDims = pointEntry.stream().filter(map -> needDims.contains(map.get("entity"))).collect(Collectors.toList());
        return rangeDims;
    }

    /**
     * 根据给定维度，从缓存的属性选择中过滤出属性项
     *
     * @param curDims
     * @param isExists
     * @return
     */
    private List<Map<String, String>> getF7itemsByDim(List<Map<String, String>> curDims, Boolean isExists) {
        List<Map<String, String>> curF7Items = new ArrayList<>(16);
        String propertyMapsCache = getPageCache().get("CacheDimPropertySelected");
        // With no cached property selection the result is an empty list.
        if (!StringUtils.isEmpty(propertyMapsCache)) {
            List<Map<String, String>> allF7Items = (List) SerializationUtils.fromJsonString(propertyMapsCache, List.class);
            curF7Items = TemplateHelper.filterF7itemsByDim(allF7Items, curDims, isExists);
        }

        return curF7Items;
    }

    public void switchRowColPart(String selectedPartKey) {
        // Any key containing "row" is treated as a row partition, everything else as a column
        // partition.
        String rowColPanel = selectedPartKey.contains("row") ? "rowpanel" : "colpanel";
        initRowColDimData("rowpanel".equals(rowColPanel));
    }

    /**
     * 删除分区
     *
     * @param isRowPart
     * @param toDelPartKey
     */
    public void delRowColPart(boolean isRowPart, String toDelPartKey) {
        String tabControlKey = isRowPart ? "rowtabap" : "coltabap";
        List<String> tabKeys = getRowColPartTabKeys(isRowPart);
        Tab tab = (Tab) getPlugin().getControl(tabControlKey);
        // Only a key containing "part" counts as a partition tab. Anything else, or an empty key,
        // shows a tip and changes nothing.
        if (StringUtil.isEmptyString(toDelPartKey) || !toDelPartKey.contains("part")) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5206\u533a\uff0c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "ReportQueryDesigner_15", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // At least one partition must remain, so the last one can never be deleted. This matches
        // the closable flag set when tabs are rebuilt.
        if (tabKeys.size() <= 1) {
            getView().showTipNotification(ResManager.loadResFormat("\u8bf7\u4fdd\u7559\u81f3\u5c11%1\u4e2a\u5206\u533a\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5173\u95ed\u3002", "ReportQueryDesigner_16", "epm-eb-formplugin", 1));
            return;
        }
        // The tab control, the key list and the stored part are removed before the tabs are
        // rebuilt, so the rebuild only sees the remaining partitions.
        tab.deleteControls(new String[]{toDelPartKey});
        tabKeys.remove(toDelPartKey);

        TemplateHelper.deleteTemplatePartByNumber(getPlugin().getModelId(), getTemplateModel().getTemplateBaseInfo().getId(), toDelPartKey);
        // The change flag is removed only by refreshByAuto after a successful fill-back, so it
        // stays set under delayed refresh.
        getPageCache().put("partChange", "true");
        // 按剩余的分区重建tab页
        toAddNewTab(tabKeys, isRowPart);
        clearCurPartCache(toDelPartKey);
        cachePartTabKeys(isRowPart, tabKeys);
        clearPartReadOnlyCache(toDelPartKey);
        refreshByAuto();
    }

    // 清理当前分区所有过滤条件下的只读成员缓存
    public void clearPartReadOnlyCache(String toDelPartKey) {
        String readOnlyInfo = getPageCache().get("readonly_member_map");
        if (readOnlyInfo == null) {
            return;
        }
        List<TemplateRowColReadOnlySettingPojo> pojoList = (List<TemplateRowColReadOnlySettingPojo>) SerializationUtils.deSerializeFromBase64(readOnlyInfo);
        // Only entries of the deleted partition are dropped. Entries of the other partitions are
        // written back unchanged.
        pojoList.removeIf(p -> StringUtil.equals(p.getPartNumber(), toDelPartKey));
        getPageCache().put("readonly_member_map", SerializationUtils.serializeToBase64(pojoList));
    }

    public void refreshByAuto() {
        // With delayed refresh on, nothing is refreshed and the partChange flag and dirty state
        // are left as they are.
        boolean delayRefresh = (boolean) getModel().getValue("delayrefresh");
        if (!delayRefresh) {
            // The spread is refreshed and the flags cleared only when fillBack2TemplateModel
            // reports success.
            if (fillBack2TemplateModel(false, false)) {
                getPlugin().refreshSpread();
                getPageCache().remove("partChange");
                getModel().setDataChanged(false);
            }
        }
    }

    public void addRowColPart(boolean isRow) {
        // 行或列分区的tab页key集合
        List<String> allRowOrColTabKeys = getRowColPartTabKeys(isRow);
        // 添加一个分区，复制最后一个分区的内容
        String lastPartKey = allRowOrColTabKeys.get(allRowOrColTabKeys.size() - 1);
        // lastPartKey was read before the new key is appended, so it names the previous last
        // partition, which is the copy source. An empty tab-key list would make that read throw.
        String templateArea = isRow ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber();
        Long modelId = getPlugin().getModelId();
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        // 新增templatePart并生成key
        TemplatePartPojo templatePartPojo = TemplateHelper.addTemplatePart(modelId, templateId, templateArea);
        getPageCache().put("partChange", "true");
        String newPartKey = templatePartPojo.getNumber();
        allRowOrColTabKeys.add(newPartKey);
        // 根据keys添加分区
        toAddNewTab(allRowOrColTabKeys, isRow);
        cachePartTabKeys(isRow, allRowOrColTabKeys);
        // 复制维度视图信息，维度属性，维度本身信息，维度过滤的成员信息一同复制
        updateRowColPartAfterAddPart(isRow, newPartKey, lastPartKey);
        loadPartitionData();
        refreshByAuto();
    }


    /**
     * 添加一个新的分区后，从上一分区复制缓存信息到新分区
     *
     * @param isRowPart
     * @param newPartKey
     * @param lastPartKey
     */
    public void updateRowColPartAfterAddPart(boolean isRowPart, String newPartKey, String lastPartKey) {
        // 新分区要复制老分区的属性
        List<String> lastPartF7Keys = getCurPartF7Keys(lastPartKey);
        List<String> newPartF7Keys = new ArrayList<>(10);
        // Each F7 key of the new partition is the old key with every occurrence of the old
        // partition key replaced. For example, with old "part1" and new "part2", "x_part1" becomes
        // "x_part2". The property setting is copied for every key, even when no F7 selection is
        // cached.
        for (String lastPartF7Key : lastPartF7Keys) {
            // 生成新key
            String newPartF7Key = lastPartF7Key.replace(lastPartKey, newPartKey);
            // 复制属性设置
            cachePropSetting(newPartF7Key, getCachePropSetting(lastPartF7Key));

            // 所有的f7key
            newPartF7Keys.add(newPartF7Key);

            // 复制f7选择信息
            String cacheValue = getPageCache().get(lastPartF7Key);
            // With an empty cache value nothing is copied, but the new key is still registered for
            // the new partition.
            if (StringUtils.isNotEmpty(cacheValue)) {
                List<Map<String, String>> dimMaps = (List<Map<String, String>>) SerializationUtils.fromJsonString(cacheValue, List.class);
                if (CollectionUtils.isNotEmpty(dimMaps)) {
                    // 拷贝维度视图信息
                    Map<String, String> map = dimMaps.get(0);
                    String number = map.get("number");
                    getPageCache().put(newPartF7Key, cacheValue);
                    // The view id is looked up under the old F7 key. Without a cached id it falls
                    // back to the data set's view for the dimension number taken from the first
                    // cached entry only.
                    long dimViewId = getDimViewId(lastPartF7Key, number, getTemplateModel().getTemplateBaseInfo().getDatasetID());
                    if (IDUtils.isNotNull(dimViewId)) {
                        cacheCurPartDimViewId(newPartF7Key, dimViewId);
                    }
                }
            }
        }
        // 缓存新分区f7的Key信息
        cacheCurPartF7Keys(newPartKey, newPartF7Keys);
    }

    /**
     * 重建分区Tab页
     *
     * @param rowColPartTabKeys
     * @param isRowPart         是否行分区
     */
    private void toAddNewTab(List<String> rowColPartTabKeys, boolean isRowPart) {
        Tab tabEdit = (Tab) getPlugin().getControl("coltabap");
        if (isRowPart) {
            tabEdit = (Tab) getPlugin().getControl("rowtabap");
        }
        // A new TabAp under the existing control key replaces the tab metadata, so the pages are
        // rebuilt in list order.
        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        for (int i = 0; i < rowColPartTabKeys.size(); i++) {
            String tabKey = rowColPartTabKeys.get(i);
            TabPageAp page = createNewTabPageAp(tabKey, isRowPart, i + 1, rowColPartTabKeys.size());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap(1);
        // The busy tip is supplied only for the zh_CN locale.
        busyTips.put("zh_CN", ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u4faf\u3002", "ReportQueryProcess_52", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata(tabap.getKey(), features);

        String currentColTab = (String) getPageCache().get("currentColTab");
        if (isRowPart) {
            currentColTab = (String) getPageCache().get("currentRowTab");
        }
        // The cached current tab is kept only if it still exists. Otherwise the last tab is
        // selected, which after an add is the new partition.
        if (StringUtils.isNotEmpty(currentColTab)
                && rowColPartTabKeys.contains(currentColTab)) {
            // 选中缓存的当前tab页
            tabEdit.selectTab(currentColTab);
            tabEdit.activeTab(currentColTab);
        } else {
            tabEdit.selectTab(rowColPartTabKeys.get(rowColPartTabKeys.size() - 1));
            tabEdit.activeTab(rowColPartTabKeys.get(rowColPartTabKeys.size() - 1));
        }
        Map<String, Object> closeMap = new HashMap(16);
        // Tabs are closable only when more than one remains.
        closeMap.put("closable", rowColPartTabKeys.size() > 1);
        rowColPartTabKeys.forEach(key -> getView().updateControlMetadata(key, closeMap));
    }

    /**
     * 创建Tab页
     *
     * @param tabKey
     * @param isRowPart
     * @param index
     * @param tabCount
     * @return
     */
    private TabPageAp createNewTabPageAp(String tabKey, boolean isRowPart, int index, int tabCount) {
        // The generic area label is used only when no stored part with this key is found.
        String part = ResManager.loadKDString("\u5217\u533a", "IReportQueryDesigner_01", "epm-eb-formplugin", new Object[0]);
        if (isRowPart) {
            part = ResManager.loadKDString("\u884c\u533a", "IReportQueryDesigner_02", "epm-eb-formplugin", new Object[0]);
        }

        ITemplateModel templateModel = getTemplateModel();
        TemplatePartPojo templatePartPojo = TemplateHelper.queryTemplatePartByNumber(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId(), tabKey);
        if (templatePartPojo != null) {
            part = templatePartPojo.getName();
        }

        TabPageAp page = new TabPageAp();
        page.setKey(tabKey);
        page.setName(new LocaleString(part));
        return page;
    }

    public void closeCallBackBySetFilterDim(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        // A non-string or empty return leaves the model and panel unchanged.
        if (!(evt.getReturnData() instanceof String) || !kd.epm.eb.common.utils.StringUtils.isNotEmpty((String) evt.getReturnData())) {
            return;
        }
        String returnData = (String) evt.getReturnData();
        List<String> filterDimensionNumberStringList = (List<String>) SerializationUtils.fromJsonString(returnData, List.class);
        // The panel state is written to the model before the filter dimensions are replaced. The
        // model is then cached and the panel rebuilt from it.
        fillBack2TemplateModel(false, true);
        ITemplateModel templateModel = getTemplateModel();
        if (filterDimensionNumberStringList != null && filterDimensionNumberStringList.size() > 0) {
            // An empty selection is stored as null, not as an empty list.
            templateModel.setFilterDims(filterDimensionNumberStringList);
        } else {
            templateModel.setFilterDims(null);
        }
        cacheTemplateModel();
        buildTemplateDimPanel(false);
    }


    public void propertySettingCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (closedCallBackEvent.getReturnData() instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Map<String, String>> returnF7items = (List<Map<String, String>>) returnData.get("f7items");
            List<Map<String, String>> dims = (List<Map<String, String>>) returnData.get("dims");
            // Without dimensions the callback returns before any cache is touched.
            if (dims == null || dims.size() == 0) {
                return;
            }
            List<Map<String, String>> allF7items = new ArrayList<>(16);
            // 取缓存中不属于本次弹窗维度的属性
            allF7items = getF7itemsByDim(dims, Boolean.FALSE);
            allF7items.addAll(returnF7items);

            String panel = dims.get(0).get("panel");
            // 如果区域为空不保存
            if (StringUtils.isEmpty(panel)) {
                // Returns before the property cache or allPoint is written.
                log.info("return panel is null");
                return;
            }

            this.getModel().getDataEntity();
            // 取所有点中的维度/科目属性出来
            Map<String, Map<String, String>> allSource = getPointEntry();
            Map<String, Map<String, String>> all = allSource;
            removeProperty2All(allF7items, panel, all, returnF7items);

            // When no property remains, the cache key is removed rather than set to an empty list.
            if (allF7items == null || allF7items.size() <= 0) {
                getPageCache().remove("CacheDimPropertySelected");
            } else {
                // Duplicates are removed by map equality.
                allF7items = allF7items.stream().distinct().collect(Collectors.toList());
                // 把选中的属性加入all
                Map<String, String> f7item;
                for (int i = 0; i < allF7items.size(); i++) {
                    f7item = allF7items.get(i);
                    // Properties are added to the point map only when the dialog returned some.
                    if (CollectionUtils.isNotEmpty(returnF7items)) {
                        DynamicTemplateDesignerHelper.getInstance().addSelProperty2All(panel, all, f7item);
                    }
                }
                // The returned items are appended again and the list deduplicated, so they appear
                // once.
                allF7items.addAll(returnF7items);
                // 缓存弹窗值
                allF7items = allF7items.stream().distinct().collect(Collectors.toList());
                String f7dimPropertyJson = SerializationUtils.toJsonString(allF7items);
                getPageCache().put("CacheDimPropertySelected", f7dimPropertyJson);
            }
            // allPoint is always rewritten, then the mappings are rebound and the panel reloaded
            // from it.
            getPageCache().put("allPoint", SerializationUtils.toJsonString(all));
            this.bindCtrlMapping();
            this.loadDimPanelData();
        }
    }

}
