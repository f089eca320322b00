/*
 * Builds the approval-opinion tree list for one report process and lets the user drill into it.
 * The local opinions, the workflow approval records and a second set of local opinions are merged,
 * stripped of entries without a record time, sorted by time and written one per row into a tree
 * entry grid. Each row keeps its whole ApproveOpinion as JSON in "detailinfo". Expanding a
 * central-node or huiqian row rebuilds that opinion and inserts child rows beneath it. A hyperlink
 * click picks the approve bills behind the row, opens the central approval list in the parent view
 * and closes this view. processId and approveBillId are read lazily from the form's custom
 * parameters and cached on the instance.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.ApproveOpinionServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveOpinion;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveOpTypeEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;

/**
 * Form plugin for the opinion grid and tree-node listener for it; queryTreeNodeChildren fills the
 * children of expandable rows that batchLoadRecords marked with isgroupnode.
 */
public class ApproveOpinionListPlugin extends AbstractFormPlugin implements TreeNodeQueryListener {

    private static Log log = LogFactory.getLog(ApproveOpinionListPlugin.class);
    /**
     * getOpType first looks up this prefix joined to the group decision type and only falls back
     * to the bare decision type when that lookup does not give exactly one enum value.
     */
    private static final String GROUP_NODE_PRE = "c_"; //中央节点-预算编制节点前缀
    /**
     * Passed to getOpType for the per-person rows of a huiqian group, so their prefixed operation
     * types are tried before the plain ones.
     */
    private static final String JOIN_AUDIT_PRE = "h_"; //会签节点前缀

    /**
     * Cached by getProcessId after the first read of the "processId" custom parameter; null only
     * means it has not been read yet.
     */
    private Long processId;
    /**
     * Cached by getApproveBillId; it comes from the "approveBillId" custom parameter, or from the
     * process record when that parameter converts to 0.
     */
    private Long approveBillId;
    /**
     * Key of the tree entry grid; every row read, create, insert, delete and view update in this
     * plugin goes through it.
     */
    private static final String ENTITY = "treeentryentity";


    /**
     * Wires the events this plugin answers: clicks on vector_list and on toolbar items, and cell
     * and hyperlink clicks on the tree grid, the last of which reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("vector_list");
        this.addItemClickListeners("toolbarap");

        TreeEntryGrid entryGrid = this.getControl(ENTITY);
        //树形单元格点击事件
        entryGrid.addCellClickListener(this);
        //树形超链接单元格 点击事件
        entryGrid.addHyperClickListener(this);
    }

    /**
     * The grid is filled as soon as the form's data is created, so the list shows without a user
     * action.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadListRecords();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // getCurrentView falls back to "vector_list" when nothing is cached under "curView", so
        // refresh only stops working when another view name has been cached.
        if (!"vector_list".equals(getCurrentView())) {
            // 刷新仅在向量列表可用
            return;
        }
        // btn_refresh is the only toolbar item handled; every other key falls through and does
        // nothing.
        switch (itemKey) {
            case "btn_refresh":
                loadListRecords();
                break;
            default:
                break;
        }
    }

    //获取所有数据并加载
    private void loadListRecords() {
        // Entries are appended in the order old local, workflow, compared local. Stream sorting is
        // stable, so entries with equal record times keep this order after the sort below.
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Long processId = getProcessId();

        //获取本地审批意见
        List<ApproveOpinion> localOpinions = ApproveOpinionServiceHelper.getLocalApproveOpinionListForOld(processId);
        if (CollectionUtils.isNotEmpty(localOpinions)) {
            opinions.addAll(localOpinions);
        }

        //获取审批流意见
        List<ApproveOpinion> workflowOpinions = getWfApproveOpinions(processId);
        if (CollectionUtils.isNotEmpty(workflowOpinions)) {
            opinions.addAll(workflowOpinions);
        }

        //获取本地意见，用于和审批流比较显示
        List<ApproveOpinion> approveOpinions = ApproveOpinionServiceHelper.getApproveOpinionList(processId, workflowOpinions);
        if (CollectionUtils.isNotEmpty(approveOpinions)) {
            opinions.addAll(approveOpinions);
        }

        //按照提交时间升序
        opinions = opinions.stream().filter(e -> e.getRecordTime() != null).sorted(Comparator.comparing(ApproveOpinion::getRecordTime)).collect(Collectors.toList());
        // The old rows are removed before the empty check, so a refresh that finds nothing leaves
        // an empty grid instead of stale rows, and a reload never duplicates rows.
        this.getModel().deleteEntryData(ENTITY);
        if (isEmpty(opinions)) {
            return;
        }

        //加载单据行
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTITY, opinions.size());
        boolean existNode = batchLoadRecords(opinions, rows);
        if (!existNode) {
            // The node column is hidden only when no loaded opinion had a non-empty node name; it
            // is never shown again here, and expansion does not check this return value.
            this.getView().setVisible(false, new String[]{"auditnode"});
        }
    }

    /**
     * Copies each opinion into its pre-created row and returns true when at least one opinion had
     * a non-empty node name. Top-level loading and tree expansion both use it, so both produce
     * rows of the same shape.
     */
    private boolean batchLoadRecords(List<ApproveOpinion> opinions, int[] rows) {
        boolean existNode = false; //是否有节点名称
        // Any null or empty input returns false before any row is touched, so no view update
        // happens either.
        if (opinions == null || rows == null || opinions.size() == 0 || rows.length == 0) {
            return false;
        }

        // Relies on rows having at least opinions.size() entries; both callers create exactly that
        // many rows.
        for (int i = 0; i < opinions.size(); i++) {
            ApproveOpinion opinion = opinions.get(i);
            DynamicObject row = this.getModel().getEntryRowEntity(ENTITY, rows[i]);
            String userName = opinion.getUserName();
            String _nodeName = opinion.getNodeName();
            if (StringUtils.isNotEmpty(_nodeName)) {
                row.set("auditnode", _nodeName);
                existNode = true;
            }
            row.set("auditor", userName);

            // The result text prefers the enum's name, then the free-text op name, and is an empty
            // string when both are null, so the cell is always set.
            ApproveOpTypeEnum opType = opinion.getOpType();
            String result = "";
            if (null != opType) {
                result = opType.getName();
            } else {
                String opName = opinion.getOpName();
                if (null != opName) {
                    result = opName;
                }
            }
            row.set("auditresult", result); //审批结果

            //审批意见
            row.set("auditopinion", (ApproveOpTypeEnum.SUBMIT == opType) ? opinion.getSubmitDesc() : opinion.getApproveOpinion());

            // WAIT rows leave the time cell blank, although their record time was still used to
            // sort them.
            if (ApproveOpTypeEnum.WAIT != opType) {
                row.set("audittime", opinion.getRecordTime());
            }
            // Filled from the approve description; for workflow rows that is the
            // eb_approveinforecord text matched by getSuitApproveDesc.
            row.set("submitdesc", opinion.getApproveDesc()); //提交说明
            row.set("rejectopinion", opinion.getRejectOpinion()); //驳回意见
            if (opinion.isShowAdjust()) {
                row.set("isadjust", "✔"); //是否调整
            }
            // The full opinion is serialized into the row. queryTreeNodeChildren and
            // hyperLinkClick rebuild it from this JSON, so expandType, group, nodeId, centralOrgId
            // and mainNodeId reach them only through this column.
            row.set("detailinfo", SerializationUtils.toJsonString(opinion));
            row.set("reportname", opinion.getTempName()); //表单
            // Only rows whose opinion can be expanded are flagged as group nodes; the flag is
            // never cleared on other rows.
            if (opinion.isCanExpand()) {
                row.set("isgroupnode", true);
            }
            row.set("entity", opinion.getEntity()); //实体
            row.set("approvebill", opinion.getApproveBillNo()); //审批单号
            row.set("submitentity", opinion.getSubmitEntity()); //申报单位
            row.set("view", opinion.getView()); //组织视图
            row.set("audittype", opinion.getAuditType()); //审批类型
        }
        // The grid is refreshed once, after all rows are written, not once per row.
        this.getView().updateView(ENTITY);
        return existNode;
    }

    /**
     * Turns the workflow approval records of every approve bill linked to the process into
     * opinions. Groups whose activities map to central sub-bills, and huiqian groups, each
     * collapse into one expandable summary row. Wait and submit groups of other kinds are skipped,
     * and every other group yields one row per record item. Reject text, sub-bill data and bill
     * header fields are gathered per bill before its records are walked.
     */
    private List<ApproveOpinion> getWfApproveOpinions(Long processId) {
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        // The reject-opinion query takes sets, so the single process id is wrapped once here and
        // reused for every bill.
        Set<Long> processIds = Sets.newHashSet(processId);

        //获取表单名称
        String tempName = null;
        String entity = null;
        // Template and entity names are read once for the process and shared by every row; they
        // stay null when the process record is missing.
        String fields = "template.name as tempName, entity.name as entName";
        DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", fields, new QFilter[]{new QFilter("id", "=", processId)});
        if (query != null) {
            tempName = query.getString("tempName");
            entity = query.getString("entName");
        }

        //获取所有上报单据
        Set<Long> approveBillIds = ApproveOpinionServiceHelper.getApproveBIllIdsForWorkflow(processId);
        for (Long approveBill : approveBillIds) {
            //获取该项目下单据的驳回意见
            Map<Long, List<RejectOpinionRecord>> approveRejectOpinions = ApproveUtils.getInstance().getApproveRejectOpinions(processIds, Sets.newHashSet(approveBill), true);
            List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));

            //获取所有提交说明
            Map<Date, String> approveInfos = new HashMap<>(16);
            QFilter qFilter = new QFilter("relateid", "=", processId);
            qFilter.and("otherrelateid", "=", approveBill);
            qFilter.and("type", "=", "1");
            Map<Object, DynamicObject> approveInfoRecords = BusinessDataServiceHelper.loadFromCache("eb_approveinforecord", "submittime,approveinfo", new QFilter[]{qFilter});
            for (DynamicObject approveInfoRecord : approveInfoRecords.values()) {
                approveInfos.put(approveInfoRecord.getDate("submittime"), approveInfoRecord.getString("approveinfo"));
            }

            //获取审批单据信息
            List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill, false);
            // Sub-bills grouped by their node id; isCentralNode looks activity-id suffixes up in
            // this map.
            Map<String, List<ApproveBillInfo>> billInfos = new HashMap<>(16);
            for (ApproveBillInfo approveBillInfo : subApproveBillList) {
                List<ApproveBillInfo> approveBillInfos = billInfos.computeIfAbsent(approveBillInfo.getNodeId(), k -> new ArrayList<>(16));
                approveBillInfos.add(approveBillInfo);
            }

            String submitEntity = null;
            fields = "orgviewid.name as view, billno, eborgid.name as submitentity";
            // Bill number, organisation view and submitting unit are copied onto every row of this
            // bill and stay null when the bill is not found.
            DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", approveBill)});
            String billNo = null;
            String orgView = null;
            if (bill != null) {
                billNo = bill.getString("billno");
                orgView = bill.getString("view");
                submitEntity = bill.getString("submitentity");
            }

            // One timestamp per bill, so every record item of this bill with a missing format time
            // gets the same substitute time.
            long curTime = System.currentTimeMillis();
            List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getApprovalRecords("eb_approvebill", String.valueOf(approveBill), true);
            for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
                String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
                List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
                // The central test runs before the huiqian test, so a huiqian group whose
                // activities map to sub-bills is summarised as a central node.
                if (isCentralNode(billInfos, approvalRecordGroup)) { //中央节点汇总为一行
                    if (children == null || children.size() == 0) {
                        continue;
                    }
                    // The summary row takes its node and time from the child with the newest time,
                    // where a child without a time counts as now.
                    IApprovalRecordItem child = getLatestChildNode(children);
                    if (child == null) {
                        continue;
                    }

                    ApproveOpinion approveOpinion = new ApproveOpinion();
                    approveOpinion.setNodeId(child.getActivityId());
                    approveOpinion.setNodeName(child.getActivityName()); //节点名称
                    approveOpinion.setTempName(tempName); //报表名称
                    Long formatTime = child.getFormatTime();
                    // Substituting the current time keeps the summary row from being dropped by
                    // the record-time filter in loadListRecords.
                    if (formatTime == null) {
                        formatTime = curTime;
                    }
                    approveOpinion.setRecordTime(new Date(formatTime)); //操作时间
                    approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime())); //进入时间
                    approveOpinion.setCanExpand(true); //是否可展开
                    approveOpinion.setExpandType("centralNode"); //展开类型
                    // Central summaries resolve their operation type with the group prefix first,
                    // for example "c_" plus the group's decision type.
                    approveOpinion.setOpType(getOpType(groupDecisionType, GROUP_NODE_PRE)); //操作类型
                    approveOpinion.setEntity(entity); //实体
                    approveOpinion.setApproveBillNo(billNo); //审批表单号
                    approveOpinion.setSubmitEntity(submitEntity); //申报单位
                    approveOpinion.setView(orgView); //组织视图
                    approveOpinion.setAuditType(AuditTypeEnum.WORKFLOW.getType()); //流程审核
                    opinions.add(approveOpinion);
                } else if ("huiqian".equals(((ApprovalRecordGroup) approvalRecordGroup).getGroupType())) { //会签节点
                    if (children == null || children.size() == 0) {
                        continue;
                    }
                    IApprovalRecordItem child = getLatestChildNode(children);
                    if (child == null) {
                        continue;
                    }
                    ApproveOpinion approveOpinion = new ApproveOpinion();
                    approveOpinion.setNodeId(child.getActivityId());
                    approveOpinion.setNodeName(child.getActivityName()); //节点名称
                    approveOpinion.setTempName(tempName); //报表名称
                    Long formatTime = child.getFormatTime();
                    if (formatTime == null) {
                        formatTime = curTime;
                    }
                    approveOpinion.setRecordTime(new Date(formatTime)); //操作时间
                    approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime())); //进入时间
                    approveOpinion.setCanExpand(true); //是否可展开
                    approveOpinion.setExpandType("huiqian"); //展开类型
                    approveOpinion.setOpType(getOpType(groupDecisionType, GROUP_NODE_PRE)); //操作类型
                    // The group id is stored so that getJoinAuditDetailOpinions can find this same
                    // group again when the row is expanded.
                    approveOpinion.setGroup(approvalRecordGroup.getGroup());//分组标识
                    approveOpinion.setEntity(entity); //实体
                    approveOpinion.setApproveBillNo(billNo); //审批表单号
                    approveOpinion.setSubmitEntity(submitEntity); //申报单位
                    approveOpinion.setView(orgView); //组织视图
                    approveOpinion.setAuditType(AuditTypeEnum.WORKFLOW.getType()); //流程审核
                    opinions.add(approveOpinion);
                } else if ("wait".equals(groupDecisionType) || "submit".equals(groupDecisionType)) {
                    //跳过普通节点的待审批、提交
                } else { //其他节点直接添加，不可展开
                    // Ordinary groups are not summarised: every record item becomes its own
                    // non-expandable row.
                    for (IApprovalRecordItem child : children) {
                        ApproveOpinion approveOpinion = new ApproveOpinion();
                        approveOpinion.setNodeId(child.getActivityId()); //节点ID
                        approveOpinion.setNodeName(child.getActivityName()); //节点名称
                        // As for the expandable rows, a missing format time is replaced with the
                        // current time.
                        approveOpinion.setRecordTime(new Date(child.getFormatTime() != null ? child.getFormatTime() : curTime)); //操作时间
                        approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime())); //进入时间
                        approveOpinion.setUserId(child.getUserId()); //用户ID
                        // The display name comes from the concrete ApprovalRecordItem, so items of
                        // another type would fail this cast.
                        approveOpinion.setUserName(((ApprovalRecordItem) child).getUserNameFormat()); //用户名称
                        // APPROVE is kept for any decision type other than reject, including types
                        // the branches below do not name.
                        approveOpinion.setOpType(ApproveOpTypeEnum.APPROVE); //操作类型，默认为审批通过

                        approveOpinion.setTempName(tempName); //报表名称
                        if ("submit".equals(groupDecisionType)) { //提交
                            approveOpinion.setOpType(ApproveOpTypeEnum.SUBMIT); //操作类型
                            //设置提交说明
                            String _approveDesc = getSuitApproveDesc(approveOpinion, approveInfos);
                            approveOpinion.setApproveDesc(_approveDesc);
                            approveOpinion.setSubmitDesc(child.getMessage()); //提交意见
                        } else { //审批
                            // Reject and approve rows, and rows of any other decision type, carry
                            // the item's message as the approve opinion.
                            approveOpinion.setApproveOpinion(child.getMessage()); //审批意见
                            //驳回
                            if ("reject".equals(groupDecisionType)) {
                                approveOpinion.setOpType(ApproveOpTypeEnum.REJECT); //操作类型
                                //驳回意见
                                String rejectOpinion = getSuitRejectOpinion(approveOpinion, rejectOpinions);
                                approveOpinion.setRejectOpinion(rejectOpinion);
                            } else if ("approve".equals(groupDecisionType)) { //通过
                                //可能存在报表驳回然后审批通过的情况，设置驳回意见
                                String rejectOpinion = getSuitRejectOpinionOnReport(approveOpinion, rejectOpinions);
                                if (StringUtils.isNotEmpty(rejectOpinion)) {
                                    approveOpinion.setRejectOpinion(rejectOpinion);
                                }
                            }
                        }

                        approveOpinion.setEntity(entity); //实体
                        approveOpinion.setApproveBillNo(billNo); //审批表单号
                        approveOpinion.setSubmitEntity(submitEntity); //申报单位
                        approveOpinion.setView(orgView); //组织视图
                        approveOpinion.setAuditType(AuditTypeEnum.WORKFLOW.getType()); //流程审核
                        // The workflow business key is kept as the bill id, so each row records
                        // which approve bill it came from.
                        approveOpinion.setApproveBillId(child.getBusinessKey()); //审批单据ID
                        opinions.add(approveOpinion);
                    }
                }
            }
        }

        return opinions;
    }

    //获取中央节点上最新处理的子节点
    private IApprovalRecordItem getLatestChildNode(List<IApprovalRecordItem> children) {
        IApprovalRecordItem item = null;
        long time = 0L;
        long curTime = System.currentTimeMillis();
        for (IApprovalRecordItem child : children) {
            Long formatTime = child.getFormatTime();
            if (formatTime == null) {
                formatTime = curTime;
            }
            if (time == 0 || time < formatTime) {
                time = formatTime;
                item = child;
            }
        }
        return item;
    }

    /**
     * Resolves an enum from a decision type, trying the prefixed key first. With prefix "c_" and
     * "reject", "c_reject" is tried; if that does not match exactly one enum value, "reject" is
     * tried; if that also fails to give exactly one, null is returned, and batchLoadRecords then
     * falls back to the op name.
     */
    private ApproveOpTypeEnum getOpType(String groupDecisionType, String preKey) {
        List<ApproveOpTypeEnum> approveTypesByOpType = ApproveOpTypeEnum.getApproveTypesByOpType(preKey + groupDecisionType);
        if (approveTypesByOpType.size() != 1) {
            approveTypesByOpType = ApproveOpTypeEnum.getApproveTypesByOpType(groupDecisionType);
        }

        return approveTypesByOpType.size() == 1 ? approveTypesByOpType.get(0) : null;
    }

    //是否是中央节点，用于配置的多维审批，需要判断提交设置的节点选项、节点对应中央分表的关系
    private boolean isCentralNode(Map<String, List<ApproveBillInfo>> billInfos, IApprovalRecordGroup approvalRecordGroup) {
        List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
        if (children == null || children.size() == 0) {
            return false;
        }

        //解析每个接续点对应的流程节点id
        Set<String> activities = new HashSet<>(16);
        children.forEach(e -> {
            String activityId = e.getActivityId();
            if (StringUtils.isNotEmpty(activityId)) {
                String[] split = activityId.split("_");
                activities.add(split[split.length - 1]);
            }
        });

        //如果是中央节点，必定能找到所有节点对应的中央分表
        List<ApproveBillInfo> refBills = getNodeRefBills(billInfos, activities);
        return refBills.size() != 0;
    }

    //获取节点关联的中央单据信息
    private List<ApproveBillInfo> getNodeRefBills(Map<String, List<ApproveBillInfo>> billInfos, Set<String> activities) {
        List<ApproveBillInfo> refBills = new ArrayList<>(16);
        if (billInfos == null || billInfos.size() == 0 || activities == null || activities.size() == 0) {
            return refBills;
        }

        for (String activity : activities) {
            List<ApproveBillInfo> approveBillInfos = billInfos.get(activity);
            if (approveBillInfos != null) {
                refBills.addAll(approveBillInfos);
            }
        }
        return refBills;
    }

    /**
     * Returns the first submit description whose submit time lies within 5000 ms of the record
     * time in either direction; for record 10:00:03 and submit 10:00:00 the gap is 3000 ms, so it
     * matches. When several fall inside the window, which one is found depends on HashMap
     * iteration order. Returns an empty string when none matches or the time is null.
     */
    private String getSuitApproveDesc(ApproveOpinion approveOpinion, Map<Date, String> approveInfos) {
        Date recordTime = approveOpinion.getRecordTime();
        if (recordTime == null) {
            return "";
        }

        for (Map.Entry<Date, String> approveInfo : approveInfos.entrySet()) {
            Date subTime = approveInfo.getKey();
            long abs = Math.abs(recordTime.getTime() - subTime.getTime());
            if (abs <= 5000) {
                return approveInfo.getValue();
            }
        }
        return "";
    }

    //获取报表在所有驳回意见中符合的一条
    private String getSuitRejectOpinionOnReport(ApproveOpinion approveOpinion, List<RejectOpinionRecord> rejectOpinions) {
        Date recordTime = approveOpinion.getRecordTime();
        if (recordTime == null) {
            return "";
        }

        Date lastApproveTime = approveOpinion.getEnterTime(); //上次审批的时间
        RejectOpinionRecord filterRejectOpinion = null;
        for (RejectOpinionRecord rejectOpinion : rejectOpinions) {
            if (!rejectOpinion.isRejectOnReport()) {
                //报表驳回
                continue;
            }

            Date time = rejectOpinion.getTime();
            if (time == null) {
                continue;
            }
            Long userId = rejectOpinion.getUserId();
            //用户不相等
            if (!approveOpinion.getUserId().equals(userId)) {
                continue;
            }

            String nodeId = rejectOpinion.getNodeId();
            String _nodeId = approveOpinion.getNodeId();
            // Only the presence of a node id is compared here: a pair that is both empty or both
            // set passes, and two different non-empty ids are not checked against each other.
            if ((StringUtils.isEmpty(nodeId) && StringUtils.isNotEmpty(_nodeId))
                    || (StringUtils.isNotEmpty(nodeId) && StringUtils.isEmpty(_nodeId))) {
                //节点ID不相等
                continue;
            }

            // A rejection with exactly the record time still qualifies; only later ones are
            // skipped.
            if (recordTime.before(time)) { //时间不匹配
                continue;
            }

            //如果有上次审批的时间，判断
            if (lastApproveTime == null) {
                if (filterRejectOpinion == null) {
                    filterRejectOpinion = rejectOpinion;
                } else {
                    Date _time = filterRejectOpinion.getTime();
                    if (_time.before(time)) {
                        filterRejectOpinion = rejectOpinion;
                    }
                }
            } else {
                // With an enter time, rejections from before the opinion entered the node are left
                // out; the rest of this branch keeps the latest, just like the branch without an
                // enter time.
                if (lastApproveTime.after(time)) {
                    //不在指定时间区间
                    continue;
                }

                if (filterRejectOpinion == null) {
                    filterRejectOpinion = rejectOpinion;
                } else {
                    Date _time = filterRejectOpinion.getTime();
                    if (_time.before(time)) {
                        filterRejectOpinion = rejectOpinion;
                    }
                }
            }
        }
        return filterRejectOpinion != null ? filterRejectOpinion.getOpinion() : "";
    }

    //获取集合中，与指定数据相似的操作项
    private String getSuitRejectOpinion(ApproveOpinion record, List<RejectOpinionRecord> rejectOpinions) {
        if (rejectOpinions.size() == 0) {
            return "";
        }

        Long minAbs = null;
        RejectOpinionRecord minRejectOpinion = null;
        for (RejectOpinionRecord rejectOpinion : rejectOpinions) {
            if (rejectOpinion.isRejectOnReport()) {
                //报表驳回
                continue;
            }

            Date time = rejectOpinion.getTime();
            if (time == null) {
                continue;
            }
            Long userId = rejectOpinion.getUserId();
            //用户不相等
            if (!record.getUserId().equals(userId)) {
                continue;
            }
            String nodeId = rejectOpinion.getNodeId();
            String _nodeId = record.getNodeId();
            if ((StringUtils.isEmpty(nodeId) && StringUtils.isNotEmpty(_nodeId))
                    || (StringUtils.isNotEmpty(nodeId) && StringUtils.isEmpty(_nodeId))) {
                //节点ID不相等
                continue;
            }

            // The record time is not null-checked here; every caller sets it before calling this
            // matcher.
            Date recordTime = record.getRecordTime();
            long abs = Math.abs(time.getTime() - recordTime.getTime());
            if (minAbs == null) {
                minAbs = abs;
            } else {
                minAbs = Math.min(minAbs, abs);
            }
            // The Long is unboxed for this comparison, so a later candidate with the same smallest
            // gap replaces the earlier one.
            if (minAbs == abs) {
                minRejectOpinion = rejectOpinion;
            }
        }

        //误差小于1秒认为是相等记录
        if ((minAbs == null || minAbs > 1000L) || minRejectOpinion == null) {
            return "";
        }
        return minRejectOpinion.getOpinion();
    }

    /**
     * Rebuilds the expanded row's opinion from its JSON and picks the child loader by expandType.
     * Children are inserted directly after the expanded row. Rows with no JSON, unparsable JSON or
     * an unknown expand type get no children.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        int row = treeNodeEvent.getRowKey();
        DynamicObject selectRow = this.getModel().getEntryRowEntity(ENTITY, row);
        String detailInfo = selectRow.getString("detailinfo");
        ApproveOpinion opinion = null;
        if (StringUtils.isNotEmpty(detailInfo)) {
            opinion = SerializationUtils.fromJsonString(detailInfo, ApproveOpinion.class);
        }
        if (opinion == null) {
            return;
        }
        String expandType = opinion.getExpandType();
        if (expandType == null) {
            return;
        }

        List<ApproveOpinion> children = null;
        switch (expandType) {
            case "centralNode": //中央审批，获取子节点
                children = getChildApproveBillStatus(opinion);
                break;
            case "huiqian": //会签，获取会签明细
                children = getJoinAuditDetailOpinions(opinion);
                break;
            default:
                break;
        }

        if (children == null) {
            return;
        }
        this.getModel().beginInit();
        // The new rows start at the expanded row's index, and batchLoadRecords fills them in the
        // order the loader returned.
        int[] rows = this.getModel().batchInsertEntryRow(ENTITY, row, children.size());
        // Its node-name flag is ignored, so expanding a row never changes the visibility of the
        // node column.
        batchLoadRecords(children, rows);
        this.getModel().endInit();
    }

    //获取中央子节点信息
    private List<ApproveOpinion> getChildApproveBillStatus(ApproveOpinion opinion) {
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Long approveBillId = getApproveBillId();
        // Without a valid approve bill there are no sub-bills to show, so an empty list is
        // returned after logging.
        if (IDUtils.isNull(approveBillId)) {
            log.info("ApproveOpinionListPlugin#getChildApproveBillStatus approveBillId={}", approveBillId);
            return opinions;
        }

        String nodeId = opinion.getNodeId();
        //获取子审批单据
        List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBillId, false);
        Map<String, List<ApproveBillInfo>> billInfos = new HashMap<>(16);
        //整理映射关系：running节点id与对应的分表信息
        for (ApproveBillInfo approveBillInfo : subApproveBillList) {
            List<ApproveBillInfo> approveBillInfos = billInfos.computeIfAbsent(approveBillInfo.getNodeId(), k -> new ArrayList<>(16));
            approveBillInfos.add(approveBillInfo);
        }

        //获取模型、组织、表单、
        String fields = "createrid.id as creater, createrid.name as creatername, modelid, orgviewid.name as view, billno, eborgid.name as submitentity";
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", approveBillId)});

        // modelId stays 0 when the bill is not found, and that value is still used to get the
        // model cache below.
        long modelId = 0;
        String submitEntity = null;
        String orgView = null;
        if (bill != null) {
            modelId = bill.getLong("modelid");
            orgView = bill.getString("view");
            submitEntity = bill.getString("submitentity");
        }

        String tempName = null;
        String entity = null;
        //获取表单，处理中央审批带回时，依然需要表单和实体
        fields = "template.name as tempName, entity.name as entName";
        DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", fields, new QFilter[]{new QFilter("id", "=", getProcessId())});
        if (query != null) {
            tempName = query.getString("tempName");
            entity = query.getString("entName");
        }

        //获取中央组织名称
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        //过滤条件，当前report的节点，对应的中央分单
        if (StringUtils.isEmpty(nodeId)) {
            return opinions;
        }
        // Uses the same last-underscore suffix as isCentralNode, so expansion finds the same
        // sub-bills that made this row a central node.
        String[] split = nodeId.split("_");
        //获取节点对应中央报表信息
        List<ApproveBillInfo> nodeRefBills = getNodeRefBills(billInfos, Sets.newHashSet(split[split.length - 1]));

        Map<Long, Long> processRefTemplateInfo = ApproveUtils.getInstance().getProcessRefTemplateInfo(Sets.newHashSet(getProcessId()));
        // A process without a template entry passes tempId 0 to the bill filter.
        Long tempId = processRefTemplateInfo.getOrDefault(getProcessId(), 0L);
        //过滤节点使用报表
        List<ApproveBillInfo> filterBills = ApproveUtils.getInstance().getFilterBills(nodeRefBills, tempId);
        // Bill id mapped to its central organisation's member name, with an empty name when the
        // entity dimension has no such member; the map is later handed to the opinion helper.
        Map<Long, String> billCentralOrgMap = new HashMap<>(filterBills.size());

        //获取节点审批信息
        Map<Long, List<ApproveOpinion>> childNodes = getRefNodeInfo(filterBills);

        //依据信息，设置同步后的数据
        for (ApproveBillInfo nodeRefBill : filterBills) {
            String memberName = "";
            Long centralOrgId = nodeRefBill.getCentralOrgId();
            Member member = dimension.getMember(nodeRefBill.getOrgViewId(), centralOrgId);
            if (member != null) {
                memberName = member.getName();
            }
            billCentralOrgMap.put(nodeRefBill.getBillId(), memberName);

            // A bill with no usable workflow records still has its name in the map but adds no
            // rows here.
            List<ApproveOpinion> childNodeList = childNodes.get(nodeRefBill.getBillId());
            if (CollectionUtils.isEmpty(childNodeList)) {
                continue;
            }

            for (ApproveOpinion childOpinion : childNodeList) {
                boolean isAudit = true;//单据状态：是否已审核

                //审批单据审批意见，包括提交意见
                ApproveOpinion _opinion = getLastAuditNodeOpinion(nodeRefBill);
                // A bill not in workflow yields an empty opinion, and its audit type becomes "0".
                if (_opinion == null) { //单据未被提交
                    _opinion = new ApproveOpinion();
                    isAudit = false;
                }

                // These four fields replace the ones getLastAuditNodeOpinion chose, so only its
                // approve and reject opinions survive from it.
                _opinion.setUserName(childOpinion.getUserName()); //用户
                _opinion.setRecordTime(childOpinion.getRecordTime()); //处理时间
                _opinion.setUserId(childOpinion.getUserId());
                _opinion.setNodeName(childOpinion.getNodeName()); //节点

                // Appends the member name in 【】 to the template name, for example Budget【East】; a
                // null template name is formatted as "null".
                _opinion.setTempName(String.format("%s【%s】", tempName, memberName)); //单据模板，报表模板
                _opinion.setOpType(childOpinion.getOpType()); //操作类型
                // The central org id and main node id are what hyperLinkClick later uses to find
                // this child's sub-bill.
                _opinion.setCentralOrgId(centralOrgId); //中央组织ID，用于中央跳转
                _opinion.setMainNodeId(nodeRefBill.getNodeId());//主单节点id，用于中央跳转
                _opinion.setEntity(entity); //实体
                _opinion.setApproveBillNo(nodeRefBill.getBillNo()); //审批表单号
                _opinion.setSubmitEntity(submitEntity); //申报单位
                _opinion.setView(orgView); //组织视图
                _opinion.setAuditType(isAudit ? "1" : "0"); //中央审批类型
                opinions.add(_opinion);
            }
        }

        //匹配审批、驳回意见
        if (!billCentralOrgMap.isEmpty()) {
            List<ApproveOpinion> subOpinions = ApproveOpinionServiceHelper.getApproveOpinionList(getProcessId(), billCentralOrgMap);
            if (CollectionUtils.isNotEmpty(subOpinions)) {
                opinions.addAll(subOpinions);
            }
        }

        //按处理时间排序
        opinions = opinions.stream().filter(e -> e.getRecordTime() != null).sorted(Comparator.comparing(ApproveOpinion::getRecordTime)).collect(Collectors.toList());

        return opinions;
    }

    /**
     * For each bill, builds one opinion per workflow group from that group's last record item.
     * Wait and submit groups are skipped. The operation type is REJECT when the item itself
     * rejected, APPROVE when the group approved, and otherwise left unset. Bills without records
     * get no map entry, and each list keeps the group order.
     */
    private Map<Long, List<ApproveOpinion>> getRefNodeInfo(List<ApproveBillInfo> nodeRefBills) {
        Map<Long, List<ApproveOpinion>> nodeInfos = new HashMap<>(16);
        if (nodeRefBills == null) {
            return nodeInfos;
        }

        for (ApproveBillInfo nodeRefBill : nodeRefBills) {
            Long billId = nodeRefBill.getBillId();
            List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(billId));

            if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
                continue;
            }

            for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
                List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
                if (children == null || children.size() == 0) {
                    continue;
                }

                //直接获取最后一个，无论是否是驳回
                IApprovalRecordItem child = children.get(children.size() - 1);

                ApproveOpinion approveOpinion = new ApproveOpinion();
                approveOpinion.setNodeName(child.getActivityName()); //节点名称
                String groupDecisionType = approvalRecordGroup.getGroupDecisionType();

                //子项中，不记录待处理和提交
                String decisionType = child.getDecisionType();
                // The group-level wait and submit check runs first, so an item that rejected
                // inside a submit group is still skipped.
                if ("wait".equals(groupDecisionType) || "submit".equals(groupDecisionType)) {
                    continue;
                } else if ("reject".equals(decisionType)) { //驳回
                    approveOpinion.setOpType(ApproveOpTypeEnum.REJECT); //操作类型:驳回
                } else if ("approve".equals(groupDecisionType)) {
                    approveOpinion.setOpType(ApproveOpTypeEnum.APPROVE);//操作类型，默认为审批通过
                }

                // A missing item time becomes the current time, so these children keep a record
                // time through the sort in getChildApproveBillStatus.
                approveOpinion.setRecordTime(new Date(child.getFormatTime() != null ? child.getFormatTime() : System.currentTimeMillis())); //操作时间
                approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime())); //进入时间
                approveOpinion.setUserId(child.getUserId()); //用户
                approveOpinion.setUserName(((ApprovalRecordItem) child).getUserNameFormat());

                List<ApproveOpinion> opinionList = nodeInfos.computeIfAbsent(billId, v -> new ArrayList<>(16));
                opinionList.add(approveOpinion);
            }
        }
        return nodeInfos;
    }

    //审批单据最后一次流程审批意见
    private ApproveOpinion getLastAuditNodeOpinion(ApproveBillInfo nodeRefBill) {
        Long billId = nodeRefBill.getBillId();
        boolean notInWorkFlow = !ApproveBillServiceHelper.isWorkflowApprove(billId);
        if (notInWorkFlow) {
            //未提交，没意见
            return null;
        }
        Long processId = getProcessId();
        //获取该项目下单据的驳回意见
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions = ApproveUtils.getInstance().getApproveRejectOpinions(Sets.newHashSet(processId), Sets.newHashSet(billId), true);
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));

        ApproveOpinion opinion = new ApproveOpinion();
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(billId));
        // Example: for groups [submit, approve(A at 10:00, B at 10:05)], the approve group gives
        // user B, time 10:05 and names "A、B", and then the submit group stops the walk.
        for (int i = allApprovalRecord.size() - 1; i >= 0; i--) {
            IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(i);
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            if ("submit".equals(groupDecisionType)) {
                break;
            }
            // Once a user or time is set, older groups are skipped, but the loop goes on until a
            // submit group or the start of the list.
            if (opinion.getUserId() != null || opinion.getRecordTime() != null) {
                continue;
            }

            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null) {
                continue;
            }

            List<String> userNames = new ArrayList<>(16);
            for (IApprovalRecordItem child : children) {
                Date recordTime = opinion.getRecordTime();
                Long formatTime = child.getFormatTime();

                //用户ID和时间无值，如果作为中央节点，分支只有一个，会导致丢失多个审批人，如果需要收集全部，将下面的 || 整行注释
                //null || fmTime!=null , add
                //time != null && fmTime != null && time < fmTime , add
                //其余，不设置
                if ((recordTime == null && formatTime != null)
                        || (recordTime != null && formatTime != null && formatTime > recordTime.getTime())) {
                    opinion.setRecordTime(new Date(formatTime)); //操作时间(用于获取提交说明)
                    opinion.setUserId(child.getUserId()); //用户

                    // Only approve and reject groups carry the message and reject text; other
                    // groups set just the time and user.
                    if ("approve".equals(groupDecisionType) || "reject".equals(groupDecisionType)) { //审批
                        opinion.setApproveOpinion(child.getMessage()); //审批意见

                        //设置驳回意见和驳回时间
                        if ("reject".equals(groupDecisionType)) { //整体驳回
                            // Matching uses the time and user of the newest item so far. This
                            // opinion never gets a node id, so only rejections without a node id
                            // can match.
                            String rejectOpinion = getSuitRejectOpinion(opinion, rejectOpinions); //获取符合的驳回意见
                            opinion.setRejectOpinion(rejectOpinion);
                        } else { //审批通过
                            //可能存在报表驳回然后审批通过的情况，设置驳回意见
                            String rejectOpinion = getSuitRejectOpinionOnReport(opinion, rejectOpinions);
                            if (StringUtils.isNotEmpty(rejectOpinion)) {
                                opinion.setRejectOpinion(rejectOpinion);
                            }
                        }
                    }
                }
                // Every item's name is collected, whether or not it has a time.
                userNames.add(((ApprovalRecordItem) child).getUserNameFormat());
            }
            // The names are rewritten for each group that is processed, so a group without timed
            // items sets names that the next older group then replaces.
            opinion.setUserName(String.join("、", userNames));
        }

        return opinion;
    }

    /**
     * Builds the per-person children of a huiqian summary row from the workflow group with the
     * same group id. Each item's decision comes from the item or else from its group. Approve,
     * reject and wait items are shown, and all other decisions are skipped. The items keep
     * workflow order, because this list is not sorted.
     */
    private List<ApproveOpinion> getJoinAuditDetailOpinions(ApproveOpinion opinion) {
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Long processId = getProcessId();
        Long approveBillId = getApproveBillId();
        //获取该项目下单据的驳回意见
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions = ApproveUtils.getInstance()
                .getApproveRejectOpinions(Sets.newHashSet(processId), Sets.newHashSet(approveBillId), true);
        // putAll replaces the first query's list for the same process key, so whenever the second
        // query returns that key, only its rejections are matched.
        approveRejectOpinions.putAll(ApproveUtils.getInstance()
                .getApproveRejectOpinions(Sets.newHashSet(processId),
                        Sets.newHashSet(approveBillId), true, true));
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));

        String submitEntity = null;
        String fields = "orgviewid.name as view, billno, eborgid.name as submitentity";
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", approveBillId)});
        String billNo = null;
        String orgView = null;
        if (bill != null) {
            billNo = bill.getString("billno");
            orgView = bill.getString("view");
            submitEntity = bill.getString("submitentity");
        }

        String tempName = null;
        String entity = null;
        fields = "template.name as tempName, entity.name as entName, submitentity.name as subName";
        //获取表单，处理中央审批带回时，依然需要表单和实体
        DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", fields, new QFilter[]{new QFilter("id", "=", processId)});
        if (query != null) {
            tempName = query.getString("tempName");
            entity = query.getString("entName");
        }

        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(approveBillId));
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            String group = approvalRecordGroup.getGroup();
            // The record's group id must be non-null because equals is called on it; only huiqian
            // summary rows carry a group id.
            if (!group.equals(opinion.getGroup())) {
                continue;
            }

            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null) {
                continue;
            }

            for (IApprovalRecordItem child : children) {
                String decisionType = child.getDecisionType();
                // When the item has no decision of its own, the group decision is used instead.
                if (decisionType == null) {
                    decisionType = ((ApprovalRecordItem) child).getGroupDecisionType();
                }

                ApproveOpinion approveOpinion = new ApproveOpinion();
                approveOpinion.setNodeId(child.getActivityId()); //节点ID
                approveOpinion.setNodeName(child.getActivityName()); //节点名称

                Long formatTime = child.getFormatTime();
                // Unlike top-level rows, a missing time stays null and is not replaced with now,
                // so the time cell stays blank.
                if (formatTime != null) {
                    approveOpinion.setRecordTime(new Date(formatTime)); //操作时间
                }
                approveOpinion.setUserId(child.getUserId()); //处理人ID
                approveOpinion.setUserName(((ApprovalRecordItem) child).getUserNameFormat());

                approveOpinion.setTempName(tempName); //报表名称
                approveOpinion.setOpType(getOpType(decisionType, JOIN_AUDIT_PRE)); //操作类型
                approveOpinion.setApproveOpinion(child.getMessage()); //审批意见

                approveOpinion.setEntity(entity); //实体
                approveOpinion.setApproveBillNo(billNo); //审批表单号
                approveOpinion.setSubmitEntity(submitEntity); //申报单位
                approveOpinion.setView(orgView); //组织视图
                if ("approve".equals(decisionType)) { //审批
                    //报表驳回然后审批通过的情况，设置驳回意见
                    String rejectOpinion = getSuitRejectOpinionOnReport(approveOpinion, rejectOpinions);
                    if (StringUtils.isNotEmpty(rejectOpinion)) {
                        approveOpinion.setRejectOpinion(rejectOpinion);
                    }
                } else if ("reject".equals(decisionType)) { //驳回
                    String rejectOpinion = getSuitRejectOpinion(approveOpinion, rejectOpinions); //获取符合的驳回意见
                    approveOpinion.setRejectOpinion(rejectOpinion);
                } else if (!"wait".equals(decisionType)) {
                    continue; //其他类型不显示
                }
                opinions.add(approveOpinion);
            }
        }

        return opinions;
    }

    /**
     * Reads the "processId" custom parameter on the first call and reuses the cached value after
     * that.
     */
    private Long getProcessId() {
        if (processId == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object processIdObj = customParams.get("processId");
            processId = ConvertUtils.toLong(processIdObj);
        }
        return processId;
    }

    private Long getApproveBillId() {
        if (approveBillId == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            approveBillId = ConvertUtils.toLong(customParams.get("approveBillId"));
            // A parameter that converts to 0 makes the id come from the process record's
            // approvebill field instead; when that record is missing, the value read from the
            // parameter is kept.
            if (approveBillId == 0L) {
                //参数中无单据ID，通过过程ID从过程实体中获取
                Long processId = getProcessId();
                QFilter qFilter = new QFilter("id", "=", processId);
                DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id,approvebill", qFilter.toArray());
                if (reportProcess != null) {
                    approveBillId = reportProcess.getLong("approvebill");
                }
            }
        }
        return approveBillId;
    }

    /**
     * Returns the view name cached under "curView", or "vector_list" when nothing is cached.
     */
    private String getCurrentView() {
        return getCache(
                "curView",
                String.class,
                () -> "vector_list");
    }

    /**
     * Clicking the vector_list control reloads the whole list, the same way btn_refresh does.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();

        if ("vector_list".equals(controlKey)) {
            loadListRecords();
        }
    }

    /**
     * Checks permission when a check form id is given. It then rebuilds the clicked row's opinion
     * and maps the process id to the approve bills behind that row. Finally it opens the central
     * approval list for that map in the parent view, sends the action to the parent and closes
     * this view.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);

        //权限校验
        String checkFormId = getCheckFormId(); //被审核方权限form
        if (StringUtils.isNotEmpty(checkFormId)) {
            //拥有操作权限，才能查看被审核对象的信息
            String appid = getAppId();
            // Calls the EPM permission service with the model, current user, application id, check
            // form and the "btn_viewcentralreport_l" key; the return value is not used here.
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "EPMPermissionService", "checkPermission",
                    new Object[]{getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), checkFormId, "btn_viewcentralreport_l"});
        }

        int rowIndex = hyperLinkClickEvent.getRowIndex();

        String detailInfo = (String) getEntryValue("detailinfo", null, rowIndex);
        if (StringUtils.isEmpty(detailInfo)) {
            return;
        }
        ApproveOpinion opinion = SerializationUtils.fromJsonString(detailInfo, ApproveOpinion.class);
        if (opinion == null) {
            return;
        }

        Map<Long, List<Long>> billMap = new HashMap<>(16);
        Long approveBill = getApproveBillId();

        // Three cases follow: a central child row, which carries a central org id; a central
        // summary row; and any other row, which opens the main bill.
        Long centralOrgId = opinion.getCentralOrgId();
        String mainNodeId = opinion.getMainNodeId();
        //弹出后集中审批
        if (centralOrgId != null && centralOrgId != 0) {
            List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill, false);
            // Looks for the sub-bill under the child's main node id and central org. When none is
            // found, the main bill id is kept and opened instead.
            Optional<ApproveBillInfo> optional = subApproveBillList.stream().filter(e -> e.getNodeId() != null
                    && e.getNodeId().equals(mainNodeId) && e.getCentralOrgId().equals(centralOrgId)).findFirst();

            if (optional.isPresent()) {
                ApproveBillInfo approveBillInfo = optional.get();
                approveBill = approveBillInfo.getBillId();
            }
            //有单据，才弹出，每个流程依次弹出
            if (IDUtils.isNotNull(approveBill)) {
                billMap.put(getProcessId(), Lists.newArrayList(approveBill));
            }
        } else if (opinion.isCanExpand() && "centralNode".equals(opinion.getExpandType())) {
            // The same last-underscore suffix as isCentralNode selects every sub-bill of this
            // central node, and an empty list is still put into the map.
            String[] split = opinion.getNodeId().split("_");
            String nodeId = split[split.length - 1];
            List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill, false);
            List<Long> bills = subApproveBillList.stream().filter(e -> e.getNodeId() != null
                    && e.getNodeId().equals(nodeId)).map(ApproveBillInfo::getBillId).collect(Collectors.toList());

            billMap.put(getProcessId(), bills);
        } else {
            if (IDUtils.isNotNull(approveBill)) {
                billMap.put(getProcessId(), Lists.newArrayList(approveBill));
            }
        }

        IFormView parentView = this.getView().getParentView();
        // The plugin name custom parameter is passed through to the central approval list.
        CentralOptimization.getInstance().openCentralApproveList(parentView, billMap, getModelId(), (String) getCustomFormParam("pluginName"), true);
        this.getView().sendFormAction(parentView);

        this.getView().close();
    }

    @Override
    public Long getModelId() {
        // Read from the "modelId" custom parameter on every call, not cached.
        return ConvertUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }

    public String getCheckFormId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("checkFormId");
    }

    /**
     * Models that NewEbAppUtil reports as new EB models use the EB application number; all others
     * use BGM.
     */
    public String getAppId() {
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            return ApplicationTypeEnum.EB.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }
}
