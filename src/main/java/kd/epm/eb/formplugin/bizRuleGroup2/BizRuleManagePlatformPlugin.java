/*
 * Form plugin for running diagnostics over the rules of one business model. After a model and then
 * a business model are picked, toolbar buttons do several jobs: order cached enabled rules by
 * dependency into the entry grid, turn that grid order into an execution case, dump selected rules
 * as JSON, and run a case from pasted JSON. Others check scope overlap and cross-view ranges, drop
 * data-lock rules and list rules with a number on the right side. itemClick dispatches each button
 * and routes every exception, including the missing-selection ones from getModelId and
 * getBussModelId, to the shared handler. propertyChanged clears stale results, and beforeF7Select
 * narrows the pickers.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.google.common.collect.Lists;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The plugin registers itself as the F7 listener of three fields, so a single beforeF7Select
 * handles the model, business model and rule pickers by property name.
 */
public class BizRuleManagePlatformPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(BizRuleManagePlatformPlugin.class);

    //-------------------------面板------------------
    public static final String MODEL = "model";
    /**
     * Field keys of the two picker fields; a change to MODEL clears BUSS_MODEL and everything
     * below it in propertyChanged.
     */
    public static final String BUSS_MODEL = "bussmodel";

    /**
     * Toolbar control keys are registered for item clicks, while the item keys below them are the
     * values itemClick switches on.
     */
    public static final String RULEEXECSEQ_TOOLBARAP = "ruleexecseqtoolbarap";
    public static final String GET_RULE_EXEC_SEQ = "get_rule_exec_seq";
    public static final String CHECK_RULESCOPE = "checkrulescope";
    public static final String DEL_LOCKRULE = "dellockrule";

    //---------------返回执行方案概要的规则执行顺序------------
    public static final String RULE_EXEC_SEQ_JSON = "rule_exec_seq_json";
    /**
     * Column keys of the entry grid rows that getRuleExecSeq fills; createRuleCase reads RULE_ID
     * back from the same rows, and MUL_RULE is the multi-select rule field read by getRuleRange.
     */
    public static final String RULE_NUMBER = "rulenumber";
    public static final String RULE_NAME = "rulename";
    public static final String MUL_RULE = "mulrule";
    public static final String RULE_ID = "ruleid";

    //---------------获取并解析规则范围------------
    public static final String GET_RULE_RANGE = "get_rule_range";
    /**
     * Text field that receives one JSON line per selected rule found in the cache.
     */
    public static final String RULE_RANGE_JSON = "rule_range_json";

    //---------------生成规则执行方案------------
    public static final String RULE_RANGE_TOOL_BAR_AP = "rulerangetoolbarap";
    public static final String CREATE_RULE_CASE = "createrulecase";

    //---------------规则执行方案执行------------
    public static final String EXEC_RULE_CASE_TOOL_BAR_AP = "execrulecasetoolbarap";
    /**
     * Text field holding the JSON object that execRuleCase parses into a map and passes to the
     * remote case execution service.
     */
    public static final String EXEC_RULE_CASE_JSON = "exec_rule_case_json";
    public static final String EXEC_RULE_CASE = "exec_rule_case";

    //---------------检查跨视图规则------------
    public static final String CHECK_CROSS_VIEW_RULE = "checkcrossviewrule";


    /**
     * Three toolbars route every button to itemClick; the casts assume the three picker controls
     * are basedata fields of the kinds named.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(RULEEXECSEQ_TOOLBARAP, RULE_RANGE_TOOL_BAR_AP, EXEC_RULE_CASE_TOOL_BAR_AP);
        BasedataEdit model = (BasedataEdit) this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit bussModel = (BasedataEdit) this.getControl(BUSS_MODEL);
        bussModel.addBeforeF7SelectListener(this);

        MulBasedataEdit mulRule = (MulBasedataEdit) this.getControl(MUL_RULE);
        mulRule.addBeforeF7SelectListener(this);

    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any exception from an action, including the business exceptions thrown when the model or
        // business model is not selected, goes to CommonServiceHelper.dealException instead of
        // leaving the handler.
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();

            switch(itemKeyString){
                case GET_RULE_EXEC_SEQ:
                    this.getRuleExecSeq();
                    break;
                case GET_RULE_RANGE:
                    this.getRuleRange();
                    break;
                case CREATE_RULE_CASE:
                    this.createRuleCase();
                    break;
                case CHECK_RULESCOPE:
                    this.checkRuleScope();
                    break;
                case DEL_LOCKRULE:
                    this.delLockRule();
                    break;
                case EXEC_RULE_CASE:
                    this.execRuleCase();
                    break;
                case CHECK_CROSS_VIEW_RULE:
                    this.checkCrossViewRule();
                    break;
                // The right-side number check has no constant and is matched by its literal item
                // key.
                case "rightrealcheck":
                    rightRealCheck();
                default:
                    break;

            }

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BizRuleManagePlatformPlugin.itemClick", ex);

        }

    }

    /**
     * Lists the business model's rules with null passed for the two other arguments, then sorts
     * them by status descending and then by number. It parses each formula into RPN and writes the
     * numbers of rules whose right operand reports a number into rightrealcheck_json, one per
     * line. When no rule matches, the field is left as it was and no notification appears.
     */
    private void rightRealCheck() {
        long bussModelId = getBussModelId();
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bussModelId, null, null);

        if(CollectionUtils.isEmpty(ruleDtoList)){
            return;
        }
        // Reversing only the status comparator puts higher statuses first, while numbers within
        // one status stay ascending: rules (status 1, R2), (0, R1) and (1, R1) come out as R1 and
        // R2 of status 1, then R1 of status 0.
        ruleDtoList = ruleDtoList.stream().sorted(Comparator.comparing(RuleDto::getStatus).reversed().thenComparing(RuleDto::getNumber)).collect(Collectors.toList());
        StringBuilder stringBuilder = new StringBuilder();
        for (RuleDto ruleDto : ruleDtoList) {
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
            parse2RPN.parse();
            // The parsed top expression is read as a binary node so that its right operand alone
            // can be inspected.
            BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
            boolean hasNumber = analyzeRightHasNumber(binaryExpr);
            if (hasNumber) {
                stringBuilder.append(ruleDto.getNumber()).append("\n");
            }
        }

        String str = stringBuilder.toString();
        if(StringUtils.isEmpty(str)){
            return;
        }

        this.getModel().setValue("rightrealcheck_json",str);
        this.getView().showSuccessNotification(ResManager.loadKDString("右式实数检查成功", "BizRuleManagePlatformPlugin_11", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * What counts as a number is decided by the expression classes' own checkRightHasNumber, not
     * here.
     */
    private boolean analyzeRightHasNumber(BinaryExpr binaryExpr) {
        return binaryExpr.getRight().checkRightHasNumber();

    }



    /**
     * 检查跨视图规则
     */
    private void checkCrossViewRule() {
        // Both id lookups throw before any query runs if the model or business model is not
        // selected.
        Long modelId = this.getModelId();
        long bussModelId = this.getBussModelId();

        //查询业务模型下规则;
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bizruleset", "id",
                new QFilter[]{new QFilter("bizctrlrange", "=", bussModelId)});

        // Rule ids come from eb_bizruleset filtered on bizctrlrange; an empty result shows a tip
        // and stops before the model cache is touched.
        if (rules == null || rules.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择业务模型没有规则。", "BizRuleManagePlatformPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }

        //引用缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Set<Long> ruleIdSet = rules.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdSet);

        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择业务模型没有规则。", "BizRuleManagePlatformPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 维度 - 视图
        Map<Long, Map<String, Long>> dimViewNumberMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
        // A set, so a rule number is listed only once in the alert.
        Set<String> crossViewRuleNumberSet = new HashSet<>(ruleManageRowPojoList.size());

        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            // 每个维度对应的视图
            Map<String, Set<Long>> dimViewMap = new HashMap<>(16);


            // A fresh dimension map is made for each rule so view sets never carry over between
            // rules. Any exception from the check marks that rule as crossing views and the loop
            // goes on with the next one.
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            try {
                // 检查规则范围是否有跨视图的情况 跨视图则抛出异常
                RuleJsUtils.checkRuleManageRowPojoDifferentView(modelCache, i, dimViewMap, ruleManageRowPojo, dimViewNumberMap);
            } catch (Exception e) {
                crossViewRuleNumberSet.add(ruleManageRowPojo.getNumberString());
            }
        }

        // Offending numbers are joined by newlines into a dynamic alert; HashSet iteration means
        // their order is not fixed.
        if (crossViewRuleNumberSet.size() > 0) {
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();

            dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("业务提示", "bizRuleGroupListPlugin_46", "epm-eb-formplugin", new Object[0]));
            dynamicAlertPojo.setDescriptionString(ResManager.loadKDString("以下规则跨视图，请修改对应规则。", "BizRuleManagePlatformPlugin_10", "epm-eb-formplugin", new Object[0]));
            dynamicAlertPojo.setMessageString(String.join("\n", crossViewRuleNumberSet));
            dynamicAlertPojo.setOperationTypeString("know");
            DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("所选择业务模型无跨视图的规则。", "BizRuleManagePlatformPlugin_9", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Parses the JSON text into a map and invokes executeRuleExecCase of the epm/eb
     * RuleExecCaseService with it. An ApiResult shows its message as a success or a tip depending
     * on its success flag, and any other return value shows nothing.
     */
    private void execRuleCase() {
        String paramStr = (String) this.getModel().getValue(EXEC_RULE_CASE_JSON);
        if (StringUtils.isEmpty(paramStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("参数为空,请检查。", "RuleExecCaseService_0", "epm-eb-mservice", new Object[0]));
            return;
        }

        Map<String, Object> param = (Map<String, Object>) JSONUtils.parse(paramStr, Map.class);
        Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "RuleExecCaseService", "executeRuleExecCase", new Object[]{param});

        if (result instanceof ApiResult) {
            ApiResult apiResult = (ApiResult) result;
            if (apiResult.getSuccess()) {
                this.getView().showSuccessNotification(apiResult.getMessage());
            } else {
                this.getView().showTipNotification(apiResult.getMessage());
            }
        }

    }

    /**
     * 生成规则执行方案
     */
    private void createRuleCase() {
        // Rule ids are taken in grid row order, which is the order getRuleExecSeq wrote, so the
        // case follows dependency order. An empty grid raises a business exception before the
        // service is called.
        Long model = this.getModelId();
        Long bizModel = this.getBussModelId();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            throw new KDBizException(ResManager.loadKDString("无可生成执行方案的规则，请检查。", "RuleManagePlugin3_59", "epm-eb-formplugin", new Object[0]));
        }

        List<Long> bizRuleIds = entryEntity.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());

        RuleCaseService.getInstance().createExecCaseByOrder(bizRuleIds, model, bizModel);
        this.getView().showSuccessNotification(ResManager.loadKDString("生成规则执行方案成功", "BizRuleManagePlatformPlugin_6", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * 获取并解析规则范围
     */
    private void getRuleRange(){
        // Works against the local rule cache of the business model: selected rule ids absent from
        // the cached list are dropped by the filter, so a selection holding only such rules writes
        // an empty string.
        long bussModelId = getBussModelId();
        List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId).getRuleDtoList();
        if(allEnableRuleDto.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("无已发布规则", "BizRuleManagePlatformPlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        DynamicObjectCollection mulRules = (DynamicObjectCollection) this.getModel().getValue(MUL_RULE);

        if (mulRules == null || mulRules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择规则", "BizRuleManagePlatformPlugin_4", "epm-eb-formplugin", new Object[0]));
        } else {
            // Multi-select basedata rows hold the picked rule under fbasedataid, whose id is
            // collected.
            Set<Long> mulRuleIds = mulRules.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
            List<RuleDto> mulRuleDtoList = allEnableRuleDto.stream().filter(e -> mulRuleIds.contains(e.getId())).collect(Collectors.toList());
            StringBuilder stringBuilder = new StringBuilder();
            for(RuleDto ruleDto:mulRuleDtoList){
                stringBuilder.append(JSONUtils.toString(ruleDto)).append("\n");
            }

            this.getModel().setValue(RULE_RANGE_JSON, stringBuilder.toString());
            this.getView().showSuccessNotification(ResManager.loadKDString("解析规则范围成功", "BizRuleManagePlatformPlugin_5", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Builds a dependency DAG over the cached rules and sorts it layer by layer. Each pass takes
     * every node with no incoming edge, appends it and removes it from the graph, which frees the
     * next layer. Example: with edges A→B and A→C, the first pass yields A and the second yields B
     * and C in set order.
     */
    private void getRuleExecSeq(){
        long bussModelId = getBussModelId();
        List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId).getRuleDtoList();
        if(allEnableRuleDto.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("无已发布规则", "BizRuleManagePlatformPlugin_3", "epm-eb-formplugin", new Object[0]));
        }


        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
        List<GraphNode> sortList = Lists.newArrayList();
        // 逐层取出零入度节点，得到规则执行顺序
        while (!graph.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(graph);
            sortList.addAll(zeroNodes);
            zeroNodes.forEach(graph::removeNode);
        }

        List<String> collect = sortList.stream().map(GraphNode::getNodeNumber).collect(Collectors.toList());
        // The newline-joined numbers go to the text field, and the grid is then emptied and
        // rebuilt with one row per node in the same order.
        this.getModel().setValue(RULE_EXEC_SEQ_JSON, StringUtils.join(collect, "\n"));

        // 删除单据体
        this.getModel().deleteEntryData("entryentity");

        IDataModel dataModel = this.getModel();
        // Rows are filled with the model in init mode between beginInit and endInit, and
        // updateView then pushes the rebuilt grid to the client.
        dataModel.beginInit();
        for (GraphNode obj : sortList) {
            int newRowIndex = dataModel.createNewEntryRow("entryentity");
            dataModel.setValue(RULE_NUMBER, obj.getNodeNumber(), newRowIndex);
            dataModel.setValue(RULE_NAME, obj.getNodeName(), newRowIndex);
            dataModel.setValue(RULE_ID, obj.getNodeId(), newRowIndex);

        }

        dataModel.endInit();
        this.getView().updateView("entryentity");
        this.getView().showSuccessNotification(ResManager.loadKDString("获取规则执行顺序成功", "BizRuleManagePlatformPlugin_2", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Runs the scope-overlap check for each business model of the selected model, passing the
     * rules that listRule returns with true as its second argument. This method shows no message
     * itself, so feedback comes from RuleUtils or from an exception caught in itemClick.
     */
    private void checkRuleScope() {
        Long modelId = this.getModelId();
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
        if (CollectionUtils.isEmpty(bizmodelIds)) {
            return;
        }

        for (Long bussModelId : bizmodelIds) {
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bussModelId, true, null);
            RuleUtils.checkScopeOfApplicationOverlap(ruleDtoList, null);

        }

    }

    /**
     * 删除多维锁定规则
     */
    private void delLockRule() {

        // The selected model's cache is obtained or created and handed to DataLockService together
        // with the business model id.
        Long modelId = this.getModelId();
        Long bizModel = this.getBussModelId();
        //引用缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DataLockService.getInstance().dropLockRule(bizModel, modelCache);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除多维锁定规则成功。", "BizRuleManagePlatformPlugin_7", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Every action except execRuleCase calls this or getModelId first, so a missing selection
     * stops the action with a business exception.
     */
    private long getBussModelId() {
        DynamicObject bussModel = (DynamicObject) this.getModel().getValue(BUSS_MODEL);

        if (bussModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "BizRuleManagePlatformPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            return bussModel.getLong("id");
        }

    }

    /**
     * Clears results derived from an earlier selection. A model change clears the business model,
     * the sequence text, the grid, the rule selection and the range text. A business model change
     * clears all of those except the business model itself, and a rule selection change clears
     * only the range text.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String nameString = e.getProperty().getName();

        switch(nameString){
            case MODEL:
                //切换体系，清空有值的字段
                this.getModel().setValue(BUSS_MODEL, null);
                this.getModel().setValue(RULE_EXEC_SEQ_JSON, null);
                this.getModel().deleteEntryData("entryentity");
                this.getModel().setValue(MUL_RULE, null);
                this.getModel().setValue(RULE_RANGE_JSON, null);
                break;
            case BUSS_MODEL:
                this.getModel().setValue(RULE_EXEC_SEQ_JSON, null);
                this.getModel().deleteEntryData("entryentity");
                this.getModel().setValue(MUL_RULE, null);
                this.getModel().setValue(RULE_RANGE_JSON, null);
                break;
            case MUL_RULE:
                this.getModel().setValue(RULE_RANGE_JSON, null);
            default:
        }

    }

    /**
     * getModelId and getBussModelId throw when nothing is chosen, so the business model picker
     * needs a model and the rule picker needs both before they open.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // 设置体系过滤
            PluginUtils.setModelFilter(e, getView());

        } else if (BUSS_MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Filters already on the business model field are kept and the model filter is
            // appended; when the field has none, a new list is made.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSS_MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }

            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

        } else if(MUL_RULE.equals(key)){
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and(new QFilter("bizctrlrange", "=", this.getBussModelId()));
            qFilter.and(new QFilter("status", "=", "1"));
            // The combined filter, limited to rules whose status is "1", replaces the list filter
            // parameter's own filter.
            showParameter.getListFilterParameter().setFilter(qFilter);

        }

    }

    /**
     * 获取所选体系id
     */
    @Override
    public Long getModelId() {
        // Overrides the base lookup to read this form's model field, throwing rather than
        // returning null.
        DynamicObject model = this.getSelModel();
        if (model != null) {
            return model.getLong("id");
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BizRuleManagePlatformPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 获取 选择的体系
     */
    public DynamicObject getSelModel() {
        // Returns null both when nothing is chosen and when the field value is not a
        // DynamicObject.
        Object obj = this.getModel().getValue("model");
        if (obj instanceof DynamicObject) {
            return (DynamicObject)obj;
        } else {
            return null;
        }
    }


}
