/*
 * Keeps two tab lists for a workbench form, one for reports and one for template categories, in
 * the form's page cache. Each list is a TabManager stored in serialized form under its own cache
 * key. Every read deserializes a fresh copy and every change has to be serialized back, or it is
 * lost. The handle methods merge incoming tabs and store the manager; the template-category
 * variant also rebuilds the "reportclasstab" control from the merged list. The transform methods
 * turn report tabs, or queried templates and their catalogs, into flat maps.
 */
package kd.epm.eb.formplugin.workbench.helper.tab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.workbench.WorkbenchConstant;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers; all state lives in the IFormView page cache, so callers must pass the
 * same form view across calls.
 */
public class TabManagerHelper {

    private static final Log log = LogFactory.getLog(TabManagerHelper.class);

    /**
     * 清空缓存
     * @param formView
     */
    public static void clearReportTabManagerCache(IFormView formView) {
        // Storing null leaves nothing under the key, so a later getReportTabManager call throws
        // until a manager is stored again.
        formView.getPageCache().put(WorkbenchConstant.REPORT_TAB_MANAGER_CACHE_KEY, null);
    }

    /**
     * 序列化tab
     * @param formView
     * @param tabManager
     */
    public static void putReportTabManagerCache(IFormView formView, TabManager tabManager) {
        formView.getPageCache().put(WorkbenchConstant.REPORT_TAB_MANAGER_CACHE_KEY, ObjectSerialUtil.toByteSerialized(tabManager));
    }

    /**
     * 清空缓存
     * @param formView
     */
    public static void clearTemplateCateTabManagerCache(IFormView formView) {
        // After this, getTemplateCateTabManager throws until handleTemplateCateTab stores a
        // manager again.
        formView.getPageCache().put(WorkbenchConstant.TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY, null);
    }

    /**
     * 处理页签
     * @param tabInfos
     * @param tabKey
     * @param tabManager
     * @param formView
     */
    public static void handleReportTab(List<TabInfo> tabInfos, String tabKey, TabManager tabManager, IFormView formView) {
        // Null or empty input leaves both the manager and the cache untouched, so tabKey is not
        // selected either.
        if(tabInfos == null || tabInfos.isEmpty() || tabManager == null || formView == null){
            return;
        }

        IPageCache pageCache = formView.getPageCache();

        // Merges by tab key: a tab already in the manager keeps its existing TabInfo. For example,
        // with A and B present and B and C passed in, only C is added.
        for (TabInfo t : tabInfos) {
            TabInfo tabInfo = tabManager.searchTab(t.getTabKey());
            if(tabInfo == null){
                tabManager.addTabInfo(t);
            }
        }
        // Selects tabKey after the merge, so a key that only arrives in this call's tabInfos can
        // still be selected.
        tabManager.setSelectTabInfo(tabKey);

        // The manager was changed in memory only, so it is written back here; without this the
        // merge and selection would be lost on the next read.
        pageCache.put(WorkbenchConstant.REPORT_TAB_MANAGER_CACHE_KEY, ObjectSerialUtil.toByteSerialized(tabManager));
    }

    /**
     * 处理页签
     * @param tabInfos
     * @param tabKey
     * @param tabManager
     * @param formView
     */
    public static void handleTemplateCateTab(List<TabInfo> tabInfos, String tabKey, TabManager tabManager, IFormView formView) {
        if(tabInfos == null || tabInfos.isEmpty() || tabManager == null || formView == null){
            return;
        }

        IPageCache pageCache = formView.getPageCache();

        // Builds the tab container from scratch, with one page per tab the manager holds.
        TabAp tabap = new TabAp();
        // 设置容器标识，要唯一，和界面插件一样
        tabap.setKey("reportclasstab");
        // 设置容器名称
        tabap.setName(new LocaleString("reportclasstab"));
        // 页签是否随着容器的高度拉伸
        tabap.setGrow(0);

        // Same merge by tab key as handleReportTab: existing tabs win and new keys are added.
        for (TabInfo t : tabInfos) {
            TabInfo tabInfo = tabManager.searchTab(t.getTabKey());
            if(tabInfo == null){
                tabManager.addTabInfo(t);
            }
        }

        // Collects each page key so that every page can be marked closable after the control is
        // rebuilt.
        List<String> keys = new ArrayList(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while(it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        // Turns the built metadata into a feature map, adds a Chinese busy tip, and pushes it to
        // the live "reportclasstab" control on the view.
        Map<String, Object> features =  tabap.createControl();
        Map<String, Object> busyTips = new HashMap(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        formView.updateControlMetadata("reportclasstab", features);

        // Each page created above gets the same map with closable set to true, through its own
        // metadata update.
        Map<String, Object> closeMap = new HashMap(1);
        closeMap.put("closable", true);
        keys.forEach((key) -> {
            formView.updateControlMetadata(key, closeMap);
        });

        tabManager.setSelectTabInfo(tabKey);

        // Persists the merged list and the selection under the template-category key, which is
        // separate from the report tab key.
        pageCache.put(WorkbenchConstant.TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY, ObjectSerialUtil.toByteSerialized(tabManager));

        // Runs after the metadata update, so the tabKey page is among the rebuilt pages; the null
        // check skips UI selection when the view has no such control.
        Tab templateCateTab = (Tab)formView.getControl("reportclasstab");
        log.info("handleTabs start：{}", templateCateTab);
        if (templateCateTab != null) {
            templateCateTab.selectTab(tabKey);
            templateCateTab.activeTab(tabKey);
        }
    }

    /**
     * 报表页签转为map
     * @param formView
     * @return
     */
    public static List<Map<String, Object>> transReportTab2Map(IFormView formView) {

        // Throws KDBizException through getReportTabManager when no report manager is cached.
        TabManager tabManager = getReportTabManager(formView);
        List<TabInfo> tabs = tabManager.getTabs();
        List<Map<String, Object>> maps = new ArrayList<>(16);
        // With no tabs the result is an empty list, not null.
        if (CollectionUtils.isEmpty(tabs)) {
            return maps;
        }

        for (TabInfo tab : tabs) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("tid", tab.getTabKey());
            map.put("report", tab.getTabName());
            // Status is read from the ReportProcess stored in each tab's user objects under
            // "reportProcess", and written as "reportstatus".
            ReportProcess reportProcess = (ReportProcess) tab.getUserObjects().get("reportProcess");
            map.put("reportstatus", reportProcess.getStatus());
            maps.add(map);
        }

        return maps;
    }

    /**
     * 模板分类标签转为map
     * @param reportProcessCache
     * @return
     */
    public static List<Map<String, Object>> transTemplateCateTab2Map(List<ReportEntryDto> reportProcessCache) {
        // Maps template id to status; Collectors.toMap throws IllegalStateException if two entries
        // share a template id.
        Map<Long, String> templateStatus = reportProcessCache.stream().collect(Collectors.toMap(ReportEntryDto::getTemplateId, ReportEntryDto::getStatus));

        Set<Long> templateIdSet = reportProcessCache.stream().map(ReportEntryDto::getTemplateId)
            .collect(Collectors.toSet());

        // Loads the templates that were named, with the id of each one's catalog, then the
        // catalogs themselves in descending id order.
        DynamicObjectCollection templateDynList = QueryServiceHelper.query("eb_templateentity", "id,name,templatecatalog.id",
            new QFilter("id", "in", templateIdSet).toArray());
        Set<Long> templateCateIdSet = templateDynList.stream().map(k -> k.getLong("templatecatalog.id"))
            .collect(Collectors.toSet());

        DynamicObjectCollection templateCateDynList = QueryServiceHelper.query("eb_templatecatalog", "id,name,parent.id",
            new QFilter[]{new QFilter("id", "in", templateCateIdSet)}, "id desc");
        List<Map<String, Object>> rets = new ArrayList(16);
        // Template rows carry id as a Long under "id" and as a String under "tid"; "pid" is the
        // catalog id, and "reportstatus" is set only when a status was found. For example,
        // templates 1 and 2 in catalog 10 give two rows with pid 10.
        templateDynList.forEach((k) -> {
            Map<String, Object> map = new HashMap(16);
            map.put("id", k.getLong("id"));
            map.put("tid", k.getString("id"));
            map.put("name", k.getString("name"));
            map.put("template", k.getString("name"));
            map.put("pid", k.getLong("templatecatalog.id"));
            if (templateStatus.containsKey(k.getLong("id"))) {
                map.put("reportstatus", templateStatus.get(k.getLong("id")));
            }
            map.put("type", "template");
            rets.add(map);
        });
        // Catalog rows follow the template rows and use their parent catalog as "pid", so catalog
        // 10 from the example becomes one row whose pid is its parent id.
        templateCateDynList.forEach((k) -> {
            Map<String, Object> map = new HashMap(16);
            map.put("id", k.getLong("id"));
            map.put("name", k.getString("name"));
            map.put("template", k.getString("name"));
            map.put("pid", k.getLong("parent.id"));
            map.put("tid", k.getString("id"));
            map.put("type", "templatecatalog");
            rets.add(map);
        });

        return rets;
    }

    /**
     * 获取报表页签管理器
     * @param formView
     * @return
     */
    public static TabManager getReportTabManager(IFormView formView) {

        String str = formView.getPageCache().get(WorkbenchConstant.REPORT_TAB_MANAGER_CACHE_KEY);
        // Both null and an empty string count as missing and raise KDBizException.
        if (StringUtils.isNotEmpty(str)) {
            return (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            throw new KDBizException(ResManager.loadKDString("获取页签信息失败", "TabManagerHelper_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 选择第一个
     * @param formView
     */
    public static TabInfo selectFirstReportTab(IFormView formView) {
        TabManager tabManager = getReportTabManager(formView);
        TabInfo firstTabInfo = tabManager.getFirstTabInfo();
        // Returns null, without touching the cache, when there are no tabs or the first tab is
        // already selected.
        if(firstTabInfo == null || firstTabInfo.getTabKey().equals(tabManager.getSelectedTabInfo().getTabKey())){
            return null;
        }
        // Selection is saved through selectReportTab, which deserializes its own copy of the
        // manager before setting the key.
        selectReportTab(firstTabInfo.getTabKey(), formView);
        return firstTabInfo;
    }

    /**
     * 选择上一个
     * @param formView
     */
    public static TabInfo selectPreviousReportTab(IFormView formView) {
        TabManager tabManager = getReportTabManager(formView);
        TabInfo previousTabInfo = tabManager.getPreviousTabInfo();
        // Null here means the manager has no tab before the current one, and nothing is changed.
        if(previousTabInfo == null){
            return null;
        }
        selectReportTab(previousTabInfo.getTabKey(), formView);
        return previousTabInfo;
    }

    /**
     * 选择后一个
     * @param formView
     */
    public static TabInfo selectNextReportTab(IFormView formView) {
        TabManager tabManager = getReportTabManager(formView);
        TabInfo nextTabInfo = tabManager.getNextTabInfo();
        // Null here means the manager has no tab after the current one, and nothing is changed.
        if(nextTabInfo == null){
            return null;
        }
        selectReportTab(nextTabInfo.getTabKey(), formView);
        return nextTabInfo;
    }

    /**
     * 选择最后一个
     * @param formView
     */
    public static TabInfo selectLastReportTab(IFormView formView) {
        TabManager tabManager = getReportTabManager(formView);
        TabInfo lastTabInfo = tabManager.getLastTabInfo();
        // Mirrors selectFirstReportTab for the last tab: returns null when there are no tabs or
        // the last one is already selected.
        if(lastTabInfo == null || lastTabInfo.getTabKey().equals(tabManager.getSelectedTabInfo().getTabKey())){
            return null;
        }
        selectReportTab(lastTabInfo.getTabKey(), formView);
        return lastTabInfo;
    }

    /**
     * 选择特定的
     * @param key
     * @param formView
     */
    public static void selectReportTab(String key, IFormView formView){

        TabManager tabManager = getReportTabManager(formView);
        // Sets the key on a freshly deserialized copy, then writes that copy back; the next read
        // sees the new selection.
        tabManager.setSelectTabInfo(key);

        formView.getPageCache().put(WorkbenchConstant.REPORT_TAB_MANAGER_CACHE_KEY, ObjectSerialUtil.toByteSerialized(tabManager));
    }

    /**
     * 获取模板目录标签管理器
     * @param formView
     * @return
     */
    public static TabManager getTemplateCateTabManager(IFormView formView) {

        String str = formView.getPageCache().get(WorkbenchConstant.TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY);
        if (StringUtils.isNotEmpty(str)) {
            return (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            throw new KDBizException(ResManager.loadKDString("获取页签信息失败", "TabManagerHelper_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 选择特定的
     * @param key
     * @param formView
     */
    public static void selectTemplateCateTab(String key, IFormView formView){

        TabManager tabManager = getTemplateCateTabManager(formView);
        // Same read, set and write cycle as selectReportTab, but on the template-category key.
        tabManager.setSelectTabInfo(key);

        formView.getPageCache().put(WorkbenchConstant.TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY, ObjectSerialUtil.toByteSerialized(tabManager));
    }

    /**
     * 选择第一个
     * @param formView
     */
    public static TabInfo selectFirstTemplateCateTab(IFormView formView) {
        TabManager tabManager = getTemplateCateTabManager(formView);
        TabInfo firstTabInfo = tabManager.getFirstTabInfo();
        // Unlike the report variant, this only returns the first tab; the cached selection and the
        // UI tab stay as they are.
        if(firstTabInfo == null || firstTabInfo.getTabKey().equals(tabManager.getSelectedTabInfo().getTabKey())){
            return null;
        }
        return firstTabInfo;
    }

    /**
     * 选择上一个
     * @param formView
     */
    public static TabInfo selectPreviousTemplateCateTab(IFormView formView) {
        TabManager tabManager = getTemplateCateTabManager(formView);
        // Returns the neighbour tab or null and changes neither the cache nor the UI; the same
        // holds for the next-tab method.
        return tabManager.getPreviousTabInfo();
    }

    /**
     * 选择后一个
     * @param formView
     */
    public static TabInfo selectNextTemplateCateTab(IFormView formView) {
        TabManager tabManager = getTemplateCateTabManager(formView);
        return tabManager.getNextTabInfo();
    }

    /**
     * 选择最后一个
     * @param formView
     */
    public static TabInfo selectLastTemplateCateTab(IFormView formView) {
        TabManager tabManager = getTemplateCateTabManager(formView);
        TabInfo lastTabInfo = tabManager.getLastTabInfo();
        // Returns null when there are no tabs or the last one is already selected, and otherwise
        // returns it without saving a selection.
        if(lastTabInfo == null || lastTabInfo.getTabKey().equals(tabManager.getSelectedTabInfo().getTabKey())){
            return null;
        }
        return lastTabInfo;
    }

    /**
     * 不再选择页签
     * @param formView
     */
    public static void setNoNeedSelectTab(IFormView formView) {
        // Sets a one-shot flag that the next needSelectTab call consumes.
        formView.getPageCache().put("needSelectTab", "false");
    }

    /**
     * 是否需要选择页签
     * @param formView
     * @return
     */
    public static Boolean needSelectTab(IFormView formView) {

        // A stored "false" is removed once read, so only one call returns false. Any later call,
        // or a call with no flag, returns true.
        if ("false".equals(formView.getPageCache().get("needSelectTab"))) {
            formView.getPageCache().remove("needSelectTab");
            return false;
        }
        return true;
    }


}
