/*
 * Lets the user pick one scenario range combination (budget period, version, data type, plus org
 * view and business model) for a model and returns its ids to the calling form. Each tab shows one
 * scenario dimension as a tree, in the model's dimension order, and a grid lists the range
 * combinations from WorkbenchRangeDataService. Clicking a tree node sets that dimension's filter
 * field and refilters the grid from the page cache, while the clear buttons reset a filter and
 * reload from the service. The page cache carries the tab-to-dimension map, the current tab, the
 * panel-to-filter map, the range rows and the task and scheme id sets between requests. Confirming
 * returns the first selected row's ids, with any cached task list and scheme assignment ids, to
 * the parent and closes the form.
 */
package kd.epm.eb.formplugin.workbench;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.workbench.WorkbenchRangeDataService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.workbench.WorkbenchConstant;
import kd.epm.eb.common.workbench.WorkbenchTreeHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.jetbrains.annotations.NotNull;

public class WorkbenchRangeScopeSelectPlugin extends AbstractListPlugin implements TabSelectListener, TreeNodeClickListener {

    private static final String BTN_OK = "btn_ok";
    private static final String TAB = "tab";
    private static final String LEFTTREE = "lefttree";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TABAP = "tabap";
    /**
     * Page cache entry mapping tab keys such as "tab1" to dimension numbers. initTab writes it,
     * and refreshList and treeNodeClick read it to find each tab's dimension.
     */
    private static final String TAB_DIM_CACHE = "tab_dim_cache";
    private static final String CURRENT_TAB = "currentTab";
    /**
     * Page cache entry mapping each condition panel's position to its filter field key, so a clear
     * button knows which filter it resets.
     */
    private static final String CONDITONMAPCACHE = "conditonMapCache";
    /**
     * Page cache entry for the last range rows from the service, so refreshRightTree can refilter
     * without another service call.
     */
    private static final String RANGE_MAP_CACHE = "rangemapcache";

    /**
     * Page cache entry for the task list and scheme assignment id sets the service filled during
     * refreshList; click reads it when confirming.
     */
    private static final String RANGE_ASSIGORTASKLIST_CACHE = "range_assigortasklist_cache";
    /**
     * The three filter fields, in the order both refresh methods walk them; replacing "sel" with
     * "range" gives the matching key in the range rows and the grid column.
     */
    private static final String[] CONDITION = new String[]{"selperiod", "selversion", "seldatatype"};
    private static Log log = LogFactory.getLog(WorkbenchRangeScopeSelectPlugin.class);
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TABAP);
        tab.addTabSelectListener(this);
        addTreeNodeClickListener(this, "lefttree1");
        addTreeNodeClickListener(this, "lefttree2");
        addTreeNodeClickListener(this, "lefttree3");
        // btn1 to btn3 clear the filter shown in condition panels 1 to 3, and btn_ok returns the
        // chosen row.
        addClickListeners("btn1", "btn2", "btn3", BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        // All condition panels start hidden; buildCondition shows only those whose filter field
        // holds a value.
        this.getView().setVisible(false, "condition1", "condition2", "condition3");
        initTab();
    }

    /**
     * 根据维度排序设置各Tab
     */
    private void initTab() {
        // Tab pages are relabelled in dimension sort order, so tab N shows the dimension at
        // position N. Nothing is set up when the page count differs from the number of sorted
        // dimensions.
        List<String> defaultDim = getDimSort();
        Tab tab = this.getControl(TABAP);
        List<Control> items = tab.getItems();
        Map<String, String> temp = new HashMap<>(3);
        if (items.size() == defaultDim.size()) {
            int index = 1;
            for (String key : defaultDim) {
                TabPage page = (TabPage) items.get(index - 1);
                temp.put(TAB + index, key);
                page.setText(new LocaleString(SysDimensionEnum.getEnumByNumber(key).getChineseName()));
                // Only the first tab's filter is preset, from the caller's range parameter for
                // that dimension; a missing value or the literal text "null" leaves it empty.
                if (index == 1) {
                    // 处理第一个Tab默认值
                    String selKey = getMapKeyByDimNumber(key, false);
                    String rangeKey = getMapKeyByDimNumber(key, true);
                    Object custom = getCustom(rangeKey);
                    if (custom != null && !"null".equals((String) custom)) {
                        this.getModel().setValue(selKey, custom);
                    }
                }
                index++;
            }
            // Written before buildCondition and refreshList, because refreshList resolves "tab1"
            // to its dimension through this cache.
            this.getPageCache().put(TAB_DIM_CACHE, SerializationUtils.toJsonString(temp));
            buildCondition();
            this.getPageCache().put(CURRENT_TAB, TAB + "1");
            refreshList(TAB + "1", true);
        }
    }

    /**
     * The model's stored sort is a JSON object parsed into a LinkedHashMap, so its key order
     * becomes the tab order; with no stored sort, WorkbenchConstant.defaultDim is used.
     */
    public List<String> getDimSort() {
        String workbenchDimSort = CommonUtils.getWorkbenchDimSort(getModelId());
        List<String> defaultDim = WorkbenchConstant.defaultDim;
        if (StringUtils.isNotEmpty(workbenchDimSort)) {
            LinkedHashMap<String, String> dimInfo = JSONObject.parseObject(workbenchDimSort, LinkedHashMap.class);
            defaultDim = new ArrayList<>(dimInfo.keySet());
        }
        return defaultDim;
    }

    public <T> T getCustom(String propertyName) {
        return (T) this.getView().getFormShowParameter().getCustomParam(propertyName);
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getCustom("model"));
    }

    public boolean getTaskOnly() {

        // Boolean.parseBoolean gives false for a missing parameter or any text other than "true",
        // ignoring case.
        return Boolean.parseBoolean((String) getCustom("taskonly"));
    }

    /**
     * 获取过滤条件的值
     *
     * @param selKey
     */
    public Long getSelectValue(String selKey) {
        // Returns the id of the base data in the given field, or 0L when the field is empty.
        DynamicObject orgView = (DynamicObject) this.getModel().getValue(selKey);
        if (orgView != null) {
            return orgView.getLong("id");
        }
        return 0L;
    }

    /**
     * 情景维度切换
     * 根据选择的情景维度刷新过滤等条件以及列表
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Remembered so a clear button can later reload the same tab.
        this.getPageCache().put(CURRENT_TAB, tabKey);
        refreshList(tabKey, false);
    }

    private void refreshList(String tabKey, boolean isInit) {
        if (StringUtils.isEmpty(tabKey)) {
            return;
        }
        // Passed empty to the service and cached only if the call left entries in it. click reads
        // those entries by condition key plus "_task" or "_scheme".
        Map<String, Set<Long>> assignAndTaskListIdMap = new HashMap<>(16);
        Map<String, Long> conditionMap = new HashMap<>(3);
        // Builds dimension number to id from the filled filter fields; for example, selversion
        // holding id 5 adds the version dimension number mapped to 5, and empty fields are
        // skipped.
        for (String key : CONDITION) {
            Object value = this.getModel().getValue(key);
            if (Objects.nonNull(value)) {
                DynamicObject dynamicObject = (DynamicObject) value;
                Long conditionId = dynamicObject.getLong("id");
                String systemKey = getSystemBySelKey(key);
                if (StringUtils.isNotEmpty(systemKey)) {
                    conditionMap.put(systemKey, conditionId);
                }
            }
        }
        Set<Map<String, Object>> canSelectRangeTypeInfo = WorkbenchRangeDataService.getInstance().getCanSelectRangeTypeInfo(getModelId(), getTaskOnly(), assignAndTaskListIdMap, conditionMap);
        if (!assignAndTaskListIdMap.isEmpty()) {
            getPageCache().put(RANGE_ASSIGORTASKLIST_CACHE, SerializationUtils.toJsonString(assignAndTaskListIdMap));
        }
        String tabDimCache = this.getPageCache().get(TAB_DIM_CACHE);
        Map<String, String> temp = SerializationUtils.fromJsonString(tabDimCache, Map.class);
        String dim = temp.get(tabKey);
        // For example, "tab2" gives the tree control "lefttree2".
        String lefttree = LEFTTREE + tabKey.replace(TAB, "");
        Long foucsId = 0L;
        String finalKey = getMapKeyByDimNumber(dim, true);
        if (CollectionUtils.isNotEmpty(canSelectRangeTypeInfo)) {
            // On first load, the node to focus comes from the caller's parameter for this
            // dimension's range key; later it comes from the current filter field, and it stays 0
            // when neither is set.
            if (isInit) {
                foucsId = IDUtils.toLong(getCustom(finalKey));
            } else {
                String selKey = getMapKeyByDimNumber(dim, false);
                Object value = this.getModel().getValue(selKey);
                if (value != null) {
                    DynamicObject dynamicObject = (DynamicObject) value;
                    foucsId = dynamicObject.getLong("id");
                }
            }
            List<Member> sortMember = WorkbenchRangeDataService.getInstance().getMembers(canSelectRangeTypeInfo, dim, finalKey, getmodelhelper());
            WorkbenchTreeHelper.getInstance().getLeftTree((TreeView) this.getControl(lefttree), this.getmodelhelper(), sortMember, dim, foucsId);
            this.getView().updateView(lefttree);
            // Stored before refreshRightTree, which reads the rows back from this cache instead of
            // taking them as an argument.
            this.getPageCache().put(RANGE_MAP_CACHE, SerializationUtils.toJsonString(canSelectRangeTypeInfo));
            refreshRightTree(isInit);
        } else {
            // With no selectable ranges, both the tree and the grid are emptied.
            TreeView treeView = (TreeView) this.getControl(lefttree);
            treeView.deleteAllNodes();
            this.getModel().deleteEntryData(ENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    @NotNull
    private String getMapKeyByDimNumber(String dim, boolean isRange) {
        String code = "";
        if (dim.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
            code = isRange ? "rangeperiod" : "selperiod";
        } else if (dim.equals(SysDimensionEnum.Version.getNumber())) {
            code = isRange ? "rangeversion" : "selversion";
        } else if (dim.equals(SysDimensionEnum.DataType.getNumber())) {
            code = isRange ? "rangedatatype" : "seldatatype";
        }
        return code;
    }

    /**
     * 获取选择字段对应的维度编码
     */
    public String getSystemBySelKey(String selKey) {
        // The inverse of getMapKeyByDimNumber for filter fields; any other key gives "", which
        // refreshList skips.
        switch (selKey) {
            case "selperiod":
                return SysDimensionEnum.BudgetPeriod.getNumber();
            case "selversion":
                return SysDimensionEnum.Version.getNumber();
            case "seldatatype":
                return SysDimensionEnum.DataType.getNumber();
        }
        return "";
    }

    /**
     * 刷新右侧列表
     */
    public void refreshRightTree(boolean isInit) {
        // Rows are rebuilt inside beginInit/endInit, and the grid is refreshed once at the end.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRYENTITY);
        int selectIndex = -1;
        String rangeCache = this.getPageCache().get(RANGE_MAP_CACHE);
        // Without cached range rows there is nothing to list.
        if (StringUtils.isEmpty(rangeCache)) {
            return;
        }
        Set<Map<String, Object>> canSelectRangeTypeInfo = SerializationUtils.fromJsonString(rangeCache, Set.class);
        if (log.isInfoEnabled() && BgParamUtils.loadBooleanParam("OPEN_REPORT_LOG")) {
            log.info("refreshRightTree canSelectRangeTypeInfo:{}", rangeCache);
        }
        if (CollectionUtils.isNotEmpty(canSelectRangeTypeInfo)) {
            List<Map<String, Object>> temp = new ArrayList<>(canSelectRangeTypeInfo);
            // Each filled filter narrows the rows: selperiod holding id 7 keeps only rows whose
            // rangeperiod equals 7.
            for (String key : CONDITION) {
                Object value = this.getModel().getValue(key);
                if (Objects.nonNull(value) && CollectionUtils.isNotEmpty(temp)) {
                    DynamicObject dynamicObject = (DynamicObject) value;
                    Long foucsId = dynamicObject.getLong("id");
                    String replace = key.replace("sel", "range");
                    temp = new ArrayList<>(temp.stream().filter(x -> x.get(replace).equals(foucsId)).collect(Collectors.toSet()));
                }
            }

            if (CollectionUtils.isNotEmpty(temp)) {
                // Sorted by modify time ascending and then reversed, so the newest rows come
                // first.
                List<Map<String, Object>> sortedData = temp.stream().sorted(Comparator.comparing(map -> DateTimeUtils.parseToDate(map.get("modifytime")))).collect(Collectors.toList());
                Collections.reverse(sortedData);
                temp = sortedData;
                // Once modify time is removed, rows that differ only in that time compare equal,
                // and the LinkedHashSet keeps the first, newest one of each.
                temp.forEach(x -> x.remove("modifytime"));
                temp = new ArrayList<>(new LinkedHashSet<>(temp));
                // The row count is taken after removing duplicates, so it matches the number of
                // rows written below.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, temp.size());

                int index = 0;
                Map<String, Object> parentCondition = new HashMap<>(5);
                // On first load, if the caller's current combination is among the rows, it moves
                // to the top and row 0 is preselected.
                if (isInit) {
                    parentCondition.put("rangedatatype", IDUtils.toLong(getCustom("rangedatatype")));
                    parentCondition.put("rangeversion", IDUtils.toLong(getCustom("rangeversion")));
                    parentCondition.put("rangeperiod", IDUtils.toLong(getCustom("rangeperiod")));
                    parentCondition.put("rangebizmodel", IDUtils.toLong(getCustom("rangebizmodel")));
                    parentCondition.put("rangeorgview", IDUtils.toLong(getCustom("rangeorgview")));
                    if (temp.contains(parentCondition)) {
                        temp.remove(parentCondition);
                        temp.add(0, parentCondition);
                        selectIndex = 0;
                    }
                }
                // The LinkedHashSet keeps the sorted order; the rows are already distinct, so the
                // row count matches the number created by batchCreateNewEntryRow.
                LinkedHashSet<Map<String, Object>> set = new LinkedHashSet<>(temp);
                for (Map<String, Object> gridDatum : set) {
                    this.getModel().setValue("rangedatatype", gridDatum.get("rangedatatype"), index);
                    this.getModel().setValue("rangeversion", gridDatum.get("rangeversion"), index);
                    this.getModel().setValue("rangeperiod", gridDatum.get("rangeperiod"), index);
                    this.getModel().setValue("rangeorgview", gridDatum.get("rangeorgview"), index);
                    this.getModel().setValue("rangebizmodel", gridDatum.get("rangebizmodel"), index);
                    index++;
                }
            }
        }

        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
        // Selection happens after updateView so the grid already holds the new rows.
        if (selectIndex >= 0) {
            EntryGrid entryentity = this.getControl(ENTRYENTITY);
            entryentity.selectRows(selectIndex);
        }
    }

    /**
     * 左侧树节点点击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // For example, tree key "lefttree3" gives "3", which is looked up as "tab3".
        String treeKey = ((Control) evt.getSource()).getKey();
        String replace = treeKey.replace(LEFTTREE, "");
        String dimCache = this.getPageCache().get(TAB_DIM_CACHE);
        Map<String, String> temp = SerializationUtils.fromJsonString(dimCache, Map.class);
        String dim = temp.get(TAB + replace);
        String selkey = "";
        if (dim.equals(SysDimensionEnum.DataType.getNumber())) {
            selkey = "seldatatype";
        } else if (dim.equals(SysDimensionEnum.Version.getNumber())) {
            selkey = "selversion";
        } else if (dim.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
            selkey = "selperiod";
        }
        if (StringUtils.isNotEmpty(dim)) {
            Object nodeId = evt.getNodeId();
            Member member = getmodelhelper().getMember(dim, 0L, IDUtils.toLong(nodeId));
            // A member whose number equals a dimension number is the tree's root, so clicking it
            // clears the filter instead of setting it.
            if (member.getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber()) || member.getNumber().equals(SysDimensionEnum.Version.getNumber()) || member.getNumber().equals(SysDimensionEnum.DataType.getNumber())) {
                this.getModel().setValue(selkey, null);
            } else {
                this.getModel().setValue(selkey, nodeId);
            }
        }
        // Only the grid is refiltered, from cached rows; the tree and the service data stay as
        // they are.
        buildCondition();
        refreshRightTree(false);
    }

    /**
     * Panel positions follow the dimension sort, so condition2 shows the second dimension's
     * filter. The map is serialized to JSON, so its integer keys come back as strings, which is
     * how click looks them up.
     */
    public void buildCondition() {
        Map<Integer, String> conditonMapCache = new HashMap<>(3);
        int index = 1;
        List<String> dimSort = getDimSort();
        for (String key : dimSort) {
            String selKey = getMapKeyByDimNumber(key, false);
            Object value = this.getModel().getValue(selKey);
            if (value != null) {
                DynamicObject dynamicObject = (DynamicObject) value;
                this.getView().setVisible(true, "condition" + index);
                Label label = (Label) this.getControl("lab" + index);
                label.setText(dynamicObject.getString("name"));
            } else {
                this.getView().setVisible(false, "condition" + index);
            }
            conditonMapCache.put(index, selKey);
            this.getView().updateView("condition" + index);
            index++;
        }
        this.getPageCache().put(CONDITONMAPCACHE, SerializationUtils.toJsonString(conditonMapCache));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Checked before the prefix branch, since "btn_ok" also starts with "btn".
        if (key.equals(BTN_OK)) {
            EntryGrid entryentity = (EntryGrid) this.getControl(ENTRYENTITY);
            int[] selectRows = entryentity.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "WorkbenchRangeScopeSelectPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // Only the first selected row is returned.
            int selectRow = selectRows[0];
            Map<String, Object> result = new HashMap<>(5);
            result.put("rangedatatype", ((DynamicObject) getModel().getValue("rangedatatype", selectRow)).getLong("id"));
            result.put("rangebizmodel", ((DynamicObject) getModel().getValue("rangebizmodel", selectRow)).getLong("id"));
            result.put("rangeperiod", ((DynamicObject) getModel().getValue("rangeperiod", selectRow)).getLong("id"));
            result.put("rangeversion", ((DynamicObject) getModel().getValue("rangeversion", selectRow)).getLong("id"));
            result.put("rangeorgview", ((DynamicObject) getModel().getValue("rangeorgview", selectRow)).getLong("id"));
            String s = this.getPageCache().get(RANGE_ASSIGORTASKLIST_CACHE);
            if (StringUtils.isNotEmpty(s)) {
                // The key built from the five ids finds the task list and scheme assignment id
                // sets that refreshList cached for this combination.
                String conditionKey = WorkbenchRangeDataService.getInstance().getConditionKey(result);
                Map<String, Set<Long>> cacheInfo = SerializationUtils.fromJsonString(s, Map.class);
                String conditionTask = conditionKey + "_task";
                if (cacheInfo.containsKey(conditionTask)) {
                    Set<Long> taskOrgId = new HashSet<>(cacheInfo.get(conditionTask));
                    result.put("tasklistids", taskOrgId);
                }

                String conditionScheme = conditionKey + "_scheme";
                if (cacheInfo.containsKey(conditionScheme)) {
                    Set<Long> taskOrgId = new HashSet<>(cacheInfo.get(conditionScheme));
                    result.put("schemesassignids", taskOrgId);
                }
            }
            getView().returnDataToParent(result);
            getView().close();
        } else if (key.startsWith("btn")) {
            // For example, btn2 gives "2", so the filter field buildCondition placed in position 2
            // is cleared. Then the panels and the current tab are rebuilt with a fresh service
            // call.
            String replace = key.replace("btn", "");
            String cacheInfo = this.getPageCache().get(CONDITONMAPCACHE);
            if (StringUtils.isNotEmpty(cacheInfo) && StringUtils.isNotEmpty(replace)) {
                Map<String, String> map = SerializationUtils.fromJsonString(cacheInfo, Map.class);
                String s = map.get(replace);
                this.getModel().setValue(s, null);
                buildCondition();
                refreshList(this.getPageCache().get(CURRENT_TAB), false);
            }
        }
    }

    /**
     * Created on first use from the model id parameter and reused for the rest of this plugin
     * instance.
     */
    public IModelCacheHelper getmodelhelper() {
        if (Objects.nonNull(modelCacheHelper)) {
            return modelCacheHelper;
        }
        modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        return modelCacheHelper;
    }
}
