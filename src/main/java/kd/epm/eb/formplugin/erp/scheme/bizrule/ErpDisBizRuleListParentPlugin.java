/*
 * Business-rule list for a distribution scheme. getErpRuleContext derives, once per page, the
 * rules and rule sets that match the scheme's selected view members, and caches them. The left
 * tree is built either from those rule sets or from the scheme's templates. In both cases the
 * first node is focused and a click is replayed so the bill list refreshes. preview takes the
 * focused rule, rewrites its use scope from the selected members, and opens it in the rule editor
 * in preview mode.
 */
package kd.epm.eb.formplugin.erp.scheme.bizrule;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpRuleContext;
import kd.epm.eb.business.erp.dto.ErpRuleParseDto;
import kd.epm.eb.business.erp.helper.ErpRuleBusinessHelper;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.business.erp.service.ErpRuleFormpluginServiceInterface;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.helper.rule.RuleHelper;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.erp.helper.ErpViewHelper;
import kd.epm.eb.formplugin.erp.scheme.AbstractErpOtherBaseDataFormPlugin;
import kd.epm.eb.formplugin.erp.service.ErpRuleFormpluginService;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ErpDisBizRuleListParentPlugin extends AbstractErpOtherBaseDataFormPlugin {
    public ErpRuleContext getErpRuleContext() {
        // A cached context is returned as is, so the rule parsing below runs at most once per page
        // cache.
        ErpRuleContext erpRuleContext = CacheUtils.get(this.getPageCache(), ErpRuleContext.class);
        if (erpRuleContext != null) {
            return erpRuleContext;
        }
        erpRuleContext = new ErpRuleContext();
        DisSchemeContext schemeContext = getSchemeContext();
        Map<String, Map<Long, Set<Member>>> selectedMemberIdMap = schemeContext.getSelectedViewMembers();
        // With no selected view members, the context stays empty and no show-rule or dataset ids
        // are set.
        if (MapUtils.isNotEmpty(selectedMemberIdMap)) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            ErpRuleParseDto erpRuleParseDto = ErpRuleFormpluginServiceInterface.getInstance()
                    .getErpRuleParseDto(schemeContext,selectedMemberIdMap, modelCacheHelper);
            Map<Long, SimpleObject> afterPredicateRuleSimpleObjectMap = erpRuleParseDto.getAfterPredicateRuleSimpleObjectMap();
            if (MapUtils.isNotEmpty(afterPredicateRuleSimpleObjectMap)) {
                // The ids of the rules left in the after-predicate map become the shown rules.
                // Their rule-set ids are then queried from those ids.
                erpRuleContext.setShowRuleIdSet(afterPredicateRuleSimpleObjectMap.keySet());
                // 查询规则集
                erpRuleContext.setDatasetIdLongSet(ErpRuleBusinessService.getInstance().getRuleDatasetIdLongSet(erpRuleContext.getShowRuleIdSet()));
            }
        }
        // The context is cached even when empty, so later calls also skip recomputation.
        CacheUtils.put(this.getPageCache(), erpRuleContext);
        return erpRuleContext;
    }
    /**
     * 构建规则集
     */
    public void buildDatasetTree() {
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW_AP);
        // 销毁原来的树
        treeView.deleteAllNodes();
        this.getPageCache().remove(TREE_CACHE);
        // The root is built from the dataset ids of the cached rule context.
        TreeNode datasetTreeNode = ErpRuleBusinessHelper.buildDatasetNode(getErpRuleContext().getDatasetIdLongSet());
        treeView.updateNode(datasetTreeNode);
        treeView.addNode(datasetTreeNode);
        treeView.expand(datasetTreeNode.getId());

        List<TreeNode> childrenTreeNodeList = datasetTreeNode.getChildren();
        if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            TreeNode focusTreeNode = childrenTreeNodeList.get(0);
            ErpViewHelper.focusTreeNode(treeView, focusTreeNode, this.getPageCache());
            // Unlike buildLeftTree, the click is always replayed here. While it runs, TREE_CACHE
            // has been removed, so getCurrentNode returns null during that click.
            this.treeNodeClick(new TreeNodeEvent(this.getControl(TREE_VIEW_AP), focusTreeNode.getParentid(),
                    focusTreeNode.getId()));
        }
        // The dataset tree is cached only after the click, which reverses the order used in
        // buildLeftTree.
        this.getPageCache().put(TREE_CACHE, NewGzipUtils.compressToBase64(datasetTreeNode));
    }
    /**
     * 构建模板树
     */
    public void buildTemplateTree() {
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW_AP);
        // 销毁原来的树
        treeView.deleteAllNodes();
        this.getPageCache().remove(TREE_CACHE);
        // The template root is built from the model id and the selected template ids of the scheme
        // context.
        TreeNode templateTreeNode = BudgetFormHelper.buildTemplateRootNode(getModelId(),getDisTemplateIds());
        treeView.updateNode(templateTreeNode);
        treeView.addNode(templateTreeNode);

        List<TreeNode> childrenTreeNodeList = templateTreeNode.getChildren();
        // When templates exist, the first child is expanded, focused and clicked. Otherwise the
        // root itself is expanded, focused and clicked, so the list is refreshed in both cases.
        if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            TreeNode focusTreeNode = childrenTreeNodeList.get(0);
            treeView.expand(focusTreeNode.getId());
            ErpViewHelper.focusTreeNode(treeView, focusTreeNode, this.getPageCache());

            this.treeNodeClick(new TreeNodeEvent(this.getControl(TREE_VIEW_AP),
                    focusTreeNode.getParentid(), focusTreeNode.getId()));
        }else{
            treeView.expand(templateTreeNode.getId());
            ErpViewHelper.focusTreeNode(treeView, templateTreeNode, this.getPageCache());
            this.treeNodeClick(new TreeNodeEvent(this.getControl(TREE_VIEW_AP),
                    templateTreeNode.getParentid(), templateTreeNode.getId()));
        }
        this.getPageCache().put(TREE_CACHE, NewGzipUtils.compressToBase64(templateTreeNode));
    }

    @Override
    public void refreshList(){
        // The control is null-checked before refresh, so a form without this list skips the
        // refresh.
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        if(billList != null){
            billList.refresh();
        }
    }
    /**
     * 预览执行
     */
    public void preview() {

        // The rule previewed is the bill list's focused row. The first queried row is used, and a
        // missing rule shows a tip instead.
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // The focused row's primary key is converted to a Long rule id.
        Long ruleIdLong = ObjUtils.getLong(billList.getFocusRowPkId());
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLong));
        // When the query returns no rows, a tip asks the user to select a business rule and the
        // preview stops.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条业务规则。", "RelationGraphPlugin_1", "epm-eb-formplugin"));
            return;
        }
        RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(0);
        // 1 封装预览id name numb
        SimpleObject bizDataInfo = new SimpleObject(IDUtils.toLong(ruleManageRowPojo.getIdString()), ruleManageRowPojo.getNameString(), ruleManageRowPojo.getNumberString());


        // 2 替换值 -> 使用范围

        // 2-1 先查询使用范围f7值 然后替换
        EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fusescope").whereEqual("fid",ruleIdLong).getTarget();
        // The rule's stored use-scope string is turned into formula conditions that are replaced
        // using the scheme's selected view members and the rule's id, name and number.
        List<FormulaCondition> replaceFormulaConditionList = ErpRuleFormpluginService.getInstance().getReplaceFormulaConditionList(getIModelCacheHelper(),getSelectedViewMembers(),bizDataInfo,ebBizruleset.getUsescopeString());


        // Builds a lookup from each range's index, written as a string, to its enum. For example,
        // an index of 3 is keyed as "3". Collectors.toMap throws IllegalStateException if two
        // values share an index.
        Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(rangeEnum -> String.valueOf(rangeEnum.getIndex()), rangeEnum -> rangeEnum));

        Long modelIdLong = getModelId();
        // 查询期间变量
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelIdLong);
        // 查询维度视图
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong);

        // The replaced conditions are converted to range pojos, using the model's period variables
        // and its dimension view map to resolve members.
        List<RuleRangePojo> ruleRangePojoList = RuleManageQueryOp.getRuleRangePojoList(getIModelCacheHelper(), replaceFormulaConditionList, rangeEnumMap, ebPeriodvariableList, dimViewMap);

        // The new ranges are set on the row, and the preview model holds this single row only.
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleManageRowPojo));
        checkAndOpenRule(modelPojo);
    }

    public void checkAndOpenRule(ModelPojo modelPojo) {
        OpenRulePojo openRulePojo = new OpenRulePojo();
        // 预览类型
        openRulePojo.setTypeString(OpenRulePojoTypeEnum.PREVIEW.name());
        openRulePojo.setPreviewModelPojo(modelPojo);
        // 检查和组装
        RuleUtils.checkAndReorganize(openRulePojo, modelPojo);
        // 打开规则
        RuleUtils.openRule(getView(), openRulePojo);
    }
}
