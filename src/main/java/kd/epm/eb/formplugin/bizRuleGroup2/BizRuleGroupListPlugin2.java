/*
 * Drives the business-rule list page of a budget model: it handles toolbar clicks, hyperlinks,
 * button clicks, confirm dialogs and the close callbacks of the child forms it opens. Most toolbar
 * actions read primary keys from the "billlistap" list's selected rows, run permission, batch,
 * status or reference checks through helper utilities, and then open a child form, start a
 * background job or change rules directly. Results come back through closedCallBack, keyed by the
 * action id given to each CloseCallBack, and through confirmCallBack for deletion. Cancel-release
 * and delete both run under a lock keyed by the RuleManagePlugin3 class name plus the model id,
 * which the force-unlock button can clear. Each time the list data provider is about to be
 * created, rules with an empty defined config are backfilled first, and then a provider bound to
 * the current model and business model is installed.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.api.ReturnAndCloseEnum;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojoTypeEnum;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListPageContextPojo;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListUtils;
import kd.epm.eb.formplugin.rulebatch.RuleBatchUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则列表界面插件
 */
public class BizRuleGroupListPlugin2 extends BizRuleGroupList2 implements RuleGroupListPlugin2Constant {

    /**
     * Shared logger; it records failures during cancel-release and per-rule errors while
     * recomputing magnification.
     */
    private static Log log = LogFactory.getLog(BizRuleGroupListPlugin2.class);

    /**
     * Column key read from each eb_bizruleset row when deciding whether that rule still needs a
     * defined config.
     */
    private static final String DEFINED_CONFIG = "definedconfig";


    /**
     * Sets formPlugin and dataModel before super.initialize() runs, so base initialization that
     * uses them sees this plugin and its model. It then hooks the quick-search event of the filter
     * row, and any failure goes to dealException instead of breaking the page.
     */
    @Override
    public void initialize() {
        try {
            formPlugin = this;
            dataModel = this.getModel();
            super.initialize();
            // 添加过滤器行的快速过滤事件
            FilterContainer fc = this.getControl("filtercontainerule");
            // The filter container is optional on the form; without it no search listener is
            // registered and the cached search filters are never written here.
            if (null != fc) {
                fc.getContext();
                // Binds the filter row to the rule entity so its filter fields resolve against
                // eb_bizruleset.
                fc.setBillFormId("eb_bizruleset");
                // On each search the advanced and fast filters are merged, serialized to Base64
                // into the page cache under "searchFilters", and only then is the list refreshed,
                // so the stored filters are already in place when the reload starts.
                fc.addSearchClickListener(event -> {
                    FilterParameter filterParameter = event.getFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    List<QFilter> fastQFilters = event.getFastQFilters();
                    // Fast filters are appended to the same list returned by getQFilters, so one
                    // serialized list holds both kinds.
                    qFilters.addAll(fastQFilters);
                    getPageCache().put("searchFilters", SerializationUtils.serializeToBase64(qFilters));
                    this.refreshBillList();
                });
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#initialize", e);
        }

    }

    /**
     * Dispatches toolbar items by key. Most branches run inside LambdaUtils.run, and any exception
     * that reaches the outer catch is passed to dealException tagged with this method name.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            // The base class handles the click first, so its own toolbar keys are processed before
            // this switch.
            super.itemClick(evt);
            String key = evt.getItemKey();
            BillList billList = this.getControl("billlistap");
            this.getPageCache().get("KEY_MODEL_ID");
            switch (key) {
                // New-rule mode needs no selection; the editor is opened with only the model and
                // business model ids.
                case "bar_add":
                    //新增
                    LambdaUtils.run(() -> {
                        OpenRulePojo openRulePojo = new OpenRulePojo();
                        openRulePojo.setTypeString(OpenRulePojoTypeEnum.NEW.name());
                        openRulePojo.setModelIdLong(this.getModelId());
                        openRulePojo.setBusinessModelIdLong(this.getBizModelId());
                        RuleUtils.openRule(this.getView(), openRulePojo);
                    });
                    break;
                // Edit needs at least one selected row. The ids are turned into rule numbers for
                // the modify-permission check, and the editor is then opened in EDIT mode with the
                // id list only.
                case "bar_edit":
                    //编辑
                    LambdaUtils.run(() -> {
                        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                        if (listSelectedRowCollection != null && listSelectedRowCollection.size() != 0) {
                            List<Long> ruleIdLongList = listSelectedRowCollection.stream()
                                    .map(item -> ObjUtils.getLong(item.getPrimaryKeyValue()))
                                    .collect(Collectors.toList());
                            // Only fnumber is fetched, because the rule numbers are all the
                            // permission check needs.
                            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                    .field(new String[]{"fnumber"})
                                    .whereIn("fid", ruleIdLongList)
                                    .toRowList();
                            // If none of the selected ids exist in the table any more, the click
                            // ends silently with no tip.
                            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                                return;
                            }
                            List<String> ruleNumberStringList = ebBizrulesetList.stream()
                                    .map(item -> item.getNumberString())
                                    .collect(Collectors.toList());
                            // 检查是否有修改权限
                            ErpRuleBusinessService.getInstance().checkModifyControlRule(this.getModelId(), ruleNumberStringList);
                            OpenRulePojo openRulePojo = new OpenRulePojo();
                            openRulePojo.setRuleIdLongList(ruleIdLongList);
                            openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
                            RuleUtils.openRule(this.getView(), openRulePojo);
                            return;
                        }
                        // Reached only when nothing is selected, because the non-empty branch
                        // always returns before this line.
                        this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                    });
                    break;
                // Delete runs a chain of checks before asking for confirmation: selection,
                // rule-batch check, delete permission, published status and references. The rows
                // are removed only later, in confirmCallBack, after the user confirms.
                case "bar_delete":
                    // 删除规则
                    LambdaUtils.run(() -> {
                        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleGroupListPlugin2_4", "epm-eb-formplugin"));
                            return;
                        }
                        // A Set is used so that duplicate keys in the selection collapse to one
                        // id.
                        Set<Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());

                        //获取选中行对应的业务规则
                        List<EbBizruleset> ebBizrulesetList = RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
                        // An empty result from the batch check ends the action without a message.
                        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                            return;
                        }

                        List<String> ruleNumberStringList = ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toList());
                        // 检查是否有删除权限
                        ErpRuleBusinessService.getInstance().checkDeleteControlRule(this.getModelId(), ruleNumberStringList);

                        //发布状态的规则不可删除
                        List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
                        // A single published (ENABLE) rule aborts the whole delete. Its numbers
                        // are joined with commas, so rules R01 and R02 give "R01,R02" in the error
                        // text.
                        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                            String cententString = enableEbBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("发布状态的规则“%1”无法直接删除。", "BizRuleGroupListPlugin2_45", "epm-eb-formplugin", cententString));
                        }

                        // Builds a reference check for the selected ids as RULE members of this
                        // model, with 0L as the second argument. If anything refers to them, the
                        // details are shown and no confirm dialog follows.
                        CheckQuote checkQuote = QuoteBuilder.build(this.getModelId(), 0L, ruleIdLongSet, MemberTypeEnum.RULE);
                        QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
                        if (check.isHasQuote()) {
                            //提示 规则已被引用，不可删除
                            getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除。", "DimDeleteAction_1", "epm-eb-formplugin"), check.getMsg(), MessageTypes.Default);
                            return;
                        }

                        // The callback id "deletebizrule_comfirm" routes the user's answer to the
                        // matching case in confirmCallBack.
                        this.getView().showConfirm(
                                ResManager.loadKDString("确认删除？", "BizRuleGroupListPlugin2_5", "epm-eb-formplugin"),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("deletebizrule_comfirm", this)
                        );
                    });
                    break;
                // Refresh resets the filter instead of calling refreshAll directly.
                case "bar_refresh":
                    resetFilter();
                    break;
                // Both keys start the same background job for rule dependency upgrade; its result
                // returns under "bar_updaterule".
                case "bar_updaterule":
                case "bar_updaterule1":
                    //升级规则依赖
                    updateRuleRelation();
                    break;
                // Both keys start the old-rule upgrade job; its result returns under
                // "bar_updateold".
                case "bar_updateold":
                case "bar_updateold1":
                    //升级旧规则
                    updateOldRule();
                    break;
                case "bar_graphlog":
                    showGraphLog();
                    break;
                // Both keys run the same case-execution handler.
                case "bar_executecase2":
                case "bar_executecase22":
                    executeCase();
                    break;
                case "bar_executecaseold":
                    executeCaseOld();
                    break;
                // Both keys show the same instance log.
                case "bar_executeinstance":
                case "bar_executeinstance1":
                    showInstanLog();
                    break;

                // The relation graph works on exactly one rule; zero rows or more than one shows
                // the same tip.
                case "relation_graph":
                case "relation_graph1":
                    //规则关系图
                    LambdaUtils.run(() -> {
                        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                        if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择一条业务规则。", "RelationGraphPlugin_1", "epm-eb-formplugin"));
                            return;
                        }
                        ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
                        RelationGraphService.openRelationGraphByRuleIdLong(this.getView(), ObjUtils.getLong(listSelectedRow.getPrimaryKeyValue()));
                    });
                    break;
                // Releases the model-level lock that cancel-release and delete hold, with no
                // selection or confirmation, so a lock left behind on this model can be cleared.
                case "force_unlock":
                    //解锁
                    LockUtils.forceUnlock(RuleManagePlugin3.class.getName() + this.getModelId());
                    break;
                case "variable_set":
                    //变量设置
                    showVariableSetFrom();
                    break;
                case "check_ruleenlarge":
                    // Checks rule magnification for the whole model and needs no selected rows.
                    RuleUtils.checkRuleEnlarge(this.getView(), this.getModelId());
                    break;
                // Release checks selection, batch membership and modify permission, then opens the
                // release form. Its result comes back to closedCallBack under
                // "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING". This branch takes no
                // lock.
                case "btn_release":
                    //发布规则
                    LambdaUtils.run(() -> {
                        BillList ruleBillList = this.getControl("billlistap");
                        if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            return;
                        }
                        List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        //获取选中行对应的业务规则
                        List<EbBizruleset> ebBizrulesetList = RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);

                        // 检查是否有修改权限
                        List<String> ruleNumberStringList = ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toList());
                        // The permission check uses the numbers of the rules returned by the batch
                        // check.
                        ErpRuleBusinessService.getInstance().checkModifyControlRule(this.getModelId(), ruleNumberStringList);

                        RuleReleaseUtils.openRuleReleasePlugin(this.getView(), ruleIdLongList, new CloseCallBack(this, "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));

                    });
                    break;
                // Cancel-release repeats the modify-permission check by rule number and then hands
                // off to cancelRelease under the model lock.
                case "btn_cancel_release":
                    //取消发布
                    LambdaUtils.run(() -> {
                        BillList ruleBillList = this.getControl("billlistap");
                        if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            return;
                        }

                        List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                .field(new String[]{"fnumber"})
                                .whereIn("fid", ruleIdLongList)
                                .toRowList();
                        // Selected ids with no row in the table end the action silently, before
                        // the permission check and the lock.
                        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                            return;
                        }
                        List<String> ruleNumberStringList = ebBizrulesetList.stream()
                                .map(item -> item.getNumberString())
                                .collect(Collectors.toList());
                        ErpRuleBusinessService.getInstance().checkModifyControlRule(this.getModelId(), ruleNumberStringList);

                        // The lock key is the same one used by deletion in confirmCallBack, so the
                        // two cannot run at the same time for one model.
                        LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () ->
                                this.cancelRelease(ruleBillList));

                    });
                    break;
                // Copy opens the rule editor in COPY mode with the selected ids and both model
                // ids.
                case "btn_copy_rule":
                    //复制规则
                    LambdaUtils.run(() -> {
                        BillList ruleBillList = this.getControl("billlistap");
                        if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            return;
                        }
                        List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        // Called only for its checks; the returned rule list is not used in this
                        // branch.
                        RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
                        OpenRulePojo openRulePojo = new OpenRulePojo();
                        openRulePojo.setTypeString(OpenRulePojoTypeEnum.COPY.name());
                        openRulePojo.setRuleIdLongList(ruleIdLongList);
                        openRulePojo.setModelIdLong(this.getModelId());
                        openRulePojo.setBusinessModelIdLong(this.getBizModelId());
                        RuleUtils.openRule(this.getView(), openRulePojo);
                    });
                    break;
                // Clears the mutex adjustment groups of the selected rules in this model, then
                // shows a success toast.
                case "remove_mutex":
                    //清除互斥调整组
                    LambdaUtils.run(() -> {
                        BillList ruleBillList = this.getControl("billlistap");
                        if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            return;
                        }
                        List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        RuleUtils.removeRuleMutexPojoList(this.getModelId(), ruleIdLongList);
                        this.getView().showSuccessNotification(ResManager.loadKDString("清除成功", "RuleManagePlugin3_38", "epm-eb-formplugin"));
                    });
                    break;
                // Opens the rule-batch list for this model. Its close key "rule_batch" has no case
                // of its own in closedCallBack, so it falls to the default branch, which clears
                // the tree cache and refreshes.
                case "rule_batch":
                    //规则批次
                    LambdaUtils.run(() -> {
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = new RuleBatchListPageContextPojo();
                        ruleBatchListPageContextPojo.setModelIdLong(this.getModelId());
                        RuleBatchListUtils.open(this.getView(), ruleBatchListPageContextPojo, new CloseCallBack(this, "rule_batch"));
                    });
                    break;
                // The filter reset and success toast run only if updateExpand returns normally; an
                // exception jumps to the outer catch instead.
                case "update_expand":
                    //更新放大倍数
                    this.updateExpand();
                    this.resetFilter();
                    this.getView().showSuccessNotification(ResManager.loadKDString("更新规则放大倍数成功。", "BizRuleGroupListPlugin2_62", "epm-eb-formplugin"));
                    break;
                // The "no overlap" message is shown whenever checkRuleScope returns without an
                // exception.
                case "check_scope":
                    //检查规则范围
                    this.checkRuleScope();
                    this.getView().showSuccessNotification(ResManager.loadKDString("规则范围没有重叠。", "BizRuleGroupListPlugin2_63", "epm-eb-formplugin"));
                    break;
                // Removes the model's variable cache entry; for model 100 the key is
                // "rule_variable_key_100".
                case "remove_variable":
                    //清除变量
                    Cache.get().remove("rule_variable_key_" + this.getModelId());
                    this.getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "RuleManagePlugin3_63", "epm-eb-formplugin"));
                    break;
                // Paging settings, real-number calculation and the algo parameters all go through
                // openRuleParamEditPage, and each close key matches a case in closedCallBack.
                case "shrek_page_type":
                    //分页设置
                    this.openShrekPageType();
                    break;
                case "shrek_realnumcalc":
                    //多维实数计算
                    this.openShrekRealNumCalc();
                    break;
                case "algoexecolaprule":
                    this.algoExecOlapRule();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#itemClick", e);
        }
    }

    /**
     * 打开algo执行规则参数设置
     */
    private void algoExecOlapRule() {
        // Uses "algoexecolaprule" as the close key, which closedCallBack maps to its own success
        // message.
        this.openRuleParamEditPage("eb_algoexecolaprule", "algoexecolaprule");
    }

    /**
     * 打开规则参数编辑页面
     *
     * @param formId         表单id
     * @param closeBackKey   回调key
     */
    private void openRuleParamEditPage(String formId, String closeBackKey) {
        BillList ruleBillList = this.getControl("billlistap");
        if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
            return;
        }
        ListSelectedRowCollection listSelectedRowCollection = ruleBillList.getSelectedRows();
        List<Long> ruleIdLongList = listSelectedRowCollection.stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());

        FormShowParameter showP = new FormShowParameter();
        showP.setFormId(formId);
        showP.getOpenStyle().setShowType(ShowType.Modal);
        showP.setCustomParam("ruleIds", SerializationUtils.toJsonString(ruleIdLongList));
        showP.setCustomParam("bizModelId", this.getBizModelId());
        showP.setCloseCallBack(new CloseCallBack(this, closeBackKey));
        this.getView().showForm(showP);
    }

    /**
     * 打开多维实数计算页面
     */
    private void openShrekRealNumCalc() {
        // Its close key "shrek_realnumcalc" is handled by closeCallRuleParamEdit in
        // closedCallBack.
        this.openRuleParamEditPage("eb_shrekrealnumcalc", "shrek_realnumcalc");
    }

    /**
     * 打开shrek分页页面
     */
    private void openShrekPageType() {
        // Its close key "shrek_page_type" is handled by closeCallRuleParamEdit in closedCallBack.
        this.openRuleParamEditPage("eb_shrekpagetype", "shrek_page_type");
    }

    /**
     * Runs under the model lock. It re-reads the selection, runs the batch check, collects the
     * numbers of selected rules whose status is "1", cancels release inside a transaction, and
     * then writes the operation log, shows a tip and refreshes.
     */
    private void cancelRelease(BillList ruleBillList) {
        List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
        RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
        QFilter qFilter = new QFilter("id", "in", ruleIdLongList);
        qFilter.and("status", "=", "1");
        // The numbers are read before the cancel runs, filtered on status "1", and used as both
        // the log subject and the format argument.
        String ruleNumStr = RuleUtils.getRuleNumStr(qFilter);
        //代码块启用事务  需要出异常回滚数据，外部没事务自行增加事务
        try (TXHandle tx = TX.required()) {
            try {
                // On any exception the transaction is marked for rollback, the error is logged,
                // and it is rethrown as KDBizException with the same message, so the log, tip and
                // refresh below are skipped.
                RuleUtils.cancelRelease(ruleIdLongList);
            } catch (Exception e) {
                //回滚
                tx.markRollback();
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }


        // The log line is written only after the transaction block ends without an exception.
        MultiLangEnumBridge opdesc = new MultiLangEnumBridge("规则：%s取消发布成功",
                "RuleReleasePlugin_16", "epm-eb-formplugin");
        this.writeLog(
                ruleNumStr
                , "cancelPublish"
                , new MultiLangEnumBridge("取消发布", "RuleReleasePlugin_15", "epm-eb-formplugin")
                , opdesc
                , new String[]{ruleNumStr}
        );

        this.getView().showTipNotification(ResManager.loadKDString("取消发布成功", "RuleManagePlugin3_23", "epm-eb-formplugin"));
        this.refreshAll();
    }

    /**
     * Starts the old-rule upgrade as a background job that gets the model id. The job's close
     * event returns under "bar_updateold", where closeCallBack2Task reads its status.
     */
    private void updateOldRule() {
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("modelId", this.getModelId());

        String taskClassName = "kd.epm.eb.formplugin.bizRuleGroup2.UpdateOldRuleTask";
        String caption = ResManager.loadKDString("升级旧规则", "BizRuleGroupListPlugin2_53", "epm-eb-formplugin");
        CloseCallBack closeCallBack = new CloseCallBack(this, "bar_updateold");
        // RuleUtils builds the job form from the parameter map, task class name, caption and
        // callback; JobForm.dispatch then shows it from this view.
        JobFormInfo jobFormInfo = RuleUtils.getJobFormInfo(paramMap, taskClassName, caption, closeCallBack);
        JobForm.dispatch(jobFormInfo, this.getView());
    }


    /**
     * Starts the dependency-upgrade task in the background with the model id; its completion is
     * handled in closedCallBack under "bar_updaterule".
     */
    private void updateRuleRelation() {
        //升级规则依赖,后台处理
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("modelId", this.getModelId());

        String taskClassName = "kd.epm.eb.formplugin.bizRuleGroup2.UpdateRuleRelationTask";
        String caption = ResManager.loadKDString("升级规则依赖", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin");
        CloseCallBack closeCallBack = new CloseCallBack(this, "bar_updaterule");
        JobFormInfo jobFormInfo = RuleUtils.getJobFormInfo(paramMap, taskClassName, caption, closeCallBack);
        JobForm.dispatch(jobFormInfo, this.getView());

    }

    /**
     * Recomputes the expand column for every rule of the current business model. It maps each rule
     * id to its magnification as a long, or 0 when there is no enlarge data or computing it fails,
     * and then saves all loaded rows with ORM save.
     */
    private void updateExpand() {
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(this.getBizModelId(), null, null);
        // If the rule service returns no rules, nothing is loaded or saved, so existing expand
        // values stay as they are.
        if (CollectionUtils.isEmpty(ruleDtoList)) {
            return;
        }
        // Rows are chosen by bizctrlrange equal to the business model id, and only id and expand
        // are loaded, since expand is the only field written back.
        DynamicObject[] rules = BusinessDataServiceHelper.load("eb_bizruleset", "id,expand", new QFilter[]{
                new QFilter("bizctrlrange", "=", this.getBizModelId())
        });
        final Map<Long, Long> ruleExpandMap = new HashMap<>(16);
        for (RuleDto ruleDto : ruleDtoList) {
            try {
                RuleEnlargePojo ruleEnlargePojo = RuleUtils.getRuleEnlargePojo(ruleDto);
                if (ruleEnlargePojo != null) {
                    // Example: rule 11 with a magnification of 1000 maps to 11→1000. Rule 12,
                    // whose computation throws, is logged with its number and maps to 12→0.
                    ruleExpandMap.put(ruleDto.getId(), IDUtils.toLong(ruleEnlargePojo.getMagnificationTimesBigInteger()));
                } else {
                    ruleExpandMap.put(ruleDto.getId(), 0L);
                }
            } catch (Exception e) {
                log.error("updateExpandError:" + ruleDto.getNumber(), e);
                ruleExpandMap.put(ruleDto.getId(), 0L);
            }
        }
        for (DynamicObject rule : rules) {
            // A loaded row with no map entry also gets 0, so every loaded row is written.
            rule.set("expand", ruleExpandMap.getOrDefault(rule.getLong("id"), 0L));
        }
        SaveServiceHelper.save(rules);
    }


    /**
     * Lists the business model's rules with true as the second argument and passes them to the
     * overlap check with a null second argument.
     */
    private void checkRuleScope() {
        Long bussModelId = this.getBizModelId();
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bussModelId, true, null);
        RuleUtils.checkScopeOfApplicationOverlap(ruleDtoList, null);
    }

    /**
     * Handles the delete confirmation and the refresh confirmation. Exceptions thrown inside,
     * including the published-rule error, reach dealException.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        try {
            super.confirmCallBack(mbce);
            String callBackId = mbce.getCallBackId();
            switch (callBackId) {
                case "deletebizrule_comfirm":
                    // Any answer other than Yes leaves the rules untouched.
                    if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                        // Deletion runs under the same model lock as cancel-release, so the two
                        // cannot overlap for one model.
                        LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                            BillList billList = this.getControl("billlistap");
                            // The selection is read again at confirm time rather than carried over
                            // from the delete click, so it must still be non-empty here.
                            Set<Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());
                            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                                return;
                            }

                            //校验规则批次内的规则
                            RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
                            // The published-status check is repeated against the database: any
                            // selected rule whose fstatus equals the ENABLE status aborts the
                            // whole delete.
                            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                    .field(new String[]{"fnumber"})
                                    //发布状态的规则不可删除
                                    .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                    .whereIn("fid", ruleIdLongSet)
                                    .toRowList();
                            if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                                String cententString = ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                                throw new KDBizException(ResManager.loadResFormat("发布状态的规则“%1”无法直接删除。", "BizRuleGroupListPlugin2_45", "epm-eb-formplugin", cententString));
                            }

                            QFilter qFilter = new QFilter("id", "in", ruleIdLongSet);
                            // Rule numbers are read before deleteRule runs, so the log can still
                            // name rules that are about to be deleted.
                            String ruleNumStr = RuleUtils.getRuleNumStr(qFilter);
                            RuleUtils.deleteRule(this.getModelId(), ruleIdLongSet);

                            MultiLangEnumBridge opdec = new MultiLangEnumBridge("规则：%s删除成功",
                                    "BizRuleGroupListPlugin2_32", "epm-eb-formplugin");
                            this.writeLog(
                                    ruleNumStr
                                    , "delete"
                                    , new MultiLangEnumBridge("删除", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin")
                                    , opdec
                                    , new String[]{ruleNumStr}
                            );

                            // The list refresh runs before the success toast and only after the
                            // log has been written.
                            this.refreshAll();
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleManagePlugin2_101", "epm-eb-formplugin"));

                        });
                    }
                    break;
                // This confirmation only triggers a full refresh.
                case "refresh_comfirm":
                    this.refreshAll();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#confirmCallBack", e);
        }
    }

    /**
     * Opens the rule editor when a rule number link is clicked, or the rule batch when a batch
     * number link is clicked; errors go to dealException.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        try {
            super.hyperLinkClick(hyperLinkClickEvent);
            String fieldName = hyperLinkClickEvent.getFieldName();
            switch (fieldName) {
                case "rule_number":
                case "number":
                    // Every selected row of the list that raised the event is opened, with the
                    // model id; no open type is set on the request.
                    LambdaUtils.run(() -> {
                        //编辑
                        BillList list = (BillList) hyperLinkClickEvent.getSource();
                        ListSelectedRowCollection selectedRows = list.getSelectedRows();
                        if (CollectionUtils.isEmpty(selectedRows)) {
                            // An empty selection ends the click with no message.
                            return;
                        }
                        List<Long> ruleIdLongList = new ArrayList<>(selectedRows.size());
                        for (ListSelectedRow selectedRow : selectedRows) {
                            ruleIdLongList.add(ObjUtils.getLong(selectedRow.getPrimaryKeyValue()));
                        }
                        OpenRulePojo openRulePojo = new OpenRulePojo();
                        openRulePojo.setModelIdLong(this.getModelId());
                        openRulePojo.setRuleIdLongList(ruleIdLongList);
                        RuleUtils.openRule(this.getView(), openRulePojo);
                    });
                    break;
                case "rulebatch_number":
                    //规则批次编号
                    LambdaUtils.run(() -> {
                        // Uses the focused row rather than the selection, and loads that rule's
                        // batch id and model id.
                        Long primaryKeyLong = ObjUtils.getLong(((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId());
                        EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                                .field(new String[]{"frulebatch", "fmodel"})
                                .whereEqual("fid", primaryKeyLong)
                                .getTarget();
                        // If the rule no longer exists, the list is refreshed instead of opening a
                        // batch.
                        if (ebBizruleset == null) {
                            this.refreshAll();
                            return;
                        }
                        OpenRuleBatchPojo openRuleBatchPojo = new OpenRuleBatchPojo();
                        openRuleBatchPojo.setModelIdLong(ebBizruleset.getModelLong());
                        openRuleBatchPojo.setRuleBatchIdLong(ebBizruleset.getRulebatchLong());
                        // The batch opens in OPEN mode for the rule's own model and batch.
                        openRuleBatchPojo.setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name());
                        RuleBatchUtils.open(this.getView(), openRuleBatchPojo);
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#hyperLinkClick", e);
        }
    }

    /**
     * Routes child-form results by action id. Unknown ids fall to the default branch, which clears
     * the tree cache and refreshes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            super.closedCallBack(evt);
            String actionId = evt.getActionId();
            switch (actionId) {
                case "eb_bizruleset":
                    //刷新
                    this.refreshAll();
                    break;
                case "bizmodelclick":
                    //业务模型关闭回调
                    if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                        if (returnData.size() > 0) {
                            String bizModelId = returnData.get(0).getPrimaryKeyValue().toString();
                            this.getModel().setValue("bizmodel", bizModelId);
                            // The choice is saved as the user's business model for this model,
                            // then the page cache, labels and tree cache are updated, so the
                            // refresh runs after the new selection is stored.
                            UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), Long.parseLong(bizModelId));
                            this.setBizModelCache(bizModelId);
                            this.updateBizModelLabels();
                            this.clearTreeCache();
                            this.refreshAll();
                            // A fresh list context replaces the cached one once the model changes.
                            CacheUtils.put(this.getPageCache(), new BizRuleGroupListContext());
                        }
                    }
                    break;
                case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING":
                    //规则发布完成：发布或者发布并执行
                    LambdaUtils.run(() -> {
                        // The release form returns a JSON string; if it is blank, or the parsed
                        // object has no type, nothing happens.
                        String jsonString = ObjUtils.getString(evt.getReturnData());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }

                        ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                        if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                            return;
                        }

                        switch (returnDataToParentPojo.getTypeString()) {
                            case "btn_release":
                                //规则发布完成：发布规则
                                LambdaUtils.run(() -> {
                                    this.clearTreeCache();
                                    this.refreshAll();
                                });
                                break;
                            // After release-and-execute, the list is refreshed and the execution
                            // form is opened with the case parsed from paramString, with no close
                            // callback.
                            case "btn_release_and_execute":
                                //规则发布完成：发布并执行
                                LambdaUtils.run(() -> {
                                    this.clearTreeCache();
                                    this.refreshAll();
                                    ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
                                    ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);
                                });
                                break;
                            default:
                                break;
                        }
                    });
                    break;
                // Batch-modify results are read the same way as release results; only type "btnok"
                // shows the success toast, clears the tree cache and refreshes.
                case "btn_batch_modify":
                    //批量修改
                    LambdaUtils.run(() -> {
                        String jsonString = ObjUtils.getString(evt.getReturnData());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }

                        ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                        if (returnDataToParentPojo == null
                                || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                            return;
                        }

                        if ("btnok".equals(returnDataToParentPojo.getTypeString())) {
                            LambdaUtils.run(() -> {
                                this.getView().showSuccessNotification(ResManager.loadKDString("批量修改成功", "RuleBatchModifyPlugin_8", "epm-eb-formplugin"));
                                this.clearTreeCache();
                                this.refreshAll();

                            });
                        }
                    });
                    break;
                case "bar_updaterule":
                    // closeCallBack2Task returns true when nothing should follow, so the log is
                    // written only when the job reported status "true".
                    if (this.closeCallBack2Task(evt, "bar_updaterule")) {
                        return;
                    }
                    //记录日志
                    this.writeLog("update"
                            , new MultiLangEnumBridge("升级规则依赖", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin")
                            , new MultiLangEnumBridge("规则依赖升级成功。", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin")
                    );
                    break;
                case "bar_updateold":
                    // Same rule as the dependency upgrade, except closeCallBack2Task may throw for
                    // a failed old-rule upgrade.
                    if (this.closeCallBack2Task(evt, "bar_updateold")) {
                        return;
                    }
                    this.writeLog("update"
                            , new MultiLangEnumBridge("升级旧规则", "BizRuleGroupListPlugin2_53", "epm-eb-formplugin")
                            , new MultiLangEnumBridge("升级旧规则成功", "BizRuleGroupListPlugin2_55", "epm-eb-formplugin")
                    );

                    break;
                // The three parameter forms share closeCallRuleParamEdit and differ only in the
                // toast text.
                case "shrek_page_type":
                    //分页设置关闭回调
                    this.closeCallRuleParamEdit(
                            evt
                            , ResManager.loadKDString("分页设置成功。", "BizRuleGroupListPlugin2_64", "epm-eb-formplugin")
                    );
                    break;
                case "shrek_realnumcalc":
                    //多维实数全量计算关闭回调
                    this.closeCallRuleParamEdit(
                            evt
                            , ResManager.loadKDString("多维实数全量计算设置成功。", "BizRuleGroupListPlugin2_65", "epm-eb-formplugin")
                    );
                    break;
                case "algoexecolaprule":
                    //algo计算多维期间偏移规则参数设置
                    this.closeCallRuleParamEdit(
                            evt
                            , ResManager.loadKDString("algo计算多维期间偏移规则设置成功。", "BizRuleGroupListPlugin2_66", "epm-eb-formplugin")
                    );
                    break;
                default:
                    // Catches every other action id, including "eb_bizruleset" siblings such as
                    // "rule_batch", and reloads the list after clearing the tree cache.
                    this.clearTreeCache();
                    this.refreshAll();
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#closedCallBack", e);
        }
    }


    /**
     * Treats the return data as a string. Only a value equal to ReturnAndCloseEnum.SUCCESS's
     * number shows the toast and resets the filter; null or any other value is ignored.
     */
    private void closeCallRuleParamEdit(ClosedCallBackEvent evt, String showMessage) {
        if (evt.getReturnData() == null) {
            return;
        }
        String returnData = (String) evt.getReturnData();
        if (returnData.equals(ReturnAndCloseEnum.SUCCESS.getNumber())) {
            this.getView().showSuccessNotification(showMessage);
            this.resetFilter();
        }
    }

    /**
     * Reads a background job's result. The return data is a map whose "taskinfo" is a JSON string,
     * and inside it "data" is another JSON string carrying "status" and "msg". It returns false
     * only on success; true tells the caller to stop without logging.
     */
    private boolean closeCallBack2Task(ClosedCallBackEvent evt, String actionId) {
        if (evt.getReturnData() == null) {
            return true;
        }

        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnData.get("taskinfo"), HashMap.class);

        Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
        String status = (String) data.get("status");
        // For the old-rule upgrade, a "failed" status when checkExistErrorBoolean returns false is
        // raised as KDBizException carrying the job's message.
        if (actionId.equals("bar_updateold") && !RuleUtils.checkExistErrorBoolean(this.getModelId(), this.getView()) && ("failed".equals(status))) {
            //升级旧规则的时候，如果有异常数据，那么提示异常信息
            String msg = (String) data.get("msg");
            throw new KDBizException(msg);
        }

        // Example: data {"status":"true"} shows the upgrade toast, refreshes and returns false, so
        // the caller logs. {"status":"failed"} from the dependency upgrade returns true with no
        // message.
        if ("true".equals(status)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "BizRuleGroupListPlugin2_12", "epm-eb-formplugin"));
            this.refreshAll();
            return false;
        }

        return true;
    }

    /**
     * Handles plain button clicks. The control key is lower-cased before matching, so the cases
     * are written in lower case.
     */
    @Override
    public void click(EventObject evt) {
        try {
            Control c = (Control) evt.getSource();
            switch (c.getKey().toLowerCase()) {
                case "bizmodelselect":
                    // Opens the business-model picker; a pick returned under "bizmodelclick" is
                    // handled in closedCallBack.
                    this.showBizModelForm();
                    break;
                case "searchbeforedepend":
                    // Steps the tree search on the dependency tree backward (LEFT) or forward
                    // (RIGHT), with state kept in the page cache.
                    TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                            new TreeSearchUtil.TreeSearchParam(this.getControlNameString("bizrulecatalog", "depend"), TreeSearchUtil.SearchBtnStatus.LEFT));
                    break;
                case "searchnextdepend":
                    TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                            new TreeSearchUtil.TreeSearchParam(this.getControlNameString("bizrulecatalog", "depend"), TreeSearchUtil.SearchBtnStatus.RIGHT));
                    break;
                case "searchbeforedata":
                    // The data tree search also passes "treelistdata1" and "data", which the
                    // dependency tree search does not.
                    TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam(
                            this.getControlNameString("bizrulecatalog", "data"),
                            "treelistdata1", "data",
                            TreeSearchUtil.SearchBtnStatus.LEFT);
                    TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam);
                    break;
                case "searchnextdata":
                    TreeSearchUtil.TreeSearchParam treeSearchParam1 = new TreeSearchUtil.TreeSearchParam(
                            this.getControlNameString("bizrulecatalog", "data"),
                            "treelistdata1", "data",
                            TreeSearchUtil.SearchBtnStatus.RIGHT);
                    TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam1);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#click", e);
        }
    }

    /**
     * Runs each time the list is about to build its data provider: old configs are backfilled
     * first so the new provider reads updated rows. Failures go to dealException, and the provider
     * may then not be replaced.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        try {
            this.updateOldRuleDefinedConfig();
            this.updateBillListData(args);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#beforeCreateListDataProvider", e);
        }
    }

    private void updateBillListData(BeforeCreateListDataProviderArgs args) {
        // The provider takes the model and business model ids current at creation time, so a model
        // switch only takes effect after the list is rebuilt.
        args.setListDataProvider(new BizRuleGroupListDataProvider(this.getModelId(), this.getBizModelId()));
    }

    /**
     * Backfills the defined-config column for the whole model when it is empty. Only one rule is
     * probed: if the first row returned has a config, no row is updated, even if others are empty.
     * When it is empty, every rule of the model whose config is empty gets the same config built
     * from the model's BG039 paging parameters.
     */
    private void updateOldRuleDefinedConfig() {
        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Probes a single rule of the model; if the model has no rules, nothing is done.
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", "id,definedconfig", qFilter.toArray());
        if (rule != null) {
            if (StringUtils.isEmpty(rule.getString(DEFINED_CONFIG))) {
                RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
                ShrekPageTypeConfig shrekPageTypeConfig = new ShrekPageTypeConfig();
                // The three paging values are read as child integers of the model's BG039
                // parameter and go into one config object.
                shrekPageTypeConfig.setShrekPageType(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "shrek_page_type"));
                shrekPageTypeConfig.setCustomShrekPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_page"));
                shrekPageTypeConfig.setCustomShrekCartPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_cart_page"));
                ruleDefinedConfig.setShrekPageTypeConfig(shrekPageTypeConfig);
                // One JSON string is built and shared by every row being updated.
                String ruleDefinedConfigStr = SerializationUtils.toJsonString(ruleDefinedConfig);
                // Only rules of the model whose config is still empty are updated.
                List<Object[]> emptyRules = new ArrayList<>();
                for (DynamicObject item : QueryServiceHelper.query("eb_bizruleset", "id,definedconfig", qFilter.toArray())) {
                    if (StringUtils.isEmpty(item.getString(DEFINED_CONFIG))) {
                        // Each parameter array follows the placeholder order of the update: config
                        // first, rule id second.
                        emptyRules.add(new Object[]{ruleDefinedConfigStr, item.getLong("id")});
                    }
                }
                if (!emptyRules.isEmpty()) {
                    // Writes with one batched SQL statement through the epm route rather than ORM
                    // save, and only when at least one rule needs the config.
                    DB.executeBatch(BgBaseConstant.epm, "update t_eb_bizruleset set fdefinedconfig = ? where fid = ?", emptyRules);
                }
            }
        }
    }


}
