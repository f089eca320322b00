package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for executing budget tasks. The methods shown open export, rule-execution and
 * submit-detail pages, passing the current model, task pack and selected rows as custom
 * parameters.
 */
@SuppressWarnings("unchecked")
public class BgTaskExecutePlugin
        extends AbstractListPlugin
        implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
                HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
                EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport,
                IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {

    /**
     * 将报表导出为excel
     *
     * @param exportTypeEnum 导出类型
     * @param isNotFromApprovePage 非审批页面
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage) {
        //审批单模式
        boolean isApproveBill = isApproveBill();
        //非审批单时
        if (!checkCurrentLeftNodeIsOrg() && !isApproveBill) {
            // Outside approval-bill mode, exporting needs an organization node selected in the
            // left tree. In approval-bill mode this check is skipped.
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7ec4\u7ec7\u3002", "BgTaskExecutePlugin_excel_06", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The selection call below fills this map as an output parameter, keyed by report process
        // id. In approval-bill mode it is replaced by the map built from every row.
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSet(taskProcessIdMap);

        // An empty selection is accepted in approval-bill mode, because that page is given all
        // task processes instead.
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet) && !isApproveBill) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5bfc\u51fa\u6570\u636e\u7684\u62a5\u8868\u3002", "BgTaskExecutePlugin_excel_07", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        if (isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("\u5bfc\u51fa\u62a5\u8868\u9009\u62e9", "ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[0]));
            //单据模式
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 0L means there is no current report process. Only callers outside the approval page
            // supply a real one.
            Long currentReportProcessId = 0L;
            if (isNotFromApprovePage) {
                currentReportProcessId = getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
            // The variable-substitution map is sent only when a current report process exists.
            if (IDUtils.isNotEmptyLong(currentReportProcessId)) {
                //变量替换的关系
                formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
            }
            //任务单的所有进程
            taskProcessIdMap = getAllTaskProcessIds();
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        // All process ids go as JSON, while the task-process map below goes as Base64
        // serialization. The target page must decode each in the matching way.
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(getAllProcessIds(true)));
        formShowParameter.setCustomParam("schemeId", IDUtils.toLong(getPageCache().get("current_taskp")));
        formShowParameter.setCustomParam("sourceType", "eb_tasklist");
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", getPeriodId());
        formShowParameter.setCustomParam("dataType", getDataTypeId());
        formShowParameter.setCustomParam("version", getVersionId());
        formShowParameter.setCustomParam("orgViewId", getCurrentOrgViewId());
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));

        // HashMap iteration order is unspecified. With several entries, any one of their task
        // process ids may be passed as processId.
        if (taskProcessIdMap.size() != 0) {
            formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
        }
        formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        // The enum itself is passed, not its name or number.
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("\u6a21\u677f\u5bfc\u51fa", "BgTaskExecutePlugin_excel_08", "epm-eb-formplugin", new Object[0]));
        }
        //设置过滤条件
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA
                        && getReportProcessPlugin() != null
                        && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }

        // The page's result comes back through the close callback with this action id.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportExportAddActionId"));
        getView().showForm(formShowParameter);
    }

    /**
     * The cache key includes the current report process id, so each report keeps its own display
     * type. If the value is missing or matches no enum index, NAME is used. A non-numeric value
     * makes parseInt throw.
     */
    private MemberDisplayTypeEnum getShowDimType() {
        String str = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            int i = Integer.parseInt(str);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == i) {
                    return value;
                }
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * A missing or empty flag means rows are shown. Any other value than exactly "true"
     * (case-sensitive) means they are hidden.
     */
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * Same rule as the row flag, applied to columns.
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * 打开导出页面
     *
     * @param exportTypeEnum 导出类型
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        // These parameters are set before the template check. If there is no template model, the
        // method returns without opening anything and without a message.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", getCurrentOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("\u5bfc\u51fa\u6570\u636e", "BgTaskExecutePlugin_excel_09", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("\u5bfc\u51fa\u6a21\u677f", "BgTaskExecutePlugin_excel_10", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());
        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        // A selected data-unit node takes precedence over the template's default data unit.
        String currentDataUnitKey = getCurrentDataUnitKey();
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            String changeunit = getNodeType(currentDataUnitKey);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        } else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.TASK.getNumber());
        Map<String, String> defaultDimMemberMap = null;
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel);

        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        //变量替换的关系
        formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        formShowParameter.setFormId("bgm_exportreportlist");

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //任务单的状态
        formShowParameter.setCustomParam("billstatus", getBillStatus());
        //设置过滤条件
        if (getReportProcessPlugin() != null
                && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            // Unlike the task export page, filter info here is attached for both export types.
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        // For template export this replaces the caption set above.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("\u6a21\u677f\u5bfc\u51fa", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin", new Object[0]));
        }
        // The page title is shown here, unlike the other pages opened in this class.
        formShowParameter.setShowTitle(true);
        getView().showForm(formShowParameter);
    }

    public void openReportRuleExecList() {
        // Expects the report plugin and its template model to be present. Nothing here checks them
        // for null.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        // The template is passed as "number-name", for example "T01-Budget".
        formShowParameter.setCustomParam("template", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        Map<String, Set<String>> allMembers = getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers();
        formShowParameter.setCustomParam("allMembers", JsonUtils.getJsonString(allMembers));
        Map<String,Long> viewMap = getReportProcessPlugin().getTemplateModel().getDimemsionViews();
        formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));
        formShowParameter.setCustomParam("bizModelId", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("\u89c4\u5219\u6267\u884c\u8bb0\u5f55\u5217\u8868", "BgTaskExecutePlugin_excel_13", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * 获取当前任务包的默认组织视图id
     */
    private Long getCurrentOrgViewId() {
        // The task pack id comes from the page cache. Its business model is looked up first,
        // because the default org view depends on the model, the business model and the task pack.
        Long taskListId = IDUtils.toLong(getPageCache().get("current_taskp"));
        Long bizModeId = getBizModelByTaskPack(taskListId);
        return BgTaskDeployListService.getInstance().getDefaultViewId(getModelId(),
                bizModeId, taskListId);

    }

    /**
     * 通过当前选中任务包获取数据类型/版本/期间
     */
    private Map<String, Long> getDVBByCurrentTaskp() {
        // Keys are dimension numbers. If the task pack cannot be loaded, the map is returned
        // empty.
        Map<String, Long> map = new HashMap<>(3);
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(getPageCache().get("current_taskp")), "eb_tasklist", "datatype.id,version.id,year.id");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
        }
        return map;
    }

    /**
     * 通过当前选中任务包获取数据类型/版本/期间的名称
     */
    protected Map<String, String> getDVBNameByCurrentTaskp() {
        Map<String, String> map = new HashMap<>(3);
        // Same lookup as above, but it returns names instead of ids.
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(getPageCache().get("current_taskp")), "eb_tasklist", "datatype.name,version.name,year.name");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getString("datatype.name"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getString("version.name"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getString("year.name"));
        }
        return map;
    }

    /**
     * 获得选中的行的报表进程ID
     */
    private List<Long> getSelectedReportProcessIdSet(Map<Long, Long> taskProcessIdMap) {
        // Despite the name this returns a List. A report process on two selected rows is added
        // twice, and the map keeps the task process id of the later row.
        List<Long> result = new ArrayList<>(16);
        //表体的控件
        EntryGrid control = this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }
        //明细进程ID
        List<Long> processIds = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRow);
            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            // Rows lacking either a task process id or a report process id are skipped entirely,
            // both from the list and from the map.
            if (!IDUtils.isEmptyLong(taskProcessId)) {
                long reportProcessId = entryRowEntity.getLong("reportprocess.id");
                if (!IDUtils.isEmptyLong(reportProcessId)) {
                    processIds.add(reportProcessId);
                    taskProcessIdMap.put(reportProcessId, taskProcessId);
                }
            }
        }
        return processIds;
    }

    /**
     * 获得所有的报表进程ID
     */
    private Map<Long, Long> getAllTaskProcessIds() {
        // Same skip rules as the selection version, but applied to every row of the entry,
        // selected or not.
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);

        //将明细进程关联的表体获取出来
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        if (entity.size() == 0) {
            return taskProcessIdMap;
        }
        for (DynamicObject entryRowEntity : entity) {
            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            if (IDUtils.isEmptyLong(taskProcessId)) {
                continue;
            }
            long reportProcessId = entryRowEntity.getLong("reportprocess.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                continue;
            }
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }
        return taskProcessIdMap;
    }

    /**
     * 判断左侧树当前选中的节点是否为组织节点
     */
    private boolean checkCurrentLeftNodeIsOrg() {

        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.size() == 0) {
            return false;
        }
        // Tree node ids have three "_"-separated parts, and a third part of "2" marks an
        // organization node. For example, "x_1001_2" is an org node and "x_1001_5" is not.
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if (s.length != 3) {
            return false;
        }
        if (!"2".equals(s[2])) {
            return false;
        }


        return true;
    }


    /**
     * 获取左侧树形界面当前所选的预算组织的id
     */
    private long getLeftCurrentEntityId() {
        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.size() == 0) {
            return 0;
        }
        String nodeId = focusNode.get("id").toString();
        // Uses the same id format as the org check. The middle part is the entity id, so
        // "x_1001_2" gives 1001. Anything else gives 0.
        String[] s = nodeId.split("_");
        if (s.length != 3) {
            return 0;
        }
        if (!"2".equals(s[2])) {
            return 0;
        }


        return IDUtils.toLong(s[1]);
    }

    /**
     * 整理页面维当前默认选择的值
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel) {
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();

            Object value = null;
            // The cache maps F7 field key to dimension number. It is read and deserialized again
            // for each page dimension.
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String value1 = entry.getValue();
                    String key = entry.getKey();
                    // The first field mapped to this dimension wins. Its value is expected to be a
                    // base-data object, and its number is stored. For example, a mapping
                    // {"f7a":"DimA"} with a value numbered "M01" gives {"DimA":"M01"}.
                    if (StringUtils.equals(value1, number)) {
                        value = getModel().getValue(key);
                        break;
                    }
                }
            }

            // Dimensions with no mapped field, or no chosen value, are left out of the result.
            if (value == null) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
        }
        return result;
    }


    /**
     * 获取当前模型编号
     */
    public String getMoreModelNumber() {

        QFBuilder qfBuilder = new QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", getModelId()));
        // Assumes the model exists. queryOne gives null when no row matches, and that would fail
        // on the next line.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
        return dynamicObject.getString("number");
    }


    /**
     * 提交明细查询
     */
    private void submitsDetailClick() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();

        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", "BgTaskExecutePlugin_69", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Set<Long> processids = new HashSet<>(16);
        Set<Long> templateids = new HashSet<>(16);
        Set<Long> tasks = new HashSet<>(16);
        Set<Long> orgs = new HashSet<>(16);//包含预算组织
        for (int row : rows) {

            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
            // A 0 task process id is not collected. Task and template ids, however, are collected
            // from every selected row.
            if (dynamicObject.getLong("ls_taskprocessid") != 0) {
                processids.add(dynamicObject.getLong("ls_taskprocessid"));
            }
            tasks.add((Long)dynamicObject.get("ls_taskid"));
            templateids.add((Long)dynamicObject.get("ls_reportid"));
            // ls_orgid is compared as a Long with 0L. Rows without an organization do not narrow
            // the filter.
            if(!Objects.equals(dynamicObject.get("ls_orgid"), 0L)) {
                orgs.add((Long)dynamicObject.get("ls_orgid"));
            }
        }
        List<QFilter> qFilters = new ArrayList<>(16);
        // Supervisor view restricts to the current user as supervisor within the current task
        // pack. Each id set is applied only when it is non-empty.
        if (isSupervisorView()) {
            //督导视图,过滤器
            qFilters.add(new QFilter("entryentity.supervisor", "=", getUserId()));
            qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(getPageCache().get("current_taskp"))));
            if (!tasks.isEmpty()) {
                qFilters.add(new QFilter("task", "in", tasks));
            }
            if (!templateids.isEmpty()) {
                qFilters.add(new QFilter("template.id", "in", templateids));
            }
            if (!orgs.isEmpty()) {
                //如果不存在，那么就不加org条件
                qFilters.add(new QFilter("org", "in", orgs));
            }
        } else {
            //进程视图,过滤器
            qFilters.add(new QFilter("id", "in", processids));
            // Process view restricts to the collected process ids where the current user is an
            // executor.
            qFilters.add(new QFilter("executors.fbasedataid_id", "=", getUserId()));
        }

        this.openSubmitDetailPage(qFilters);
    }

}
