/*
 * Backs a list of rule instance detail log records: it sorts the rows, expands each row's
 * compressed execution log into display columns, opens a scope form from the exescope link and
 * handles two toolbar actions. The executelog field holds Base64 text of GZIP-compressed JSON for
 * a RuleInstanceDetailBigText. Each handler decodes it and prefers its exescope over the plain
 * column. The recalculate action loads the detail row and its parent instance log, then rebuilds
 * the enabled rules and their DAG. It adds offset rules, calculates and saves over the logged
 * scope, queries the leaf cells and runs the rule chain on them.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.MutableGraph;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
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
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogBillUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.xk.XKMerge;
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
import org.apache.commons.lang3.StringUtils;

public class RuleInstanceDetailListPlugin extends  AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        // Sorting by the id field gives the list a fixed order by record key instead of whatever
        // order the query returns.
        e.setOrderBy("id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would not receive the relation_graph and recalculate
        // clicks from the toolbarap toolbar.
        this.addItemClickListeners("toolbarap");

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The model id comes from the list's own show parameters and is passed unchanged to the
        // scope form.
        String model = (String) getView().getFormShowParameter().getCustomParam("model");
        if ("exescope".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling the event stops the default hyperlink handling, so only the scope form
            // opened below is shown.
            args.setCancel(true);
            Object objId = this.getFocusRowPkId();

            // The focused row is read again from the log store rather than from the packaged page
            // data, because beforePackageData only changes what is displayed.
            DynamicObject dynamicObject = LogBillUtils.queryOne("eb_rule_inst_detail_log", "exescope,executelog", new QFilter("id", "=", objId).toArray());
            String exescope = dynamicObject.getString("exescope");
            try {
                String compress = dynamicObject.getString("executelog");
                // Base64-decodes and unzips the stored text before it is parsed as JSON into the
                // big-text object.
                String unCompress = GZIPUtils.unZipAndBase64(compress);
                RuleInstanceDetailBigText bigText = JSON.parseObject(unCompress, RuleInstanceDetailBigText.class);
                // The decoded scope replaces the column value only when the big text carries
                // predecessors or an exescope. If decoding or parsing fails, the exception is
                // dropped and the column value is kept.
                if (bigText != null && (StringUtils.isNotBlank(bigText.getPredecessors()) || StringUtils.isNotBlank(bigText.getExescope()))) {
                    exescope = bigText.getExescope();
                }
            } catch (Exception e){

            }
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("eb_rule_scope");
            // Sets the parameter to open as a new tab of the main page under the current app id
            // before the custom params are added.
            XKMerge.setMainNewTabPage(this.getView(), lsp, this.getView().getFormShowParameter().getAppId());
            lsp.setCustomParam("model", model);
            lsp.setCustomParam("exescope", exescope);
            // The close callback is registered under the action id exescope with this plugin as
            // its target.
            lsp.setCloseCallBack(new CloseCallBack(this, "exescope"));
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            // The base handler runs first. Item keys other than the two cases fall through the
            // switch and do nothing.
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case "relation_graph":{
                    //校验先只做单选查看
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    // Both actions require exactly one selected row. With zero or several rows, a
                    // tip is shown and nothing else runs.
                    if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行查看规则执行实例详情。", "RelationGraphPlugin_12", "epm-eb-formplugin"));
                        return;
                    }

                    // The selected row's primary key is converted to Long and handed to the graph
                    // service, which opens the relation graph for that detail record.
                    Long ruleInstanceIdDetailLong = ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue());
                    RelationGraphService.openRelationGraphByRuleInstanceDetailIdLong(this.getView(), ruleInstanceIdDetailLong);

                    break;
                }
                case "recalculate":{
                    //校验先只做单选查看
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则执行实例。", "RelationGraphPlugin_2", "epm-eb-formplugin"));
                        return;
                    }
                    // After the check above, the set holds exactly one id, so the in filter
                    // matches only the selected detail row.
                    Set<Long> ids = listSelectedRowCollection.stream().map(x -> ObjUtils.getLong(x.getPrimaryKeyValue())).collect(Collectors.toSet());
                    DynamicObject ruleLogDetail = LogBillUtils.queryOne("eb_rule_inst_detail_log", "logid,rule,exescope,executelog", new QFilter("id", "in", ids).toArray());

                    // The detail's logid points to its parent instance log, which supplies the
                    // model, the dataset (bizmodel), the template, the template scope and the org.
                    DynamicObject ruleLog = LogBillUtils.queryOne("eb_rule_instance_log", "templatescope,bizmodel,model,template,curentorg", new QFilter("id", "=", ruleLogDetail.get("logid")).toArray());

                    Long modelId = ruleLog.getLong("model");
                    Long datasetId = ruleLog.getLong("bizmodel");
                    Long templateId = ruleLog.getLong("template");
                    String json = ruleLog.getString("templatescope");
                    // templatescope is a JSON map of string keys to string sets. It is used only
                    // when building the RuleTemplateInfo for the rule chain.
                    Map<String, Set<String>> tempScope = JsonUtils.readValue(json, new TypeReference<Map<String, Set<String>>>() {
                    });
                    String currentOrg = ruleLog.getString("curentorg");
                    // curentorg may join several values with a hyphen, and only the first is used.
                    // For example, "A01-B02" gives "A01", and a value without a hyphen is used
                    // whole.
                    String[] split = currentOrg.split("-");
                    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                    Map<String, Long> viewIds = modelCache.getViewsByDataSet(datasetId);
                    // 当前默认选择组织维度的第一个组织作为执行组织
                    Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewIds.get(SysDimensionEnum.Entity.getNumber()), split[0]);
                    if (member == null) {
                        throw new KDBizException(ResManager.loadKDString("当前组织不存在。", "RuleInstanceListPlugin_5", "epm-eb-formplugin"));
                    }
                    // The dataset's business model id selects the rule list in the local rule
                    // cache, and each cached rule DTO is wrapped in a RuleBo.
                    Long bizCtrlId = modelCache.getBusModelByDataSet(datasetId);
                    List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
                    List<RuleBo> allEnableRule = allEnableRuleDto.stream()
                            .map(RuleBo::new)
                            .collect(Collectors.toList());

                    // Collectors.toMap throws IllegalStateException if two rules share an id.
                    Map<Long, RuleBo> allEnableRuleMap = allEnableRule.stream().collect(Collectors.toMap(RuleBo::getId, e -> e));

                    RuleBo exeRule = allEnableRuleMap.get(ruleLogDetail.getLong("rule"));

                    // The DAG is built from all enabled rules. It is passed as both graph
                    // arguments below and is also stored on the context as the total graph.
                    MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);

                    //执行范围为存储的实际范围
                    String exeScopeJson = ruleLogDetail.getString("exescope");
                    // As in the hyperlink handler, a non-blank exescope inside the decoded log
                    // overrides the column, and decode failures leave the column value in place.
                    try {
                        String unCompress = GZIPUtils.unZipAndBase64(ruleLogDetail.getString("executelog"));
                        RuleInstanceDetailBigText bigText = JSON.parseObject(unCompress, RuleInstanceDetailBigText.class);
                        if (bigText != null && StringUtils.isNotBlank(bigText.getExescope())) {
                            exeScopeJson = bigText.getExescope();
                        }
                    } catch (Exception ignored) {

                    }
                    // An empty scope stops the action with a KDBizException before anything is
                    // calculated.
                    if (kd.epm.eb.common.utils.StringUtils.isEmpty(exeScopeJson)) {
                        throw new KDBizException(ResManager.loadKDString("执行范围为空:", "RuleInstanceDetailListPlugin_7", "epm-eb-formplugin"));
                    }
                    Map<String, Set<String>> leafScope = JsonUtils.readValue(exeScopeJson, new TypeReference<Map<String, Set<String>>>() {
                    });

                    RuleExecutionContext ctx = new RuleExecutionContext();
                    ctx.setTotalGraph(graph);
                    // Offset detection can return the executed rule alone. When it returns more,
                    // the other ids are passed with leafScope to unionOffsetLeft, before leafScope
                    // is used as the range for calculation and querying.
                    Set<Long> ruleIds = RuleExecutionService.getInstance().getOffsetRuleId(exeRule, graph, graph, ctx);
                    if (ruleIds.size() > 1) {
                        Set<Long> offsetRuleIds = ruleIds.stream().filter(e -> !e.equals(exeRule.getId())).collect(Collectors.toSet());
                        RuleExecutionService.getInstance().unionOffsetLeft(offsetRuleIds, leafScope, exeRule, allEnableRuleMap, modelCache);
                    }
                    // Only cached enabled rules whose ids are in ruleIds run, and they keep the
                    // cache order. With no offsets found, this is just the logged rule.
                    List<RuleBo> ruleDtos = allEnableRule.stream().filter(e -> ruleIds.contains(e.getId())).collect(Collectors.toList());
                    List<RuleDto> executeRuleDtos = ruleDtos.stream().map(RuleBo::getRuleDto).collect(Collectors.toList());
                    // calcAndSave runs the collected rules over leafScope. The leaf cells of the
                    // same scope are then queried and fed to executeRuleChain as a REPEAT_CALC
                    // run, using the template, the first org member's id and the template scope.
                    OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(modelId, datasetId, leafScope, executeRuleDtos));

                    // 查询范围内全部末级单元格
                    List<BGCell> leafCells = OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId, datasetId, leafScope));

                    // 并执行规则链
                    RuleExecutionService.getInstance().executeRuleChain(new RuleTemplateInfo(modelId, templateId, member.getId(), tempScope),
                            datasetId, modelId, leafCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());
                    // The success notice is shown only when every step above completes without an
                    // exception.
                    this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ExecuteRuleProcessPlugin_1", "epm-eb-formplugin"));

                    break;
                }
            }
        } catch (Exception e) {
            // Any exception from either action, including the KDBizException checks above, is
            // handed to dealException with this method tag instead of propagating.
            CommonServiceHelper.dealException(this, "RuleInstanceDetailListPlugin#itemClick", e);
        }

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Each row on the page is decoded on its own. On success, six display fields are
        // overwritten, and executelog itself is replaced by the inner log text. If a row fails to
        // decode, the error is swallowed and that row keeps its stored values.
        DynamicObjectCollection pageData = e.getPageData();
        pageData.forEach(row -> {
            try {
                String compress = row.getString("executelog");
                String unCompress = GZIPUtils.unZipAndBase64(compress);
                RuleInstanceDetailBigText bigText = JSON.parseObject(unCompress, RuleInstanceDetailBigText.class);
                if (bigText != null) {
                    row.set("predecessors", bigText.getPredecessors());
                    row.set("successors", bigText.getSuccessors());
                    row.set("reltemplate", bigText.getReltemplate());
                    row.set("resultexample", bigText.getResultexample());
                    row.set("exescope", bigText.getExescope());
                    row.set("executelog", bigText.getExecutelog());
                }
            } catch (Exception ignored) {

            }
        });
    }
}
