package kd.epm.eb.formplugin.reportscheme;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表准备界面插件
 *
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,
        TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener,
		ClickListener, ItemClickListener,
        TreeNodeClickListener,
        IReportBySchemePlugin, IRptMutexSupport,
        FilterContainerInitListener,
        EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener
{

    protected AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private final List<ReportProcess> reportProcessList = new ArrayList<>(16);

    public List<ReportProcess> getReportProcessList() {
        return reportProcessList;
    }
    private static final int maxIncludeEntityCount = 1000;//启用【显示所有下级】时，是否弹出提示窗口的临界值
    private TemplateEntityPermHelper templateEntityPermHelper = null;
    private ReportPreparationListHelper reportPreparationListHelper = null;
	private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16);
	private Map<String, TreeNode> templateTreeNodesCacheMap = new LinkedHashMap<>(16);
	private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap<>(16);
    private TemplateUserQueryResult userTemplatePermDetails = null;
    private static final String[] BTNKEY_STATUS_NOTREJECT = {"commit", "approved", "cancelcommit", "addrow",
            "drillthrough", "btn_import_data", "btn_export_template", "delattachement"};
    private static final String[] BTNKEY_STATUS_REJECT = {"approved", "examine_check", "currency_convert", "addrow",
            "drillthrough", "btn_import_data", "btn_export_template", "delattachement"};
    private static final String[] CACHE_PROPERTIES = {"schemeassign", "schemecondition", "year", "version", "datatype"};
    private static final Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(new String[]{BgTaskStateEnum.UNPREPARED.getNumber(),
            BgTaskStateEnum.UNSTARTED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber()});

    private TemplateEntityPermHelper getTemplateEntityPermHelper() {
        if (templateEntityPermHelper == null) {
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }

    private ReportPreparationListHelper getReportPreparationListHelper() {
        if (reportPreparationListHelper == null) {
            reportPreparationListHelper = new ReportPreparationListHelper();
            // The list helper reuses this plugin's single TemplateEntityPermHelper instance
            // instead of creating its own.
            reportPreparationListHelper.setTemplateEntityPermHelper(getTemplateEntityPermHelper());
        }
        return reportPreparationListHelper;
    }

	private Map<String, TreeNode> getOrgTreeNodesCacheMap() {
		return orgTreeNodesCacheMap;
	}

	private void setOrgTreeNodesCacheMap(Map<String, TreeNode> params) {
		this.orgTreeNodesCacheMap = params;
	}

	private void setTemplateTreeNodesCacheMap(Map<String, TreeNode> params) {
		this.templateTreeNodesCacheMap = params;
	}

	private Map<String, TreeNode> getTemplateTreeNodesCacheMap() {
		return this.templateTreeNodesCacheMap;
	}

    public Map<String, TreeNode> getTemplateCataLogTreeNodeCacheMap() {
        return templateCataLogTreeNodeCacheMap;
    }

    public void setTemplateCataLogTreeNodeCacheMap(Map<String, TreeNode> templateCataLogTreeNodeCacheMap) {
        this.templateCataLogTreeNodeCacheMap = templateCataLogTreeNodeCacheMap;
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // Restores the checkbox from page cache before binding; with nothing cached it shows
        // false.
        getModel().setValue("orgallchilden", getOrgAllChildChkValue());
    }

    private boolean isNeedPropertyChange = true;


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(!isNeedPropertyChange) {
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object ob = e.getChangeSet()[0].getNewValue();
        if ("orgallchilden".equals(key)) {
            // Unticking never prompts; it always rebuilds the catalog tree and the report list at
            // once.
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Integer totalEntityCount = getCurrentEntityCount();
            if(newVal) {
                // Only a count strictly above 1000 asks for confirmation: 1001 entities prompt,
                // 1000 apply at once. When it prompts, nothing is cached or rebuilt here; that
                // waits for the "showAllReportProcess" callback, so the old flag stays in force if
                // the user cancels.
                if (totalEntityCount > maxIncludeEntityCount) {
                    getView().showConfirm(ResManager.loadKDString("显示所有下级报表需要较长的加载时间，是否确定选择？", "ReportPreparationListPlugin_39", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllReportProcess", this));
                } else {
                    putOrgAllChildChkValue(true);
                    reBuildTemplateCatalogTreeBySelOrg();
                    searchRenderReportList();
                }
            } else {
                putOrgAllChildChkValue(false);
                reBuildTemplateCatalogTreeBySelOrg();
                searchRenderReportList();
            }
        } else if ("model".equals(key)) {
            updateModelLables();
            handleExamineReportMsg();
            // modelId stays 0 when the change set is empty. The new value may be a DynamicObject
            // or a raw id.
            Long modelId = 0L;
            if(e.getChangeSet() != null && e.getChangeSet().length>0 && e.getChangeSet()[0] != null)
            {
                if(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)
                {
                    modelId = ((DynamicObject)e.getChangeSet()[0].getNewValue()).getLong("id");
                }else
                {
                    modelId = IDUtils.toLong(e.getChangeSet()[0].getNewValue());
                }
            }
            IBgTaskExecutePlugin.hideNoBgmdItem(getView(),modelId,getOnlyBgmd());
        } else if (ob instanceof DynamicObject && ((DynamicObject) ob).getString("id") != null
                && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
            getRptPluginCommonLogic().propertyChanged(e);
        } else if ("schemeassign".equals(key)) {
            //修改方案后，需要调整可操作报表状态调整
            handleExamineReportMsg();
        } else if (key.startsWith("filter_")) {
            // Only a reset to null or an empty string triggers this. Unsaved edits to a savable
            // report get a prompt whose callback key is the field key plus "$reset"; otherwise the
            // report refreshes straight away.
            if (ob == null || "".equals(ob)) {
                if (isModified() && canSaveReport()) {
                    showConfirm(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                            "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), key + "$reset");
                } else {
                    RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(key);
                }
            }
        }
        //缓存下所选的头
        Map<String, Long> cacheMap = new HashMap<>(4);
        for (String properties : CACHE_PROPERTIES) {
            Object value = getView().getModel().getValue(properties);
            if (value != null) {
                // Every header property in CACHE_PROPERTIES must hold a DynamicObject; any other
                // non-null value would throw ClassCastException.
                DynamicObject obj = (DynamicObject) value;
                cacheMap.put(properties, IDUtils.toLong(obj.get("id")));
            }
        }
        // With four of the five header values chosen, nothing is saved.
        if (cacheMap.size() == CACHE_PROPERTIES.length) {   //头部分完全选择后，进行用户选择引用存储
            UserSelectUtils.saveWholeUserSelect(getView(), getModelId(), cacheMap);
        }
        // Runs after every handled property change, so the cached "canAddReportProcessMap" is
        // always rebuilt on next use. The early return above skips this, the parent handler and
        // the header caching.
        getPageCache().remove("canAddReportProcessMap");
    }

    private void handleExamineReportMsg() {
        Map<String, Object> showCondition = new HashMap<>(16);
        showCondition.put("period", getPeriodId());
        showCondition.put("version", getVersionId());
        showCondition.put("datatype", getDataTypeId());
        showCondition.put("model", getModelId());
        showCondition.put("bizModelId", getSchemeBizRange());
        CommandParam commandParam = new CommandParam(getView().getEntityId(), "eb_examine_report_list", "refreshPageData", new Object[]{SerializationUtils.serializeToBase64(showCondition)});
        sendMsg(commandParam);
    }

    public void putOrgAllChildChkValue(Boolean value) {
        // A null value is stored as "false".
        getPageCache().put(getOrgAllChildCacheKey(), value == null ? "false" : value.toString());
    }

    public Boolean getOrgAllChildChkValue() {
        String s = getPageCache().get(getOrgAllChildCacheKey());
        Boolean.valueOf(s);
        // A missing or blank cache entry counts as false.
        return StringUtils.isBlank(s) ? false : Boolean.valueOf(s);
    }

    private String getOrgAllChildCacheKey() {
        // The key includes the current user id, so each user keeps their own flag.
        return "orgallchilden:" + RequestContext.get().getCurrUserId();
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            return;
        }
        super.hyperLinkClick(hyperLinkClickEvent);

        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            return;
        }
        Object yearObj = getModel().getValue("year");
        Object versionObj = getModel().getValue("version");
        Object datatypeObj = getModel().getValue("datatype");
        Object schemeObj=getModel().getValue("schemecondition");
        // All four header values must be chosen before any link opens a report.
        if (yearObj == null || versionObj == null || datatypeObj == null||schemeObj==null) {
            getView().showTipNotification(ResManager.loadKDString("请选择条件",
                    "ReportPreparationListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", rowIndex);
        if (StringUtils.equals("reportname", fieldName)) {
            // With a selection cached, clicking one report name opens the whole selection through
            // the batch-open toolbar action.
            String totalSelect = getPageCache().get("totalSelect");
            if (StringUtils.isNotEmpty(totalSelect)) {
                itemClick(new ItemClickEvent(getView().getControl("toolbarap"),
                        "btn_batchopen", null));
            } else {
                //设置状态索引键
                getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
                // Opens only the clicked row's process.
                getRptPluginCommonLogic().batchOpenReports(Collections.singletonList(entryRowEntity.getLong("process.id")), getOrgViewId());
            }
        } else if (StringUtils.equals(fieldName, "splitbills")) {
            getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l",
                    getView().getFormShowParameter().getFormId());
            EntryGrid entryGrid = (EntryGrid) getControl("billlist_entity");
            // The process is read from the grid's focused row, not from the clicked row index.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            Object processObj = this.getModel().getValue("process", focusRow);

            // processId stays 0 when the row has no process object. A null or 0 bill id for it
            // means nothing is opened.
            long processId = 0;
            if(processObj instanceof DynamicObject) {
                processId = ((DynamicObject) processObj).getLong("id");
            }
            Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
            if (null == billId || 0L == billId) {
                return;
            }
            Map<Long, Long> approveMap = new HashMap<>(16);
            approveMap.put(processId, billId);
            CentralOptimization.getInstance().openCentralApproveList(this.getView(), getModelId(), approveMap, getPluginName(), true);
        }
    }

    /**
     * 按钮显示隐藏
     */
    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    /**
     * 自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            //删除选中
            getRptPluginCommonLogic().closeTab(key);
            getRptPluginCommonLogic().clearSelect(key);
			// 释放互斥锁
			if (isNeedMutexLock()) {
                // The lock key comes from page cache entry "eb_rpt_mutexkey".
                getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
			}
            clearAjdustCache();
        } else if ("closeTabs".equals(name)) {
            //删除选中
            Set<String> keys = new HashSet<>(16);
            // The argument is expected as a JSON array of objects carrying "id". Anything else, or
            // items without "id", is ignored; with no ids left, only the adjust cache is cleared.
            Object keys_obj = JSONUtils.parse(key, Object.class);
            if (keys_obj instanceof List) {
                List key_list = (List) keys_obj;
                for (Object item : key_list) {
                    Object id_obj;
                    if (item instanceof Map && (id_obj = ((Map) item).get("id")) != null) {
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            if (keys.size() > 0) {
                clearAjdustCache();
                getRptPluginCommonLogic().closeTabs(keys);
                getRptPluginCommonLogic().clearSelects(keys);
			    // 释放互斥锁
			    if (isNeedMutexLock()) {
                    getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
			    }
            }
            clearAjdustCache();
        } else if (name.startsWith("statusTab")) {
            //点击报表、页签关闭按钮进行判断
            if("statusTabCloseClick".equals(name)) {
                // Runs before the save prompt, so the dimension detail view closes even if the
                // user then cancels the tab close.
                closeDimDetailChildView();
            }
            if("statusTabCloseClick".equals(name) && canSaveReport() && isModified()) {
                Map<String, String> map = new HashMap<>(3);
                map.put("key", e.getKey());
                map.put("eventName", e.getEventName());
                map.put("eventArgs", e.getEventArgs());
                // The original tab event is kept so the "tabclose" confirm callback can replay it
                // after the save decision.
                getPageCache().put("eventMap", ObjectSerialUtil.toByteSerialized(map));
                showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化," +
                        "确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabclose");
            } else {
                getRptPluginCommonLogic().tabCustomEvent(e);
            }
        }
    }

    private boolean isApproveBill() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only "1" or "2" count as an approve bill; any other value, or none, gives false.
        if (customParams.get("approveBill") != null
                && ("1".equals(customParams.get("approveBill"))
                || "2".equals(customParams.get("approveBill")))) {
            return true;
        }
        return false;
    }
    private boolean isFromRelationGraph() {
        String idstr = (String)getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }
    private boolean isFromHyperLink(Long processId) {
        String s = getPageCache().get("openByHyperLink_" + processId);
        return StringUtils.isNotEmpty(s);
    }
    private boolean isFromExamineCheckReport() {
        String sign = (String)getView().getFormShowParameter().getCustomParam("examineExamineReport");
        return StringUtils.isNotEmpty(sign);
    }

    private String getApproveBill() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null) {
            return String.valueOf(customParams.get("approveBill"));
        }
        // Falls back to "2" when the parameter is absent, even though isApproveBill then returns
        // false.
        return "2";
    }

    /**
     * F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getProperty().getName().startsWith("ebf7_")) {
            // Keys prefixed "ebf7_" go to the shared report logic; of the rest, only
            // "schemeassign" is handled here.
            getRptPluginCommonLogic().beforeF7Select(e);
        } else {
            String name = e.getProperty().getName();
            if ("schemeassign".equals(name)) {
                openSchemeAssignPage(e);
            }
        }
    }

    private void openSchemeAssignPage(BeforeF7SelectEvent e) {
        String sourceMethod = e.getSourceMethod();
        // Opens only on a direct click; every other source is cancelled, so the field cannot be
        // filled by typing or lookup.
        if (!"click".equals(sourceMethod)) {
            e.setCancel(true);
            return;
        }
        Long modelId = getModelId();
        // Lists assignments of the current model whose scheme is not disabled and whose applyscope
        // is not "2".
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bgm_rpt_assignscheme");
        showParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        showParameter.setCustomParam("qfilter", SerializationUtils.serializeToBase64(qFilter));
        showParameter.setCustomParam("model", modelId);
        Object value = getModel().getValue("schemeassign");
        // Preselects the current assignment whether the field holds a DynamicObject or a raw Long
        // id.
        if (value instanceof DynamicObject) {
            showParameter.setSelectedRow(((DynamicObject) value).getLong("id"));
        } else if (value instanceof Long) {
            showParameter.setSelectedRow(value);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "schemeassign"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);

        // Always cancelled, so only the modal above opens and the value comes back through the
        // "schemeassign" close callback.
        e.setCancel(true);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // For "spreadf7" the dimension number comes from page cache entry "spreadf7_dimNumber";
        // every other key is resolved from the F7 key itself.
        if (controlKey.equals("spreadf7")) {
            return getPageCache().get("spreadf7_dimNumber");
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(getView(), controlKey);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
        if (f7Keys.contains(name)) {
            // The attachment button is enabled when the report status check passes or when a
            // template attachment exists for the current page members.
            getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(getModelId(), getCurrentReportProcessId(),
                    getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null, "btn_attachement");
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt)
    {
        Object nodeId = evt.getNodeId();
        TreeView source = (TreeView) evt.getSource();
        // The pre-click check gets the node id as a string; a true result cancels the click.
        if (beforeTreeNodeClickCheck(source, nodeId + ""))
        {
            evt.setCancel(true);
            return;
        }
        String key = source.getKey();
        // Only String node ids go on to the admin-mode check and the node handling.
        if (nodeId instanceof String)
        {
            if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView()))
            {
                evt.setCancel(true);
                return;
            }
            treeNodeClick(String.valueOf(nodeId), key, false);
        }
    }

}
