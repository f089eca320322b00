package kd.epm.eb.formplugin.template.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.report.designer.ReportDesignerUtils;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateDimInfoAction extends TemplateAction implements DynamicPage {

    private boolean isFromCallBack = false;

    /**
     * Drops "Property" entries from all, and their items from allF7items, when the number is
     * selected on this panel's axis but is missing from returnInfo or from allF7items. A null
     * allF7items or all makes this a no-op.
     */
    private void removeProperty2All(List<Map<String, String>> allF7items, String panel, final Map<String, Map<String, String>> all, List<Map<String, String>> returnInfo) {
        if (allF7items == null || all == null) {
            return;
        }
        // Any panel other than the col and page names, null included, falls back to the row axis.
        String suffix = "row";
        if ("colpanel".equals(panel) || "coldimpanel".equals(panel)) {
            suffix = "col";
        } else if ("pagepanel".equals(panel) || "pagedimpanel".equals(panel)) {
            suffix = "page";
        }
        List<Map<String, String>> rangeDims = getRangeDim(suffix);
        List<Map<String, String>> selF7Items = getF7itemsByDim(rangeDims, true);
        Set<String> removePropertyNumbers = new HashSet<>(16);
        Set<String> allF7itemNumbers = allF7items.stream().map(e -> e.get("number")).collect(Collectors.toSet());
        for (Map<String, String> selF7Item : selF7Items) {
            // An empty or null returnInfo marks every selected item on the axis for removal.
            if (CollectionUtils.isEmpty(returnInfo)) {
                removePropertyNumbers.add(selF7Item.get("number"));
                continue;
            }
            Optional<Map<String, String>> first = returnInfo.stream().filter(x -> x.get("number").equals(selF7Item.get("number"))).findFirst();
            if (!first.isPresent() || !allF7itemNumbers.contains(selF7Item.get("number"))) {
                removePropertyNumbers.add(selF7Item.get("number"));
            }
        }
        // Keys are collected first so that entries are not removed from all while its entry set is
        // being iterated.
        Map<String, String> needRemoveKey = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> stringMapEntry : all.entrySet()) {
            if ("Property".equals(stringMapEntry.getValue().get("type")) && removePropertyNumbers.contains(stringMapEntry.getValue().get("number"))) {
                needRemoveKey.put(stringMapEntry.getKey(), stringMapEntry.getValue().get("number"));
            }
        }
        if (!needRemoveKey.isEmpty()) {
            for (Map.Entry<String, String> entry : needRemoveKey.entrySet()) {
                all.remove(entry.getKey());
                if (CollectionUtils.isNotEmpty(allF7items)) {
                    // Matches are gathered before calling removeAll so the list is not changed
                    // during iteration. Every item with the number goes, duplicates included.
                    List<Map<String, String>> needRemove = new ArrayList<>(16);
                    for (Map<String, String> allF7item : allF7items) {
                        if (entry.getValue().equals(allF7item.get("number"))) {
                            needRemove.add(allF7item);
                        }
                    }
                    allF7items.removeAll(needRemove);
                }
            }
        }
    }

    /**
     * Returns an empty string, not null, when the base key has no mapping. Callers test it with
     * isNotEmpty.
     */
    private String getDimNumByCtrlKey(String ctrlKey) {
        String dimNum = "";
        Map<String, String> baseKeyMap = DynamicTemplateDesignerHelper.getInstance().getAllF7Map(this.getPlugin().getModelId(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), true);
        String baseCtrlKey = ReportQueryHelper.getF7BaseKey(ctrlKey);
        if (baseKeyMap.containsKey(baseCtrlKey)) {
            dimNum = baseKeyMap.get(baseCtrlKey);
        }
        return dimNum;
    }

    /**
     * 处理维度拖拽事件
     *
     * @param e 拖拽事件参数
     */
    public void doDropEvent(CustomEventArgs e) {
        // 获取拖拽数据
        String eventArgs = e.getEventArgs();
        String[] msg = ReportDesignerUtils.translateMessage(eventArgs);
        // 滴放目标，也就是我要移到哪里去
        String target = msg[0];
        // 拖拽源，也就是我自己
        String source = msg[1];
        getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "TemplateDimInfoAction_5", "epm-eb-formplugin", new Object[0])));
        // The caches are reloaded only for a control key that checkControlKey accepts. They are
        // reloaded after interChange has written the new dimension map to the page cache. The
        // loading mask is hidden in either case.
        if (DynamicTemplateDesignerHelper.getInstance().checkControlKey(source)) {
            interChange(target, source);
            bindCtrlMapping();
            loadDimPanelData();
            loadPartitionData();
            this.refreshByAuto();
        }
        getView().hideLoading(true);
    }

    /**
     * Moves or reorders the dimension control source against target, which is either a panel or
     * another F7 control. If source is not in the point map, sourcePanel stays empty and nothing
     * moves, but the caches are still rewritten.
     */
    private void interChange(String target, String source) {
        String sourcePanel = "";
        String dimNumber = "";
        Map<String, Map<String, String>> dimMap = getPointEntry();
        if (dimMap.containsKey(source)) {
            sourcePanel = dimMap.get(source).get("panel");
            dimNumber = dimMap.get(source).get("number");
        }
        // A drop on a control is turned into a drop on that control's panel. The control key is
        // kept in targetControl for the swap below.
        boolean targetIsF7Control = target.startsWith("dim_ebf7_") || target.startsWith("eb_customproperty");
        String targetControl = targetIsF7Control ? target : null;
        target = targetIsF7Control ? dimMap.get(target).get("panel") : target;
        target = target.equals("rowparentpanel") ? "rowdimpanel" : target;
        target = target.equals("colparentpanel") ? "coldimpanel" : target;
        boolean isProp = source.startsWith("eb_customproperty");
        if (!kd.bos.util.StringUtils.isEmpty(sourcePanel) && !kd.bos.util.StringUtils.isEmpty(target)) {
            String sourceOwner = this.getParentPanel(source);
            String soruceParent = this.getParentPanel(sourcePanel);
            String parentPanel = this.getParentPanel(target);
            // 如果所属区域相同则交换顺序即可
            if (sourcePanel.equals(target) || sourceOwner.equals(parentPanel) || soruceParent.equals(parentPanel)) {
                Map<String, String> sourceF7Key = dimMap.get(source);
                Map<String, Map<String, String>> newDimMap = new LinkedHashMap<>(16);
                if (targetControl != null) {
                    Map<String, String> targetF7Key = dimMap.get(targetControl);
                    // 字段对换位置
                    String firstFindKey = null;
                    for (Map.Entry<String, Map<String, String>> stringMapEntry : dimMap.entrySet()) {
                        if (stringMapEntry.getKey().equals(source) || stringMapEntry.getKey().equals(targetControl)) {
                            firstFindKey = stringMapEntry.getKey();
                            break;
                        }
                    }
                    // Both branches give the same result. Source takes the target's slot, the
                    // target takes the source's slot, and the other keys keep their order. For
                    // example, A,S,B,T becomes A,T,B,S.
                    boolean isForward = targetControl.equals(firstFindKey);
                    dimMap.forEach((dim, dimInfo) -> {
                        if (isForward) {
                            if (targetControl.equals(dim)) {
                                newDimMap.put(source, sourceF7Key);
                            } else if (source.equals(dim)) {
                                newDimMap.put(targetControl, targetF7Key);
                            } else {
                                newDimMap.put(dim, dimInfo);
                            }
                        } else {
                            if (source.equals(dim)) {
                                newDimMap.put(targetControl, targetF7Key);
                            } else if (targetControl.equals(dim)) {
                                newDimMap.put(source, sourceF7Key);
                            } else {
                                newDimMap.put(dim, dimInfo);
                            }
                        }
                    });
                    dimMap.clear();
                    dimMap.putAll(newDimMap);
                } else {
                    // Removing and re-putting moves source to the end of an insertion-ordered map.
                    dimMap.remove(source);
                    dimMap.put(source, sourceF7Key);
                }
            } else if (isProp) {
                getView().showTipNotification(ResManager.loadKDString("属性不允许单独移动到其它区域。", "TemplateDimInfoAction_4", "epm-eb-formplugin", new Object[0]));
                return;
            } else if ("pagepanel".equals(target) || "pagedimpanel".equals(target) && !isProp) {
                String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                // The control key is rebuilt with the target axis suffix. For example, prefix P
                // becomes "P_page".
                String f7Key = baseF7Key + "_" + "page";
                updataDimMap(f7Key, source, target, dimMap, targetControl);
                this.updateRowColPartAfterMoveOut(source);
                updatedimWhenPanelChange(f7Key, getTemplateModel().getFilterDims());
            } else if ("pagedimpanel".equals(sourceOwner) && ("rowdimpanel".equals(target) || "coldimpanel".equals(target)) && !isProp) {
                // 过滤区域移入轴区
                String suffix = "rowdimpanel".equals(target) ? "row" : "col";
                String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                String f7Key = baseF7Key + "_" + suffix;
                Map<String, String> dimInfoMap = dimMap.get(source);
                // If the dimension has a formula, the move waits for the confirm callback and
                // returns with nothing changed. The callback key carries target and dimNumber
                // after the '!' separator. isFromCallBack skips the prompt on the second pass.
                if (dimInfoMap != null
                        && TemplateFormulaUtil.hasSetFormula(this.getTemplateModel().getFormulaMap(), dimInfoMap.get("number"))
                        && !isFromCallBack) {
                    String showMsg = TemplateFormulaUtil.getInstance().getShowMsg(getTemplateModel(), dimNumber);
                    getView().showConfirm(showMsg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("clearFormular_" + "entityPageView" + target + '!' + dimNumber, getPlugin()));
                    return;
                }
                // The entry's panel is recorded as rowpanel or colpanel, not as the dim panel
                // name.
                updataDimMap(f7Key, source, target.contains("row") ? "rowpanel" : "colpanel", dimMap, targetControl);
                this.updateRowColPartAfterMoveIn(f7Key);
                updatedimWhenPanelChange(f7Key, getTemplateModel().getHideDimStringList());
            } else if (!isProp && (("rowdimpanel".equals(sourceOwner) && "coldimpanel".equals(target))
                    || ("coldimpanel".equals(sourceOwner) && "rowdimpanel".equals(target)))) {
                String suffix = "rowdimpanel".equals(target) ? "row" : "col";
                String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                String f7Key = baseF7Key + "_" + suffix;
                updataDimMap(f7Key, source, target, dimMap, targetControl);
                this.updateRowColPartAfterMoveIn(f7Key);
                this.updateRowColPartAfterMoveOut(source);
            }
        }
        // The full map and base mapping are cached first, then the per-axis field lists, then the
        // read-only cleanup.
        setAllDimCtrlCache(dimMap);
        setAllDimCache(dimMap);
        clearDimReadOnlyCache(source, target, sourcePanel, dimNumber);
    }

    /**
     * Removes dimNumber from every read-only setting, but only when the dimension left its area
     * and did not come from the filter area. Nothing happens if the cache or dimNumber is empty.
     */
    public void clearDimReadOnlyCache(String source, String target, String sourcePanel, String dimNumber) {
        String readOnlySetting = this.getPageCache().get("readonly_member_map");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(readOnlySetting)) {
            return;
        }
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimNumber)) {
            return;
        }
        String sourceOwner = this.getParentPanel(source);
        String soruceParent = this.getParentPanel(sourcePanel);
        String parentPanel = this.getParentPanel(target);
        // 只有维度移出过滤区以外的其它区域时才清除该维度的只读设置
        if (sourcePanel.equals(target) || sourceOwner.equals(parentPanel) || soruceParent.equals(parentPanel) || "pagedimpanel".equals(sourcePanel)) {
            return;
        }
        // Each pojo's map is changed and set back, and the whole list is written again under the
        // same key.
        List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList = (List<TemplateRowColReadOnlySettingPojo>) SerializationUtils.deSerializeFromBase64(readOnlySetting);
        readOnlySettingPojoList.forEach(pojo -> {
            Map<String, List<MemberCondition>> readOnlyInfoMap = pojo.getReadOnlyInfoMap();
            readOnlyInfoMap.remove(dimNumber);
            pojo.setReadOnlyInfoMap(readOnlyInfoMap);
        });
        this.getPageCache().put("readonly_member_map", SerializationUtils.serializeToBase64(readOnlySettingPojoList));
    }

    /**
     * 维度移到其它面板后，从给定的维度编码列表中移除该维度
     *
     * @param f7Key       维度控件标识
     * @param filterDims2 维度编码列表
     */
    public void updatedimWhenPanelChange(String f7Key, List<String> filterDims2) {
        // Changes the given list in place. List.remove drops only the first occurrence. An unknown
        // key or an empty list does nothing.
        String dimNumByCtrlKey = this.getDimNumByCtrlKey(f7Key);
        if (StringUtils.isNotEmpty(dimNumByCtrlKey)) {
            List<String> filterDims = filterDims2;
            if (CollectionUtils.isNotEmpty(filterDims)) {
                filterDims.remove(dimNumByCtrlKey);
            }
        }
    }

    /**
     * 拖离源删掉分页信息
     */
    public void updateRowColPartAfterMoveOut(String F7Key) {
        // Keys ending in "_row" use the row partition tabs, and all others use the column tabs.
        // The partition key is F7Key_tabKey, so "K_row" on tab "t1" gives "K_row_t1". That key's
        // own cache entry is removed as well.
        boolean isRow = F7Key.endsWith("_row");
        List<String> tabKeys = getRowColPartTabKeys(isRow);
        for (String tabKey : tabKeys) {
            List<String> curPartF7Keys = getCurPartF7Keys(tabKey);
            String curPartF7Key = getCurPartF7Key(F7Key, tabKey);
            curPartF7Keys.removeIf(e -> e.equals(curPartF7Key));
            cacheCurPartF7Keys(tabKey, curPartF7Keys);
            getPageCache().remove(curPartF7Key);
        }
    }

    /**
     * 拖至目标区添加分页信息
     */
    public void updateRowColPartAfterMoveIn(String F7Key) {
        boolean isRow = F7Key.endsWith("_row");
        List<String> tabKeys = getRowColPartTabKeys(isRow);
        for (String tabKey : tabKeys) {
            String newPartF7Key = getCurPartF7Key(F7Key, tabKey);
            List<String> curPartF7Keys = getCurPartF7Keys(tabKey);
            // The key is appended without a duplicate check, so a repeated move-in lists it twice.
            curPartF7Keys.add(newPartF7Key);
            cacheCurPartF7Keys(tabKey, curPartF7Keys);
        }
    }

    /**
     * Dimensions are grouped by the suffix of their "sign" key. Suffixes other than page, row and
     * col are ignored.
     */
    private void setAllDimCache(Map<String, Map<String, String>> allDimMap) {
        /** 将各拖拽区域维度归入集合 */
        List<String> pageFields = new ArrayList<>(16);
        List<String> rowFields = new ArrayList<>(16);
        List<String> colFields = new ArrayList<>(16);
        String f7Key;
        for (Map.Entry<String, Map<String, String>> entry : allDimMap.entrySet()) {
            Map<String, String> map = entry.getValue();
            f7Key = map.get("sign");
            String suffix = ReportQueryHelper.getCtrlKeySuffix(f7Key);
            switch (suffix) {
                case "page":
                    pageFields.add(f7Key);
                    break;
                case "row":
                    rowFields.add(f7Key);
                    break;
                case "col":
                    colFields.add(f7Key);
                    break;
                default:
                    break;
            }
        }

        /** 拖拽区域拖拽赋值 */
        setFieldCache("coldim", colFields);
        setFieldCache("rowdim", rowFields);
        setFieldCache("pagedim", pageFields);
    }

    private void setFieldCache(String type, List<String> fields) {
        // An empty group removes the cache key rather than storing an empty list.
        if (fields.size() > 0) {
            String fieldsJson = SerializationUtils.toJsonString(fields);
            this.getPageCache().put(type + "Fields", fieldsJson);
        } else {
            this.getPageCache().remove(type + "Fields");
        }
    }

    private void setAllDimCtrlCache(Map<String, Map<String, String>> ctlsMap) {
        getPageCache().put("allPoint", SerializationUtils.toJsonString(ctlsMap));
        setBaseF7Mapping(ctlsMap);
    }

    /**
     * Maps each control's base prefix to its full key. If two controls share a prefix, the later
     * one in iteration order wins.
     */
    private void setBaseF7Mapping(Map<String, Map<String, String>> allDimMap) {
        Map<String, String> allDimCtrlMap = new LinkedHashMap<>(16);
        Set<String> f7CtrlSet = allDimMap.keySet();
        for (String f7Ctrl : f7CtrlSet) {
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(f7Ctrl);
            allDimCtrlMap.put(baseF7Key, f7Ctrl);
        }
        getPageCache().put("f7_basemapping_cache", SerializationUtils.toJsonString(allDimCtrlMap));
    }

    /**
     * 获取模板上角行列当前选中的分区
     */
    public String getCurRowColTabKey(boolean isRowPartTab) {
        if (isRowPartTab) {
            Tab tab = (Tab) getPlugin().getControl("rowtabap");
            return tab.getCurrentTab();
        } else {
            Tab tab = (Tab) getPlugin().getControl("coltabap");
            return tab.getCurrentTab();
        }
    }

    /**
     * 获取缓存的行列所有的分区Key
     */
    public List<String> getRowColPartTabKeys(boolean isRow) {
        List<String> allTabKeys = new ArrayList<>(10);
        // The column keys are read first and replaced by the row keys when isRow is set. A missing
        // cache gives an empty, mutable list.
        String allPartTabKeys = getPageCache().get("all_col_part_keys");
        if (isRow) {
            allPartTabKeys = getPageCache().get("all_row_part_keys");
        }
        if (allPartTabKeys != null) {
            allTabKeys = SerializationUtils.fromJsonString(allPartTabKeys, List.class);
        }
        return allTabKeys;
    }

    /**
     * 清理当前角行某个分区缓存
     */
    public void clearCurPartCache(String currentTab) {
        List<String> curPartF7Keys = getCurPartF7Keys(currentTab);
        if (CollectionUtils.isNotEmpty(curPartF7Keys)) {
            for (String curPartF7Key : curPartF7Keys) {
                // 清理旧的allDim
                clearCurPartDimViewId(curPartF7Key);
                // 清理分区 属性缓存
                clearPropSetting(curPartF7Key);
            }
        }
        // Also drops each listed key's own cache entry. getCurPartF7Keys never returns null, so
        // this is safe to call with no cached keys.
        getPageCache().batchRemove(curPartF7Keys);
    }

    /**
     * 缓存角行列部分
     */
    public void cachePartTabKeys(boolean isRow, List<String> tabKeys) {
        if (isRow) {
            getPageCache().put("all_row_part_keys", SerializationUtils.toJsonString(tabKeys));
        } else {
            getPageCache().put("all_col_part_keys", SerializationUtils.toJsonString(tabKeys));
        }
    }

    /**
     * 获取当前分区缓存的维度F7Key
     */
    public List<String> getCurPartF7Keys(String partTabKey) {
        // Callers change the returned list and store it back with cacheCurPartF7Keys.
        String cache = getPageCache().get(partTabKey);
        if (cache != null) {
            return SerializationUtils.fromJsonString(cache, List.class);
        }
        return new ArrayList<>(10);
    }

    /**
     * 构建当前分区某个拖拽F7Key
     */
    public String getCurPartF7Key(String key, String tabKey) {
        return key + "_" + tabKey;
    }

    /**
     * 缓存当前分区的维度F7Key
     */
    public void cacheCurPartF7Keys(String partTabKey, List<String> curPartF7Keys) {
        getPageCache().put(partTabKey, SerializationUtils.toJsonString(curPartF7Keys));
    }

    private void cacheCurPartDimViewId(String curPartCacheF7Key, Object viewId) {
        // A null viewId leaves any cached value in place.
        if (viewId != null) {
            getPageCache().put(curPartCacheF7Key + "viewId", String.valueOf(viewId));
        }
    }

    private void clearCurPartDimViewId(String curPartCacheF7Key) {
        getPageCache().remove(curPartCacheF7Key + "viewId");
    }

    /**
     * 缓存维度的属性设置
     */
    public void cachePropSetting(String curPartCacheF7Key, Object propSettingObject) {
        getPageCache().put(curPartCacheF7Key + "_" + "propsetting", ObjUtils.getString(propSettingObject));
    }

    /**
     * 清理维度的属性设置
     */
    public void clearPropSetting(String curPartCacheF7Key) {
        getPageCache().remove(curPartCacheF7Key + "_" + "propsetting");
    }

    /**
     * 从缓存中获取维度的属性设置
     */
    public String getCachePropSetting(String curPartCacheF7Key) {
        return getPageCache().get(curPartCacheF7Key + "_" + "propsetting");
    }
}
