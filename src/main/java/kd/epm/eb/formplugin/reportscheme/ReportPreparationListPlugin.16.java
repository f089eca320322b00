package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    /**
     * 组织视图缓存
     */
    private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<String, TreeNode>(16);

    private IModelCacheHelper modelCacheHelper = null;

    // 获取右边列表的过滤条件
    private QFilter filterReportProcessListByFilter() {
        // 获取过滤方案中的过滤条件
        QFilter qFilter = null;
        String qFilterStr = this.getPageCache().get("qFilters");
        // 是否过滤了任务状态
        boolean containStatus = false;
        if (StringUtils.isNotEmpty(qFilterStr)) {
            List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                if ("status".equals(filter.getProperty())) {
                    containStatus = true;
                }
                if (qFilter == null) {
                    qFilter = filter;
                } else {
                    // The return value of and() is ignored, so the combination relies on and()
                    // changing qFilter itself. The first cached filter becomes the carrier for the
                    // rest.
                    qFilter.and(filter);
                }
            }
        }
        // 按组织提交且未按状态过滤时，强制过滤“未准备、暂存或未完成”的执行方案状态
        if (!containStatus && ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView()) && "orgtab".equals(this.getCurrentTab())) {
            QFilter orgCommitFilter = new QFilter("status", QCP.in, new String[]{BgTaskStateEnum.UNPREPARED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber()});
            if (qFilter == null) {
                qFilter = orgCommitFilter;
            } else {
                qFilter.and(orgCommitFilter);
            }
        }
        // 获取快速过滤的过滤条件
        QFilter fastQFilter = null;
        String fastFilterStr = this.getPageCache().get("fastFilters");
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);
            // Filters inside one fast-filter group are ORed, and the groups are ANDed together.
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter qFilter1 = null;
                for (QFilter filter : fastFilter) {
                    String cp = filter.getCP();
                    if (StringUtils.equals(QCP.like, cp)) {
                        // A like value is escaped and then wrapped in %, so "a_b" becomes "%a\_b%"
                        // and matches anywhere in the field. Each call deserializes a fresh list,
                        // so the cached string is never rewrapped.
                        filter.__setValue("%" + escape(filter.getValue() + "") + "%");
                    }
                    if (qFilter1 == null) {
                        qFilter1 = filter;
                    } else {
                        qFilter1.or(filter);
                    }
                }
                if (fastQFilter == null) {
                    fastQFilter = qFilter1;
                } else {
                    fastQFilter.and(qFilter1);
                }
            }
        }
        // 获取默认过滤方案
        String needDefaultQuery = this.getPageCache().get("needDefaultQuery");
        QFilter defaultFilter = null;
        if (StringUtils.isEmpty(needDefaultQuery)) {
            List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_reportprocess");
            Optional<FilterScheme> first = filterSchemes.stream()
                    .filter(FilterScheme::isDefault)
                    .findFirst();
            if (first.isPresent()) {
                defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_reportprocess", null);
            }
        }
        // 将过滤方案、过滤条件和默认方案拼接
        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (fastQFilter != null) {
            qFilter = fastQFilter;
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (defaultFilter != null) {
            qFilter = defaultFilter;
        }
        return qFilter;
    }

    private String escape(String content) {
        if (content == null || content.trim().isEmpty()) {
            return content;
        } else {
            // Backslashes must be doubled first. Otherwise the backslashes added for _, % and '
            // would be doubled as well. For example, "50%_x" becomes "50\%\_x". Null or blank
            // input is returned unchanged.
            content = content.replaceAll("\\\\", "\\\\\\\\");
            content = content.replaceAll("_", "\\\\_");
            content = content.replaceAll("%", "\\\\%");
            content = content.replaceAll("'", "\\\\'");
        }
        return content;
    }

    // 执行方案是否被指派
    private Boolean checkSchemeAssign() {
        // An assignment exists only if model, scheme, year, version and data type all match.
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId()); // 体系
        qFilter.and("scheme", QCP.equals, getSchemeId());                 // 执行方案
        qFilter.and("year", QCP.equals, getPeriodId());                   // 年度
        qFilter.and("version", QCP.equals, getVersionId());               // 版本
        qFilter.and("datatype", QCP.equals, getDataTypeId());             // 数据类型
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        return dynamicObject != null;
    }

    /**
     * Loads the report processes whose ids came from an approval bill, narrowed by the cached list
     * filter. An empty id list returns an empty result without running a query.
     */
    private List<ReportProcess> getReportProcessFromApprove(QFilter qFilterCache) {
        // 数据过滤，如果来源于审批 则看是否存在批量的报表任务id
        List<ReportProcess> result = new ArrayList<>(16);
        List<Long> rptIdList = getRptProcessIdListFromApprove();
        if (CollectionUtils.isEmpty(rptIdList)) {
            return result;
        }
        StringBuilder stringBuilder = new StringBuilder(100);
        // 超过10000个id时分批查询
        if (rptIdList.size() > 10000) {
            Set<Long> part = new HashSet<>(16);
            List<Set<Long>> parts = new ArrayList<>(16);
            parts.add(part);
            int count = 0;
            for (Long rptId : rptIdList) {
                if (count < 10000) {
                    part.add(rptId);
                } else {
                    // 开新的数据
                    count = 0;
                    part = new HashSet<>(16);
                    part.add(rptId);
                    parts.add(part);
                }
                count++;
            }
            for (Set<Long> part1 : parts) {
                QFilter qFilter1 = new QFilter("id", QCP.in, part1);
                if (qFilterCache != null) {
                    qFilter1.and(qFilterCache);
                }
                // Rows are sorted by template number within each batch only. The results keep
                // batch order.
                DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", qFilter1.toArray(), "template.number asc");
                for (DynamicObject dynamicObject : query) {
                    // One builder is shared across all rows, so it is cleared before each
                    // conversion.
                    stringBuilder.setLength(0);
                    result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject, stringBuilder));
                }
            }
        } else {
            QFilter qFilter1 = new QFilter("id", QCP.in, rptIdList);
            if (qFilterCache != null) {
                qFilter1.and(qFilterCache);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", qFilter1.toArray(), "template.number asc");
            for (DynamicObject dynamicObject : query) {
                stringBuilder.setLength(0);
                result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject, stringBuilder));
            }
        }
        return result;
    }

    /**
     * Returns 0 when no year is selected, so queries built from it match id 0.
     */
    protected Long getPeriodId() {
        Object year = this.getModel().getValue("year");
        if (year == null) return 0L;
        DynamicObject periodDy = (DynamicObject) year;
        return periodDy.getLong("id");
    }

    protected Long getDataTypeId() {
        Object datatype = this.getModel().getValue("datatype");
        if (datatype == null) return 0L;
        DynamicObject datatypeDy = (DynamicObject) datatype;
        return datatypeDy.getLong("id");
    }

    protected Long getVersionId() {
        Object version = this.getModel().getValue("version");
        if (version == null) return 0L;
        DynamicObject verDy = (DynamicObject) version;
        return verDy.getLong("id");
    }

    private List<Long> getRptProcessIdListFromApprove() {
        List<Long> result = new ArrayList<>(16);
        // The approval bill's process ids are cached as a JSON list. A blank value means the page
        // was not opened from an approval.
        String billProcessId = this.getPageCache().get("BILL_PROCESSID");
        if (StringUtils.isBlank(billProcessId)) {
            return result;
        }
        return SerializationUtils.fromJsonString(billProcessId, List.class);
    }

    /**
     * 获得过滤列表缓存Id
     */
    private String getFilterListCacheId() {
        return this.getPageCache().get("filterListCacheId");
    }

    /**
     * 清除缓存引用
     */
    private void clearCacheId() {
        // Both cached list references are cleared together, so the full and small lists cannot get
        // out of step.
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);
    }

    public List<Long> getLeftTreeNodeIds(Boolean isAllNode) {

        String focusNodeId = getFocusNodeId();
        // With no focused tree node there is nothing to list, so an empty list is returned on
        // either tab.
        if (StringUtils.isBlank(focusNodeId)) {
            return new ArrayList<>(16);
        }

        String currentTab = getCurrentTab();

        // root节点下的所有子节点
        List<TreeNode> children = new ArrayList<>(16);
        List<Long> nodeIds = new ArrayList<>(16);

        ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();

        // 查看汇报范围的左边树
        if ("orgtab".equals(currentTab)) {

            this.getSchemeId();
            Map<String, TreeNode> orgTreeNodesCacheMap = this.getOrgTreeNodesCacheMap();

            // 没有缓存，重载下缓存
            if (orgTreeNodesCacheMap == null || orgTreeNodesCacheMap.size() == 0) {
                rebuildOrgTreeCache();
            }

            // 先获取当前执行方案的组织范围
            Map<String, TreeNode> treeNodesMap = this.getOrgTreeNodesCacheMap();
            IModelCacheHelper modelCacheHelper2 = this.getModelCacheHelper();
            // 组织树为空
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }

            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)) {
                TreeNode entityRootNode = reportPreparationListHelper.getEntityRootNode(modelCacheHelper2, this.getSchemeOrgViewId());
                focusNodeId = entityRootNode.getId();
            }

            // 点击左边树某个节点展示右边单据
            TreeNode rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }

            // 按组织提交时，取左边树勾选的组织
            boolean isCheckStatus = ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView());
            if (isCheckStatus) {
                List<String> checkedLeftOrgIds = this.getCheckedLeftOrgNumbers();
                for (String checkedLeftOrgNumber : checkedLeftOrgIds) {
                    rootNode = treeNodesMap.get(checkedLeftOrgNumber);
                    if (rootNode == null) {
                        continue;
                    }

                    children.add(rootNode);

                    // Descendants are added when the "all children" option is on or the caller
                    // asks for all nodes.
                    if (BooleanUtils.isTrue(getOrgAllChildChkValue()) || isAllNode) {
                        getAllChildren(rootNode, children);
                    }
                }
            } else {
                children.add(rootNode);
                if (BooleanUtils.isTrue(getOrgAllChildChkValue()) || isAllNode) {
                    getAllChildren(rootNode, children);
                }
            }

            // Org tree node ids are member numbers. They are resolved to member ids in the
            // scheme's org view, and numbers with no member are skipped.
            final List<String> orgNumbers = children.stream().map(TreeNode::getId).collect(Collectors.toList());
            this.iterateOrgMember(orgNumbers, member -> nodeIds.add(member.getId()));

        } else if ("templatetab".equals(currentTab)) {

            // The template cache is rebuilt before every read. Unlike the org tab, the template
            // tab always includes every descendant of the focused node.
            this.rebuildTemplateTreeNodeCache();
            // 获取表样树缓存
            Map<String, TreeNode> treeNodesMap = this.getTemplateTreeNodesCacheMap();
            // 重试下
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.rebuildTemplateTreeNodeCache();
            }
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }

            // 点击左边树某个节点展示右边单据
            TreeNode rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }
            children.add(rootNode);
            this.getAllChildren(rootNode, children);

            for (TreeNode child : children) {
                // Template tree node ids are parsed directly as record ids.
                nodeIds.add(IDUtils.toLong(child.getId()));
            }
        }
        return nodeIds;
    }

    // 渲染右边列表
    private void renderRightList() {
        this.renderList(true);
    }

    // 遍历组织编码对应的组织成员
    public void iterateOrgMember(Collection<String> orgNumbers, Consumer<Member> memberConsumer) {
        // Does nothing for an empty number list or when there is no model cache helper.
        if (CollectionUtils.isNotEmpty(orgNumbers)) {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();

            if (modelCacheHelper != null) {
                Long schemeOrgViewId = this.getSchemeOrgViewId();
                for (String number : orgNumbers) {
                    Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, number);
                    if (orgMember != null) {
                        memberConsumer.accept(orgMember);
                    }
                }
            }
        }
    }

    /**
     * Latest assignment by assign time, leaving out disabled schemes and applyscope "2". Null when
     * there is none.
     */
    private DynamicObject getNewestSchemeAssign() {
        QFilter filter = new QFilter("model", "=", getModelId())
                .and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()))
                .and(new QFilter("applyscope", "!=", "2"));
        // The limit of 1 returns only the newest row.
        DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                "id, scheme, year, datatype, version",
                filter.toArray(), "assigntime desc", 1);
        if (CollectionUtils.isEmpty(assignList)) return null;
        return assignList.get(0);
    }

    /**
     * Uses the same five-field key as checkSchemeAssign, but also returns the creation date.
     * Fields that are not selected contribute id 0.
     */
    private DynamicObject getCurrentSchemeAssign() {
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId()); // 体系
        qFilter.and("scheme", QCP.equals, getSchemeId());                 // 执行方案
        qFilter.and("year", QCP.equals, getPeriodId());                   // 年度
        qFilter.and("version", QCP.equals, getVersionId());              // 版本
        qFilter.and("datatype", QCP.equals, getDataTypeId());             // 数据类型
        return QueryServiceHelper.queryOne("eb_schemeassign", "id,createdate", qFilter.toArray());
    }

    @Override
    public void fireCurrTreeNodeClick() {
    }

    @Override
    public void filterCurrentUser(QFBuilder builder) {

    }

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // Turns off the default filter scheme for the rest of this page's life.
        this.getPageCache().put("needDefaultQuery", "false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = this.translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                // An empty string clears the previous search, so stale fast filters are not
                // reapplied.
                this.getPageCache().put("fastFilters", "");
            }
        } else {
            this.getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            this.getPageCache().put("qFilters", "");
        }
        this.renderRightList();
    }

    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            Object fastFilterVal = fastQFilter.getValue();
            if (fastFilterVal instanceof String) {
                String valueStr = (String) fastFilterVal;
                if (StringUtils.isNotEmpty(valueStr)) {
                    String property = valueStr.substring(0, valueStr.indexOf("#"));
                    String value = valueStr.substring(valueStr.indexOf("#") + 1);
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            // The "\b" (backspace) character separates several search words. Every
                            // word against every listed property becomes its own like filter. For
                            // example, "template.name,entity.name#a\bb" gives four filters, which
                            // are ORed together later.
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "like", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "like", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "like", value);
                            filters.add(qFilter);
                        }
                    }
                }

            } else if (fastFilterVal instanceof Collection) {
                filters.add(fastQFilter);
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 继承父类的方法
        super.filterContainerBeforeF7Select(args);
        // 获取到字段的key
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        // F7 choices for template and organization are limited to the current model. They are
        // further limited to the ids cached for this page when such a list exists. The user fields
        // are limited only by their cached id lists.
        if (StringUtils.equals("template.name", fieldName)) {
            filters.add(new QFilter("model", QCP.equals, this.getModelId()));
            String templateIdStr = this.getPageCache().get("templateIds");
            if (StringUtils.isNotEmpty(templateIdStr)) {
                List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
                QFilter qFilter = new QFilter("id", QCP.in, templateIds);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("entity.name", fieldName) || StringUtils.equals("entity.shownumber", fieldName)) {
            filters.add(new QFilter("model", QCP.equals, this.getModelId()));
            String entityStr = this.getPageCache().get("entityIds");
            if (StringUtils.isNotEmpty(entityStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
                QFilter qFilter = new QFilter("id", QCP.in, ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("submituser.name", fieldName)) {
            String submitUserIdStr = this.getPageCache().get("submitUserIds");
            if (StringUtils.isNotEmpty(submitUserIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
                QFilter qFilter = new QFilter("id", QCP.in, ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("modifier.name", fieldName)) {
            String modifierIdStr = this.getPageCache().get("modifierIds");
            if (StringUtils.isNotEmpty(modifierIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
                QFilter qFilter = new QFilter("id", QCP.in, ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }

    private void setWeaveVisible() {
        boolean exist = false;
        String templateId = this.getPageCache().get("current_rpt");
        // The weave description button is shown only when the current template has a weave
        // description record.
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", QCP.equals, IDUtils.toLong(templateId))});
        }
        this.getView().setVisible(exist, new String[]{"btn_weavedesc"});
    }

    private void updateModelLables() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // With no model selected, a tip page opens with the "closeTip" callback and the labels are
        // left unchanged.
        if (model == null) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin"), this.getView(), closeCallBack);
            return;
        }
        String modelname = model.getString("name");
        ((Label) this.getControl("modellabel")).setText(modelname);
        ((Label) this.getControl("modellabelrpt")).setText(modelname);
    }

    private RptPluginCommonLogic rptPluginCommonLogic = null;

    /**
     * Created on first use and reused afterwards.
     */
    public RptPluginCommonLogic getRptPluginCommonLogic() {
        if (rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    @Override
    public String getMutexKey() {
        // The mutex key is read from the page cache and is null if it was never stored.
        return this.getPageCache().get("mutexKey");
    }
}
