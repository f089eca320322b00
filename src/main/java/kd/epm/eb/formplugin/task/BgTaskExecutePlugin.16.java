package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {
    protected AbstractReportPlugin abstractReportPlugin = null;

    private static final String[] BTNKEY_STATUS_REJECT = new String[]{
            "commit",
            "flexpanelap5",
            "batch_commit",
            "submits1",
            "addrow",
            "drillthrough",
            "btn_import_data",
            "btn_export_template"
    };

    private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{
            "flexpanelap5",
            "batch_commit",
            "submits1",
            "addrow",
            "drillthrough",
            "btn_import_data",
            "btn_export_template",
            "examine_check",
            "commit",
            "approved",
            "cancelcommit",
            "delattachement",
            "submits",
            "currency_convert"
    };

    /**
     * 互斥占用的流程状态,只有此状态下才打开锁
     */
    private static final Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(
            BgTaskStateEnum.UNPREPARED.getNumber(),
            BgTaskStateEnum.UNSTARTED.getNumber(),
            BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber()
    );

    private Long modelId = 0l;

    private void setVisibleAndEnable() {


        String billStatus = getBillStatus();
        if (isApproveBill()) {
            if (StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber()) ||
                    StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {
                // The reject set is hidden first so that commit can be shown again below;
                // reversing the order would hide it again.
                getView().setVisible(Boolean.FALSE,
                        BTNKEY_STATUS_REJECT);
                ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), getApproveBillInfo());
                if (ApproveBillExistInfo.EMPTY == existApproveBill || ApproveBillExistInfo.REJECT == existApproveBill) {
                    getView().setVisible(true, "commit");
                }
            } else {
                // cancelcommit is in this set and is shown again on the next line, so that line
                // must come after this one.
                getView().setVisible(Boolean.FALSE,
                        BTNKEY_STATUS_NOTREJECT);
                // 从审批流应用打开时不显示取消提交按钮
                getView().setVisible(!ApproveUtils.getInstance().isFromWfApp(getView()), "cancelcommit");
            }
            getView().setVisible(Boolean.FALSE, "modelswitch");
            getView().setVisible(Boolean.FALSE, "orgcommit", "orgbatchcommit");
            getView().setVisible(false, "lab_tasktransfer");
        }

        // The status comparison ignores case; in submit or audit status import is disabled and
        // export stays enabled.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billStatus) &&
                (ApproveBillStatus.SUBMIT.getNumber().equalsIgnoreCase(billStatus) || ApproveBillStatus.AUDIT.getNumber().equalsIgnoreCase(billStatus))) {
            if (!isApproveBill()) {
                // Only non-approval-bill pages make the buttons visible again; approval bills keep
                // whatever the block above set.
                getView().setVisible(Boolean.TRUE, "btn_import_data", "btn_export_template");
            }
            getView().setEnable(Boolean.FALSE, "btn_import_data");
            getView().setEnable(Boolean.TRUE, "btn_export_template");
        }

        //集中表单打开时不允许导入导出
        if (isCentralBill()) {
            //集中表单明细打开时需要显示上一页按钮
            getView().setVisible(CentralOptimization.getInstance().isFromCentralList(getView()) && !CentralOptimization.getInstance().isCentralOpenAll(getView()),  "btn_tolist");
            // This runs last so that central bills hide import and export whatever the earlier
            // steps set.
            getView().setVisible(false, "btn_import_data", "btn_export_template");
        }
    }

    /**
     * 如果是从报表关系链过来的，则不允许编辑
     */
    private void setVisibleAndEnableByRelationGraph() {
        if (isFromRelationGraph()) {
            getView().setVisible(Boolean.FALSE, "flexpanelap5", "batch_commit", "submits1",
                    "commit", "cancelcommit", "approved", "submits", "examine_check",
                    "currency_convert", "addrow","drillthrough", "btn_import_data", "btn_export_template");
            getView().setVisible(Boolean.FALSE, "modelswitch");
        }
    }

    /**
     * 审批流页面：去除流程赋码按钮
     */
    private void setVisibleAndEnableByMag() {
        String approveBill = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        // Only the value "2" hides the flow coding tools; any other value leaves them as they are.
        if (!StringUtil.isEmptyString(approveBill) && ("2").equals(approveBill)) {
            getView().setVisible(Boolean.FALSE, "tasktool1");
            getView().setVisible(Boolean.FALSE, "orgcommit", "orgbatchcommit");
            getView().setVisible(Boolean.FALSE, "modelswitch");
        }
    }

    /**
     * 当前报表是否允许保存
     */
    private boolean canSaveReport() {
        // Any one of these conditions blocks saving before approval rules are looked at.
        if (isSupervisorView() ||
                "true".equals(getPageCache().get("lockedbymutex")) ||
                BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task"))) ||
                isFromRelationGraph() ||
                this.isReadonly() ||
                this.isRptReadonly())
            return false;

        if (isApproveBill()) {
            // 当前批次审批单
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            //打回状态
            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getReportProcessId(), approveBillInfo);
            // Without a reject status for this process, only the current auditor may save.
            if (processRejectStatus == null) {
                return this.currentUserIsAuditor();
            }
            boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(modelId);
            // 当前流程可编辑|非叶子单元格可编辑|批次为暂存状态
            return processRejectStatus.getCanEdit() || approveEditNoLeaf || (approveBillInfo != null && ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()));
        } else {
            // 审批中不允许编辑 打回除外
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), getApproveBillInfo());
            // Only an existence value of 0 permits saving; every other value blocks it.
            return existApproveBill.getValue() == 0;
        }
    }

    /**
     * 当前审批节点名称
     */
    private String getCurAuditNodeName() {
        String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        // An empty node name is returned as null, not as an empty string.
        if (StringUtils.isNotEmpty(nodeName)) return nodeName;
        return null;
    }

    /**
     * 当前人是否有审核权限
     *
     * @return 是否有
     */
    private boolean currentUserIsAuditor() {
        return RptPluginCommonLogic.getInstance(this).currentUserIsAuditor();
    }

    /**
     * 移除待审核列表
     */
    private void removeAuditId(String taskProId) {
        if (StringUtils.isEmpty(taskProId))
            return;
        // The list is kept in the page cache as JSON and written back only when an id was actually
        // removed.
        if (getPageCache().get("clickAuditIds") != null) {
            List<String> clickAuditIds = getCacheAuditList();
            if (clickAuditIds == null)
                return;
            if (clickAuditIds.contains(taskProId)) {
                clickAuditIds.remove(taskProId);
                getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    private List<String> getCacheAuditList() {
        // Returns null, not an empty list, when nothing has been cached yet.
        if (getPageCache().get("clickAuditIds") == null)
            return null;
        List<String> clickAuditIds = SerializationUtils.fromJsonString(getPageCache().get("clickAuditIds"), List.class);
        return clickAuditIds;
    }

    private void cacheAuditList(String taskProId) {
        if (StringUtils.isEmpty(taskProId))
            return;
        List<String> clickAuditIds = null;
        if (getPageCache().get("clickAuditIds") != null) {
            clickAuditIds = getCacheAuditList();
            // Ids stay unique; an id already in the list does not change its order.
            if (clickAuditIds != null && !clickAuditIds.contains(taskProId)) {
                clickAuditIds.add(taskProId);
            }
        } else {
            clickAuditIds = new ArrayList<>(16);
            clickAuditIds.add(taskProId);
        }
        getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
    }

    public void auditRefresh(boolean isAudit) {
        // Auditing with unsaved changes stops here with a tip and does not refresh; every other
        // case re-fires the current tree node click.
        if (isAudit && this.isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
        } else {
            this.fireCurrTreeNodeClick();
        }
    }

    /**
     * 修复状态
     */
    private void updateProcessStatus() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Map<String, String> map = new HashMap<>();
        // Rows missing a process or template id are skipped; rows sharing a process id keep the
        // state from the last selected row.
        for (int row : rows) {
            Long taskProcessid = (Long) getModel().getValue("ls_taskprocessid", row);
            Long templateId = (Long) getModel().getValue("ls_reportid", row);
            if (taskProcessid == null || templateId == null)
                continue;
            // 1 maps to UNDERWAY, 2 to COMPLETED and every other value to UNSTARTED.
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill((Long) getModel().getValue("reportprocess", row));
            if (existApproveBill == 1)
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.UNDERWAY.getNumber());
            else if (existApproveBill == 2)
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.COMPLETED.getNumber());
            else
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.UNSTARTED.getNumber());
        }

        Set<String> taskProcessIdSet = map.keySet();
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("eb_taskprocess").getDynamicObjectType();
        // Keys are id strings, and the match below compares them with each loaded record's id read
        // as a string.
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load(taskProcessIdSet.toArray(new Object[taskProcessIdSet.size()]), dynamicObjectType);
        List<DynamicObject> taskProcessSave = new ArrayList<>(16);
        for (DynamicObject process : taskProcess) {
            String id = process.getString("id");
            // Only records whose state actually changes are saved, so an unchanged selection
            // writes nothing.
            if (StringUtils.isNotEmpty(map.get(id)) && !map.get(id).equals(process.getString("state"))) {
                process.set("state", map.get(id));
                taskProcessSave.add(process);
            }
        }

        if (taskProcessSave.size() > 0) {
            SaveServiceHelper.save(taskProcessSave.toArray(new DynamicObject[taskProcessSave.size()]));
        }

        // The success tip is shown even when no record needed saving.
        this.getView().showSuccessNotification(ResManager.loadKDString("状态修复成功", "BgTaskExecutePlugin_77", "epm-eb-formplugin", new Object[0]));
    }

    private void clickStatusAll() {
        String isBatchCommit = getPageCache().get("isBatchCommit");
        // The all-count tab is clicked only in batch commit mode; a missing cache value parses as
        // false.
        if (Boolean.parseBoolean(isBatchCommit)) {
            this.statusNumberClick("allnum");
        }
    }

    private void setWeaveVisible(TreeNode node) {
        Map<String, Object> data = (Map<String, Object>) node.getData();
        // Nodes without data hide the weave description button instead of querying with a null
        // template.
        if (data == null || data.size() == 0) {
            this.setItemvisible(false, "btn_weavedesc");
            return;
        }
        Long templateId = IDUtils.toLong(data.get("ti"));
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", templateId)});
        this.setItemvisible(exist, "btn_weavedesc");
    }

    @Override
    public boolean isNeedMutexLock() {
        // The model-level switch is checked first, so a model that disables locking never reaches
        // the page cache or show-parameter checks.
        if (!needMutexLockFromConfig(getModelId()))
            return false;
        // A show parameter of "false" (any case) or a supervisor view turns locking off even when
        // the model enables it.
        if ("false".equalsIgnoreCase((String) getView().getFormShowParameter().getCustomParam("isNeedMutexLock")) || isSupervisorView()) {
            return false;
        }
        // The lock is taken only while the report is in one of the editable flow states in
        // MUTEX_REPORT_STATUS; submitted or finished reports are opened without a lock.
        if (MUTEX_REPORT_STATUS.contains(getPageCache().get("current_report_status")))
            return true;
        return false;
    }

    @Override
    public String getMutexKey() {
        // 被占用的前端标识(组织id,报表模板id,版本id,数据类型id,年[,互斥维度,维度成员])
        String orgId = getPageCache().get("current_org");
        String templateId = getPageCache().get("current_rpt");
        String versionId = null;
        String dataTypeId = null;
        String periodId = null;
        getPageCache().get("current_taskp");
        DynamicObject taskP = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(getPageCache().get("current_taskp")), "eb_tasklist");
        if (taskP != null) {
            versionId = taskP.getString("version.id");
            dataTypeId = taskP.getString("datatype.id");
            periodId = taskP.getString("year.id");
        }
        // current_rpt must already hold a numeric template id in the page cache, or parseLong
        // throws here.
        String exclusiveDim = TemplateUtils.queryExclusiveDim(this.getModelId(), Long.parseLong(templateId));

        // If an exclusive dimension exists but no report plugin or spread manager is available,
        // the key stays an empty string before the central bill info is added.
        String mutexKey = "";
        if (org.apache.commons.lang3.StringUtils.isEmpty(exclusiveDim)) {
            // With no exclusive dimension the key has five parts, e.g. org 1, template 2, version
            // 3, data type 4, year 5 give "1,2,3,4,5"; any missing task value appears as "null".
            mutexKey = String.format("%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId);
        } else if (getReportProcessPlugin() != null && getReportProcessPlugin().getSpreadManager() != null) {
            Map<String, PageViewDimMember> pageViewDims = getReportProcessPlugin().getSpreadManager().getPageViewDims();
            // The exclusive dimension must be one of the current page view dimensions, because its
            // member number is read without a check.
            PageViewDimMember pageViewDimMember = pageViewDims.get(exclusiveDim);
            mutexKey = String.format("%s,%s,%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId, exclusiveDim, pageViewDimMember.getNumber());
        }
        String key = addCentralBillInfo(mutexKey);
        return key;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Release uses the key stored in eb_rpt_mutexkey and is attempted only when
        // isNeedMutexLock still returns true at release time.
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void destory() {
        if (abstractReportPlugin != null) {
            abstractReportPlugin.destory();
        }
    }

    /**
     * 从自定义参数获取默认维度值
     *
     * @return 默认维度值
     */
    private Map<String, Long> getDefaultFromCustomParam() {
        String defDimMemberStr = (String) getView().getFormShowParameter().getCustomParam("defalutValue");
        if (defDimMemberStr != null && !StringUtils.isEmpty(defDimMemberStr)) {
            Map defvalueMap = SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
            return defvalueMap;
        }
        return null;
    }

    /**
     * 暂存当前报表实例ID, 当前的orgId
     *
     * @param rowIndex 选中的行
     */
    private void cacheSubmitInfo(int rowIndex) {
        // curOrgId is cached before the report process check, so it is already written when the
        // exception below is thrown.
        getPageCache().put("curOrgId", getModel().getValue("ls_orgid", rowIndex).toString());
        Object reportprocess = getModel().getValue("reportprocess", rowIndex);
        if (reportprocess == null)
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。", "BgTaskExecutePlugin_105", "epm-eb-formplugin", new Object[0]));
        DynamicObject reportProcessObj = (DynamicObject) reportprocess;
        getPageCache().put("current_report_id", reportProcessObj.getLong("id") + "");
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows == null || rows.isEmpty())
            return;

        List<CellStyle> styleList = new ArrayList<>(16);
        // Style rows start at the event's start index so that styles match the rows of the current
        // page, not row 0.
        int i = e.getStartIndex();
        Set<Long> queryids = new HashSet<>(rows.size());
        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long processId = dataEntity.getLong("reportprocess.id");
            if (IDUtils.isNotNull(processId)) {
                queryids.add(processId);
            }
        }

        // The set is narrowed to the processes that have a version comparison; any such row makes
        // the grid reload its rows.
        queryids = new VersionConstrastHelper().queryHasVersionConstrast(queryids);
        boolean isReload = false;
        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long processId = dataEntity.getLong("reportprocess.id");
            if (queryids.contains(processId)) {
                isReload = true;
                dataEntity.set("versionconstrast", true);
            }


            String status = dataEntity.getString("ls_taskstate");
            String color;
            // COLOR[0] marks unprepared and incomplete tasks, COLOR[1] completed ones and COLOR[2]
            // every other state.
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                color = BgConstant.COLOR[0];
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                color = BgConstant.COLOR[1];
            } else {
                color = BgConstant.COLOR[2];
            }

            CellStyle style = new CellStyle();
            style.setFieldKey("ls_taskstate");
            style.setRow(i);
            style.setForeColor(color);
            styleList.add(style);
            i++;

        }

        if (isReload) {
            e.setReloadRows(true);
        }
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        CommonFilterColumn taskState = new CommonFilterColumn("state");
        //过滤方案
        SchemeFilterColumn schemeState = new SchemeFilterColumn("state");
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();

        schemeState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin", new Object[0])));


        // The cached state is a comma-separated list of state numbers; two numbers joined by a
        // comma become two default values.
        String state = getPageCache().get("state");
        //公共过滤器赋值
        taskState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin", new Object[0])));
        taskState.setMulti(true);
        //获取公共状态下拉列表
        List<ComboItem> combos = new ArrayList<>(10);
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if (value.isShow()) {
                ComboItem item = new ComboItem();
                // INCOMPLETE is shown with the caption "审核未通过" instead of its enum name, and the
                // same item list feeds both the scheme and the common filter.
                if (value == BgTaskStateEnum.INCOMPLETE) {
                    item.setCaption(new LocaleString(ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin", new Object[0])));
                } else {
                    item.setCaption(new LocaleString(value.getName()));
                }
                item.setValue(value.getNumber());
                combos.add(item);
            }
        }
        //过滤方案下拉列表
        schemeState.setComboItems(combos);
        //公共下拉列表
        taskState.setComboItems(combos);
        if (StringUtils.isNotEmpty(state)) {
            String[] split = state.split(",");
            taskState.setDefaultValues(Arrays.asList(split));
            //过滤页签
            this.handleStatusLabVisible(Arrays.asList(split));
            // The cached state is used once: it is cleared and the default query is turned off so
            // that later filter inits do not apply it again.
            getPageCache().put("state", "");
            getPageCache().put("needDefaultQuery", "false");
        }
        schemeFilterColumns.add(schemeState);
        commonFilterColumns.add(taskState);
    }

}
