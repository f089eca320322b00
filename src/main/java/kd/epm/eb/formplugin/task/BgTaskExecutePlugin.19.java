package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List plugin for executing budget tasks: an entry grid of task processes, a left tree of reports,
 * a report Tab control and an optional custom status tab bar that mirrors the open report tabs.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp,
        ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {

    /**
     * Opens report tabs for the selected rows, or for every row when isAll is true. Only tree
     * nodes that pass the task, report process and central bill filters become tabs.
     */
    private void openRpt(boolean isAll) {
        Map<Long, String> taskProcessStatusMap = getTaskProcessStatus(isAll); // 取到所选行对应的任务状态
        if (taskProcessStatusMap.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        // Report process ids of every grid row. They are narrowed below to the processes that have
        // bills, when such a mapping exists.
        Set<Long> processIds = new HashSet<>(getAllProcessIds(true)); // 列表中所有行的报表过程id
        Set<Long> bills = new HashSet<>(16); // 所有的单据
        List<Long> filterProcessIds = new ArrayList<>(16); // 单据对应的过程，需与报表过程取交集
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
        // Keys are process ids as strings and values are bill ids. All bill ids are pooled, so a
        // bill is accepted for any process.
        processBillMap.forEach((key, value) -> {
            filterProcessIds.add(ConvertUtils.toLong(key));
            bills.addAll(value);
        });
        // An empty map means no bill filter. Calling retainAll with the empty list would clear
        // processIds and drop every node.
        if (processBillMap.size() != 0) {
            processIds.retainAll(filterProcessIds);
        }
        // 任务过程id到报表过程id的映射
        Map<Long, Long> taskProcessToReportProcessMap = ReportProcessUtil.getTaskProcessToReportProcessMap(
                getModelId(), taskProcessStatusMap.keySet());
        String centralBillStatus = getCentralBillStatus();

        // All children are loaded first so that getNodeList also returns nodes that were not yet
        // expanded.
        loadAllChildren(root, root);
        List<TreeNode> allNodes = TreeSearchUtil.getNodeList(root);
        List<TreeNode> nodes = allNodes.stream().filter(e -> {
            if (e.getData() instanceof java.util.Map) {
                Map<String, Object> dataMap = (Map<String, Object>) e.getData();
                // The "pia" value is text that is matched against the chosen task process ids by
                // substring. The "pi" value is the single task process id used for the lookups
                // below.
                if ((dataMap.containsKey("pia")) && contains(dataMap.get("pia").toString(), taskProcessStatusMap.keySet())) {
                    // A non-empty central bill status replaces the per-row task state on every
                    // matched node.
                    if (notEmpty(centralBillStatus)) {
                        dataMap.put("reportProcessStatus", centralBillStatus);
                    } else {
                        dataMap.put("reportProcessStatus", taskProcessStatusMap.get(IDUtils.toLong(dataMap.get("pi"))));
                    }
                    Long reportProcessId = taskProcessToReportProcessMap.get(IDUtils.toLong(dataMap.get("pi")));
                    Long bill = ConvertUtils.toLong(dataMap.get(CentralOptimization.CENTRAL_BILL));
                    // A null or zero report process id never opens a tab. A node whose bill is 0
                    // has no central bill and passes the bill check.
                    if (reportProcessId != null && reportProcessId != 0 && processIds.contains(reportProcessId)
                            && (bill == 0 || bills.contains(bill))) {
                        // The report process id is written into the node data so the tab built
                        // from this node carries it.
                        dataMap.put("reportProcessId", reportProcessId);
                        return true;
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());

        // Rows were chosen but no tree node matched them, so the grid and the tree no longer
        // agree.
        if (CollectionUtils.isEmpty(nodes)) {
            getView().showTipNotification(ResManager.loadKDString("数据已变更，请重新进入页面。",
                    "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<TabInfo> tabInfos = getTabInfos(nodes);
        handleTab(tabInfos);
        Tab reporttab = getControl("reporttab");
        TabInfo selectedTabInfo = getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {
            String currentTab = reporttab.getCurrentTab();
            String toSelectTab = selectedTabInfo.getTabKey();
            // When the wanted tab is already current, the tree node click is fired directly
            // instead of activating the same tab again.
            if (currentTab.equals(toSelectTab)) {
                clickTreeNode(new TreeNodeEvent(getControl("tasktree"), "0", toSelectTab));
            } else {
                reporttab.activeTab(toSelectTab);
            }
        }
    }

    /**
     * 激活选中的tab
     */
    private void activeSelectedTab() {
        Tab reporttab = getControl("reporttab");
        TabInfo selectedTabInfo = getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {
            reporttab.activeTab(selectedTabInfo.getTabKey());
            // A central bill of 0 means the tab is not tied to a central bill, so nothing is
            // cached or recorded.
            Long centralBill = ConvertUtils.toLong(selectedTabInfo.getUserObject(CentralOptimization.CENTRAL_BILL));
            if (centralBill != 0) {
                cacheApproveBillId(centralBill);        // 缓存审批单据id
                Map<Long, Boolean> inProcessApproveBills = getRptPluginCommonLogic().isInProcessApproveBills(Sets.newHashSet(centralBill));
                boolean isInProcess = inProcessApproveBills.getOrDefault(centralBill, false);
                // A read record is saved only while the bill is still in an approval process.
                if (isInProcess) {
                    ApproveUtils.getInstance().saveCurApproveBillReadRecord(centralBill, getReportProcessId());
                }
            }
        }
    }

    /**
     * Returns true when the decimal text of any id occurs in processIdAll. An empty id set gives
     * false.
     */
    private boolean contains(String processIdAll, Set<Long> processIds) {
        for (Long processId : processIds) {
            if (processIdAll.contains(processId.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 控制父窗口的控件是否可见
     *
     * @param visible 是否可见
     */
    private void setParentPageItemVisible(boolean visible) {

        // This only acts when the page is an approve bill; otherwise the parent view is left
        // untouched.
        if (isApproveBill()) {
            IFormView parentView = getView().getParentView();
            if (parentView == null) {
                return;
            }

            parentView.setVisible(visible, "flexpanelap");

            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> inVisibleKeys = new HashSet<>(16);

            if (isFromHasDealPage()) {
                inVisibleKeys.add("btn_cancel");
                inVisibleKeys.add("btn_submit");
            }

            if (isFromAuditPage()) {
                inVisibleKeys.add("btn_cancel");
                // On the audit page a bill in REJECT status keeps the submit button, so an
                // approver can audit it again.
                if (ApproveBillStatus.REJECT.getNumber().equals(BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId()))) {
                    //审核界面，状态为驳回退回，要显示“审核”按钮
                    visibleKeys.add("btn_submit");
                } else {
                    inVisibleKeys.add("btn_submit");
                }
            }

            // Buttons collected here get the opposite of visible. They are hidden while the panel
            // is shown, and shown while it is hidden.
            if (inVisibleKeys.size() != 0) {
                parentView.setVisible(!visible, inVisibleKeys.toArray(new String[0]));
            }

            if (visibleKeys.size() != 0) {
                parentView.setVisible(visible, visibleKeys.toArray(new String[0]));
            }

            // The changes were made on the parent view, so its actions must be sent for them to
            // reach the client.
            getView().sendFormAction(parentView);

            // The split panel collapse state follows the same visible flag.
            setCollapsible("splitcontainerap", "splitpanelap", visible);
        }
    }

    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(getView());
    }

    private boolean isFromHasDealPage() {
        return ApproveUtils.getInstance().isFromHasDealPage(getView());
    }

    // 获取选中行的报表过程id
    private List<Long> getSelectedProcessIds() {
        EntryGrid entryGrid = getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        return getSelectedProcessIds(rows, true);
    }

    // 获取指定行的过程id
    private List<Long> getSelectedProcessIds(int[] rows, boolean isReportProcessId) {
        List<Long> processIds = new ArrayList<>(16);
        if (rows.length == 0) {
            return processIds;
        }
        for (int row : rows) {
            String fieldName = "ls_taskprocessid";
            String propertyName = null;
            if (isReportProcessId) {
                fieldName = "reportprocess";
                propertyName = "id";
            }
            Object fieldValue = getModel().getValue(fieldName, row);
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject)fieldValue).getLong(propertyName);
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        }
        return processIds;
    }

    // 获取所有行的过程id
    private List<Long> getAllProcessIds(boolean isReportProcessId) {
        // Builds the row indexes 0..rowCount-1, so every row is read in grid order.
        int rowCount = getModel().getEntryRowCount("entryentity");
        if (rowCount == 0) {
            return new ArrayList<>(16);
        }

        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }

        return getSelectedProcessIds(rows, isReportProcessId);
    }

    /**
     * 执行父窗口命令
     *
     * @param operateKey 操作 key
     */
    private void invokeParentOperation(String operateKey) {
        RptPluginCommonLogic.getInstance(this).invokeParentOperation(operateKey);
    }

    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        // Holds exactly one entry, keyed by the status tab control key.
        Map<String, CustomStatusTabAp> map = new HashMap<>(1);
        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();

        TabManager tabManager = getTaskTabManager();
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        customStatusTabAp.setCustomStatusTabs(customStatusTabs);

        // The focus tab is set only when the tab manager has a selected tab.
        if (tabManager.getSelectedTabInfo() != null) {
            customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
        }
        map.put(getStatusTabControlKey(), customStatusTabAp);
        return map;
    }

    /**
     * 报表页签选中
     *
     * @param cusControlKey 自定义控件key
     * @param statusTabId   状态页签 id
     */
    @Override
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        Tab reportTab = getControl("reporttab");
        if (StringUtils.isNotEmpty(statusTabId) && reportTab != null) {
            reportTab.activeTab(statusTabId);
            updateCurReportReadStatus(cusControlKey, statusTabId);
        }
    }

    private void updateCurReportReadStatus(String cusControlKey, String statusTabId) {
        // 仅审批中的单据需要清除页签上的未读状态
        if (!isOpenStatusTab() || !curCustomInitialized(cusControlKey) || !isInProcessApproveBill()) {
            return;
        }

        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        CustomStatusTab tabItemInfo = customStatusTabInfo.getStatusTabByTabId(statusTabId);
        if (tabItemInfo != null && StringUtils.isNotEmpty(tabItemInfo.getTabName())) {
            // An empty status name removes the unread label from this tab only.
            tabItemInfo.setTabStatusName("");
            updateStatusTabs(cusControlKey, tabItemInfo, tabItemInfo.getTabId());
        }
    }

    /**
     * 报表状态页签关闭
     *
     * @param cusControlKey 自定义控件 key
     * @param tabIds        状态页签 id 集合
     */
    @Override
    public void statusTabCloseClick(String cusControlKey, java.util.Set<String> tabIds) {
        if (CollectionUtils.isEmpty(tabIds)) {
            return;
        }

        // Every tab id is sent with closable true in one closeTabs event. An empty set returns
        // before anything is sent.
        List<Map<String, Object>> closeInfo = new ArrayList<>(tabIds.size());
        for (String tabId : tabIds) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", tabId);
            map.put("closable", true);
            closeInfo.add(map);
        }

        customEvent(new CustomEventArgs(getView().getControl(getStatusTabControlKey()), cusControlKey, "closeTabs",
                SerializationUtils.toJsonString(closeInfo)));
    }

    /**
     * Maps each task process id to its ls_taskstate value. If the same id appears on two rows, the
     * later row wins. Selected rows are boxed into a set for the per-row lookup.
     */
    private Map<Long, String> getTaskProcessStatus(boolean isAll) {
        Map<Long, String> processStatusMap = new HashMap<>(16);
        int rowCount = getModel().getEntryRowCount("entryentity");
        EntryGrid entryGrid = getControl("entryentity");
        Set<Integer> selectRows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toSet());
        for (int i = 0; i < rowCount; i++) {
            if (isAll || selectRows.contains(i)) {
                String fieldName = "ls_taskprocessid";
                String propertyName = null;
                Object fieldValue = getModel().getValue(fieldName, i);
                if (fieldValue instanceof DynamicObject) {
                    fieldValue = ((DynamicObject)fieldValue).getLong(propertyName);
                }
                String processStatus = (String) getModel().getValue("ls_taskstate", i);
                processStatusMap.put(ConvertUtils.toLong(fieldValue), processStatus);
            }
        }
        return processStatusMap;
    }

    /**
     * 重新加载报表状态页签
     */
    public void statusTabReLoad() {
        // Rebuilds the status tabs from the tab manager, then picks the cheapest client update:
        // full reload, in-place update, or a focus change only.
        TabManager tabManager = getTaskTabManager();
        String statusTabControlKey = getStatusTabControlKey();

        if (!isOpenStatusTab() || !curCustomInitialized(statusTabControlKey)) {
            return;
        }

        String sourceFocusTabKey = getCurSelStatusTabId(statusTabControlKey);
        String targetFocusTabKey = (tabManager.getSelectedTabInfo() != null) ? tabManager.getSelectedTabInfo().getTabKey()
                : null;

        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        List<CustomStatusTab> sourceCustomStatusTabs = getCustomStatusTabInfo(statusTabControlKey).getCustomStatusTabs();

        boolean focusChange = !StringUtil.equals(sourceFocusTabKey, targetFocusTabKey);
        // Tab contents are compared through their JSON form rather than by object equality.
        boolean tabInfoChange = !StringUtil.equals(SerializationUtils.toJsonString(sourceCustomStatusTabs)
                , SerializationUtils.toJsonString(customStatusTabs));

        // An empty new tab list never triggers a reload, so the old tabs stay.
        if (tabInfoChange && CollectionUtils.isNotEmpty(customStatusTabs)) {
            // If compareTabIdsChange returns true, the tabs are reloaded; otherwise the existing
            // tabs are updated in place.
            if (compareTabIdsChange(customStatusTabs, sourceCustomStatusTabs)) {
                statusTabReLoad(statusTabControlKey, customStatusTabs, targetFocusTabKey);
            } else {
                updateStatusTabs(statusTabControlKey, new HashSet(customStatusTabs), targetFocusTabKey);
            }
        } else if (!tabInfoChange && focusChange) {
            focusStatusTab(statusTabControlKey, targetFocusTabKey);
        }
    }

    // 根据页签管理器生成状态页签信息
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        // A value of "1" shows the member's simple name when it has one; any other value shows the
        // full name.
        String reportTitleShowType = ParamQueryServiceHelper.getChildString(getModelId(), ParamEnum.BG012, "reporttitle");//当前方案配置的抬头展示方式
        boolean isShowReportStatus = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG013); //是否展示报表状态

        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(Sets.newHashSet(approveBillId), UserUtils.getUserId());//报表已读状态集合
        Map<Long, Boolean> inProcessApproveBill = getRptPluginCommonLogic().isInProcessApproveBills(Sets.newHashSet(approveBillId));//单据是否处于审批流中
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        if (CollectionUtils.isNotEmpty(tabs)) {
            // Tabs opened from the central list get neither a status name nor a status color.
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
            // 批量获取所有报表过程任务id
            List<Long> reportProcessIds = tabs.stream()
                    .map(tab -> IDUtils.toLong(tab.getUserObject("reportProcessId")))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // 批量查询报表状态
            DynamicObjectCollection reports = ExamineCheckDataServiceImpl.getInstance()
                    .getReportStatus(reportProcessIds);

            // 批量查询过程任务状态
            Map<Long, String> reportProcessStatus = getRptPluginCommonLogic()
                    .getReportProcessStatus(Sets.newHashSet(reportProcessIds));

            List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
            String entityName = "";

            for (TabInfo tab : tabs) {
                Long reportProcessId = IDUtils.toLong(tab.getUserObject("reportProcessId"));// 报表过程id
                Member member = modelCacheHelper.getMember("Entity", getCurrentOrgViewId(), (String) tab.getUserObject("orgNumber"));// 报表页签上的实体信息
                if (member != null) {
                    entityName = ("1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName())) ?
                            member.getSimpleName() : member.getName();
                }
                String tabName = entityName + " " + tab.getTabName();

                String statusName;
                String statusColor;

                if(!fromCentralList) {
                    List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBillId, new ArrayList<>(16));
                    Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBillId, false);

                    String statusNumber;
                    // Outside approval the tab shows the report process status. In approval it
                    // shows UNREAD only for tabs that are neither read nor selected, and no status
                    // otherwise.
                    if (!isInProcess) {// 不处于审批中的单据均为单据状态
                        statusNumber = reportProcessStatus.get(reportProcessId);
                    } else {
                        // 处于审批流中的：未读且未选中的页签显示未读
                        statusNumber = (!hasReadProcessIds.contains(reportProcessId) && !tab.isSelected()) ?
                                BgTaskStateEnum.UNREAD.getNumber() : null;
                    }

                    // 从超链接打开的显示为：报表链接只读
                    if (isFromHyperLink(reportProcessId)) {
                        statusNumber = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
                    }

                    // With BG013 off the status name is hidden, but the color is still set from
                    // the status number.
                    statusName = isShowReportStatus ? BgTaskStateEnum.getNameByNumber(statusNumber) : null;
                    statusColor = BgTaskStateEnum.getColorByNumber(statusNumber);
                }else{
                    statusName = null;
                    statusColor = null;
                }

                CustomStatusTab customStatusTab = new CustomStatusTab();
                customStatusTab.setTabId(tab.getTabKey());
                customStatusTab.setTabName(tabName);
                customStatusTab.setTabStatusName(statusName);
                customStatusTab.setTabStatusBackColor(statusColor);
                customStatusTab.setShowClose(true);

                // 按报表状态设置页签图标，依次比较状态 50、45、40
                List<DynamicObject> reportStatus = reports.stream().filter(e -> reportProcessId == e.getLong("reportprocess")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(reportStatus)) {
                    if (reportStatus.stream().anyMatch(e -> 50 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-jinzhi AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#f56c6c");
                    } else if (reportStatus.stream().anyMatch(e -> 45 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-bianji AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#409EFF");
                    } else if (reportStatus.stream().anyMatch(e -> 40 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-Toast-jinggao AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#E6A23C");
                    } else {
                        customStatusTab.setIconClass("kdfont kdfont-danliexuanze AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#5CB87A");
                    }
                }
                customStatusTabs.add(customStatusTab);
            }

            return customStatusTabs;
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * The status tab control is initialised once, only when status tabs are enabled and a model id
     * is set.
     */
    private void initStatusTabs() {
        if (isOpenStatusTab() && IDUtils.isNotEmptyLong(getModelId()) && !curCustomInitialized(getStatusTabControlKey())) {
            initStatusTabAp();
        }
    }
}
