/*
 * Opens the rule execution case screens and matches groups of rule case ids to the execution
 * ranges that hold exactly those cases. open forwards to openNew, which shows list
 * "eb_ruleexeccaselist" for bill "eb_ruleexeccase". openOld shows form "eb_executerulebycase".
 * Both openers pass the pojo as JSON under its class name, open in add-new status, build the page
 * id from form id plus parent page id, and attach the caller's close callback. The range lookup
 * loads, in one query, every range that references any of the requested cases, then keeps for each
 * group only the ranges whose case set equals that group.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.xk.XKMerge;

/**
 * @className: ExecuteRuleCaseUtils
 */
public class ExecuteRuleCaseUtils {
    public static final String eb_executerulebycase = "eb_executerulebycase";
    public static final String eb_bizruledimfilter = "eb_bizruledimfilter";

    /**
     * 规则执行方案
     *
     */
    public static void openOld(IFormView formView, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(eb_executerulebycase);
        formShowParameter.setParentPageId(formView.getPageId());

        formShowParameter.setCustomParam(ExecuteRuleCasePojo.class.getName(), JsonUtils.getJsonString(executeRuleCasePojo));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        XKMerge.setMainNewTabPage(formView, formShowParameter,formView.getFormShowParameter().getAppId());
        formShowParameter.setCaption(ResManager.loadKDString("规则执行方案", "bizRuleGroupListPlugin_14",
                "epm-eb-formplugin"));
        // The page id joins form id and parent page id; for parent "P1" it is
        // "eb_executerulebycaseP1", so opening again from the same parent gives the same page id.
        formShowParameter.setPageId(formShowParameter.getFormId() + formView.getPageId());
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.getView(formShowParameter.getPageId());
        formView.showForm(formShowParameter);
    }

    /**
     * 规则执行方案
     *
     */
    public static void open(IFormView formView, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        openNew(formView, executeRuleCasePojo, closeCallBack);
    }

    /**
     * 规则执行方案(新页面)
     *
     */
    public static void openNew(IFormView formView, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack){
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("eb_ruleexeccaselist");
        formShowParameter.setBillFormId("eb_ruleexeccase");
        formShowParameter.setParentPageId(formView.getPageId());

        formShowParameter.setCustomParam(ExecuteRuleCasePojo.class.getName(), JsonUtils.getJsonString(executeRuleCasePojo));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        XKMerge.setMainNewTabPage(formView, formShowParameter,formView.getFormShowParameter().getAppId());
        formShowParameter.setCaption(ResManager.loadKDString("规则执行方案列表", "bizRuleGroupListPlugin_40",
                "epm-eb-formplugin"));
        // Same page id scheme as openOld, built from the list form id "eb_ruleexeccaselist".
        formShowParameter.setPageId(formShowParameter.getFormId() + formView.getPageId());
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }

    public static List<Long> getExecRangeIdsByRuleCases(Collection<Long> ruleCaseIds){
        Set<Long> ids;
        // A Set is used as given; other collections are copied into a HashSet, so duplicates drop
        // out: [5,5,7] becomes {5,7} and matches only ranges holding exactly cases 5 and 7. Index
        // 0 is the result for this single group.
        if(ruleCaseIds instanceof Set){
            ids = (Set) ruleCaseIds;
        }else {
            ids = new HashSet<>(ruleCaseIds);
        }
        return getExecRangeIdsByRuleCasesGroup(Collections.singletonList(ids)).get(0);
    }

    public static List<List<Long>> getExecRangeIdsByRuleCasesGroup(List<Set<Long>> ruleCaseIds){
        // 把所有规则方案合到一个集合里
        Set<Long> allRuleCaseIds = new HashSet<>();
        // The union of all groups lets a single database load serve every group.
        ruleCaseIds.forEach(allRuleCaseIds::addAll);
        // 从数据库读取包含这些规则方案的执行范围
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_rulecaseexecrange", "id,ruleexeccaseids", new QFilter("ruleexeccaseids.fbasedataid_id", "in", allRuleCaseIds).toArray());
        // 执行范围与其下的规则方案映射
        Map<Long, Set<Long>> execRangeRuleCaseMap = new HashMap<>(16);
        // 组装执行范围与其下的规则方案映射
        for(DynamicObject obj : objects){
            Long execRangeId = obj.getLong("id");
            DynamicObjectCollection ruleExeCaseIds = obj.getDynamicObjectCollection("ruleexeccaseids");
            // Builds each range's set of rule case ids from its multi-value entries.
            Set<Long> ruleCaseIdSet = ruleExeCaseIds.stream().map(ruleExeCase -> ruleExeCase.getLong("fbasedataid_id")).collect(Collectors.toSet());
            execRangeRuleCaseMap.put(execRangeId, ruleCaseIdSet);
        }
        // 筛选出与入参完全匹配的执行范围
        List<List<Long>> result = new ArrayList<>(16);
        for (Collection<Long> groupRuleCaseIds : ruleCaseIds) {
            List<Long> cIds = new ArrayList<>(16);
            execRangeRuleCaseMap.forEach((rangeId, rangeRuleCaseIds) -> {
                // Equal size plus containsAll means set equality: group {1,2} matches range {1,2}
                // but not {1,2,3} or {1}.
                if(groupRuleCaseIds.size() == rangeRuleCaseIds.size() && rangeRuleCaseIds.containsAll(groupRuleCaseIds)){
                    cIds.add(rangeId);
                }
            });
            // One list is added per input group, in input order, and it is empty when no range
            // matches; ids within a list follow HashMap iteration order.
            result.add(cIds);
        }
        return result;
    }

}
