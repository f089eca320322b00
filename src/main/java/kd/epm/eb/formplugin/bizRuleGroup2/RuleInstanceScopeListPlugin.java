/*
 * Drives a list form showing and re-running one rule instance's evaluation scope. When the form is
 * created, afterCreateNewData reads the "exescope" and "model" custom parameters and fills the
 * "entryentity" grid with one row per dimension, holding its member numbers and display names.
 * Toolbar clicks reach itemClick through the listener added in registerListener. "relation_graph"
 * opens the relation graph for one selected detail record. "recalculate" reloads that record's
 * logs, rebuilds and widens its execution scope, recalculates and saves the data, then re-runs the
 * rule chain.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.MutableGraph;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bizrule.RuleExecutionContext;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogBillUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceDetailBigText;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 规则实例评估范围的list
 */
public class RuleInstanceScopeListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    /**
     * 排序
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Rows are ordered by primary key so the list has a stable order.
        e.setOrderBy("id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration on "toolbarap", itemClick would not receive the relation_graph
        // and recalculate keys.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            // exescope is a JSON object from dimension key to member numbers, for example
            // {"D1":["m1","m2"]}.
            String exescope = (String) this.getView().getFormShowParameter().getCustomParams().get("exescope");
            String model = (String) this.getView().getFormShowParameter().getCustomParams().get("model");
            // If either parameter is missing or empty, the model and the entry grid are left
            // unchanged.
            if (StringUtils.isEmpty(exescope)) {
                return;
            }
            if (StringUtils.isEmpty(model)) {
                return;
            }
            Map<String, List<String>> exescopeMap = JsonUtils.readValue(exescope, new TypeReference<Map<String, List<String>>>() {
            });
            Iterator<Map.Entry<String, List<String>>> iterator = exescopeMap.entrySet().iterator();
            // The header model field is set before the rows, from the same id used for the cache
            // lookup below.
            this.getView().getModel().setValue("model", Long.valueOf(model));

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.valueOf(model));
            // Between beginInit and endInit, existing rows are cleared and one new row is created
            // per map entry; rows holds their indexes.
            getModel().beginInit();
            this.getModel().deleteEntryData("entryentity");
            int[] rows = getModel().batchCreateNewEntryRow("entryentity", exescopeMap.size());
            int i = 0;
            getModel().endInit();
            // Entries are visited in map iteration order. i advances only after a row is filled,
            // so rows[i] is always the next unfilled row.
            while (iterator.hasNext()) {
                Map.Entry<String, List<String>> next = iterator.next();
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rows[i]);
                Dimension dimension = modelCache.getDimension(next.getKey());
                // A key the model cache cannot resolve as a dimension is skipped, and its row is
                // reused by the next entry.
                if (dimension == null) {
                    continue;
                }
                // Each member number becomes its name in any view. An unresolved number becomes a
                // localized deleted-member text that includes the number, so scopename keeps the
                // same length and order as scope.
                List<String> scopeNames = next.getValue().stream().map(x -> {
                    Member member = modelCache.getMemberByAnyView(dimension.getNumber(), x);
                    return member != null ? member.getName() : ResManager.loadResFormat("%1成员已被删除", "RuleInstanceScopeListPlugin_0", "epm-eb-formplugin", new Object[]{x});
                }).collect(Collectors.toList());
                rowEntity.set("dimsion", dimension.getName());
                rowEntity.set("dimnumber", dimension.getNumber());
                // scopename and scope are parallel JSON arrays: display names and the raw member
                // numbers.
                rowEntity.set("scopename", JsonUtils.getJsonString(scopeNames));
                rowEntity.set("scope", JsonUtils.getJsonString(next.getValue()));
                i++;
            }
        } catch (Exception ex) {
            // Any failure is reported through dealException, tagged with this method, instead of
            // propagating.
            CommonServiceHelper.dealException(this, "RuleInstanceScopeListPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case "relation_graph":
                    // 查看图
                    BillList billList = (BillList) this.getControl("billlistap");
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    // The action runs only when exactly one row is selected; none or several rows
                    // show a tip instead.
                    if (!CollectionUtils.isEmpty(listSelectedRowCollection) && listSelectedRowCollection.size() == 1) {//选一条
                        // The selected row's primary key is the rule instance detail id passed to
                        // the graph service.
                        Long ruleInstanceIdDetailLong = ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue());
                        RelationGraphService.openRelationGraphByRuleInstanceDetailIdLong(this.getView(), ruleInstanceIdDetailLong);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行查看规则执行实例详情。", "RelationGraphPlugin_12", "epm-eb-formplugin", new Object[0]));
                    }
                    break;
                case "recalculate":
                    billList = (BillList) this.getControl("billlistap");
                    listSelectedRowCollection = billList.getSelectedRows();
                    if (!CollectionUtils.isEmpty(listSelectedRowCollection) && listSelectedRowCollection.size() == 1) {//选一条
                        // With a single selection, this set holds exactly one detail id.
                        Set<Long> ids = listSelectedRowCollection.stream().map(x -> ObjUtils.getLong(x.getPrimaryKeyValue())).collect(Collectors.toSet());
                        // 获取实例明细
                        DynamicObject ruleLogDetail = LogBillUtils.queryOne("eb_rule_inst_detail_log", "logid,rule,exescope,executelog", new QFilter("id", "in", ids).toArray());
                        // The parent instance log supplies the template scope, dataset (bizmodel),
                        // model, template and current organization.
                        DynamicObject ruleLog = LogBillUtils.queryOne("eb_rule_instance_log", "templatescope,bizmodel,model,template,curentorg", new QFilter("id", "=", ruleLogDetail.get("logid")).toArray());
                        Long modelId = ruleLog.getLong("model");
                        Long datasetId = ruleLog.getLong("bizmodel");
                        Long templateId = ruleLog.getLong("template");
                        String json = ruleLog.getString("templatescope");
                        Map<String, Set<String>> tempScope = JsonUtils.readValue(json, new TypeReference<Map<String, Set<String>>>() {
                        });
                        String currentOrg = ruleLog.getString("curentorg");
                        // Only the first "-" segment is used as the entity member number, looked
                        // up in the dataset's Entity view. For example, "A-B" looks up "A".
                        String[] split = currentOrg.split("-");
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                        Map<String, Long> viewIds = modelCache.getViewsByDataSet(datasetId);
                        Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber()
                                , viewIds.get(SysDimensionEnum.Entity.getNumber())
                                , split[0]);
                        // An organization missing from that view aborts the recalculation with a
                        // business exception.
                        if (member == null) {
                            throw new KDBizException(ResManager.loadKDString("当前组织不存在。", "RuleInstanceListPlugin_5", "epm-eb-formplugin"));
                        }
                        // 构造有效的规则数据
                        Long bizCtrlId = modelCache.getBusModelByDataSet(datasetId);
                        // The dataset's business model selects the cached rule list. Each rule is
                        // wrapped as a RuleBo and indexed by id, and exeRule is the rule this
                        // detail record executed.
                        List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
                        List<RuleBo> allEnableRule = allEnableRuleDto.stream().map(RuleBo::new).collect(Collectors.toList());
                        // Collectors.toMap throws if two cached rules share an id.
                        Map<Long, RuleBo> allEnableRuleMap = allEnableRule.stream().collect(Collectors.toMap(RuleBo::getId, e -> e));
                        RuleBo exeRule = allEnableRuleMap.get(ruleLogDetail.getLong("rule"));
                        // The rule DAG is built from the same cached rule list.
                        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
                        //获取执行单元
                        String exeScopeJson = ruleLogDetail.getString("exescope");
                        try {
                            String unCompress = GZIPUtils.unZipAndBase64(ruleLogDetail.getString("executelog"));
                            RuleInstanceDetailBigText bigText = JSON.parseObject(unCompress, RuleInstanceDetailBigText.class);
                            if (bigText != null && StringUtils.isNotBlank(bigText.getExescope())) {
                                exeScopeJson = bigText.getExescope();
                            }
                        } catch (Exception ignored) {

                        }
                        // If neither source yields a scope, the recalculation stops here.
                        if (StringUtils.isEmpty(exeScopeJson)) {
                            throw new KDBizException(ResManager.loadKDString("执行范围为空:", "RuleInstanceDetailListPlugin_7", "epm-eb-formplugin"));
                        }
                        // leafScope maps dimension number to member numbers; unionOffsetLeft below
                        // may add to it in place.
                        Map<String, Set<String>> leafScope = JsonUtils.readValue(exeScopeJson,
                                new TypeReference<Map<String, Set<String>>>() {});
                        RuleExecutionContext ctx = new RuleExecutionContext();
                        ctx.setTotalGraph(graph);
                        // The whole graph is passed both as the search graph and as the context's
                        // total graph.
                        Set<Long> ruleIds = RuleExecutionService.getInstance().getOffsetRuleId(exeRule, graph, graph, ctx);
                        // 存在其他抵消规则时，合并其执行范围
                        if (ruleIds.size() > 1) {
                            Set<Long> offsetRuleIds = ruleIds.stream().filter(e -> !e.equals(exeRule.getId())).collect(Collectors.toSet());
                            RuleExecutionService.getInstance().unionOffsetLeft(offsetRuleIds, leafScope, exeRule, allEnableRuleMap, modelCache);
                        }
                        // The calculation receives only rules whose ids were returned above, in
                        // cached-list order.
                        List<RuleDto> ruleDtos = allEnableRule.stream().filter(e -> ruleIds.contains(e.getId())).map(RuleBo::getRuleDto).collect(Collectors.toList());
                        // 公式计算
                        OlapCommService.getInstance()
                                .calcAndSave(new AlgoCalcRequest(modelId, datasetId, leafScope, ruleDtos));
                        List<BGCell> leafCells = OlapCommService.getInstance()
                                .queryLeafList(new QueryRequest(modelId, datasetId, leafScope));
                        // The chain is re-run for the template, the resolved entity member id and
                        // the template scope, marked as a repeat calculation.
                        RuleExecutionService.getInstance().executeRuleChain(new RuleTemplateInfo(modelId, templateId, member.getId(), tempScope)
                                , datasetId, modelId, leafCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());
                        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ExecuteRuleProcessPlugin_1", "epm-eb-formplugin"));
                    } else {
                        // Reached when none or several rows are selected.
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则执行实例。", "RelationGraphPlugin_2", "epm-eb-formplugin"));
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            // Errors from either action, including the business exceptions above, are handled
            // here, tagged with this method.
            CommonServiceHelper.dealException(this, "RuleInstanceScopeListPlugin#itemClick", e);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

    }
}
