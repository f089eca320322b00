/*
 * Runs as a scheduled task that upgrades one model's old business rules while holding a lock keyed
 * by model id, then reports progress and a status map back to the caller. The steps run in a fixed
 * order: refresh rule relation data, rebuild the shown formula of every rule that uses a YearValue
 * function, and drop the model's rules from the rule cache. After that come error-data repair and
 * member-reference creation. The YearValue rewrite runs in its own new transaction, which is
 * marked for rollback if the rewrite fails. Every failure is caught and turned into a "failed"
 * status with the exception message rather than thrown.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections4.CollectionUtils;

public class UpdateOldRuleTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UpdateOldRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 通讯之后回写后台的数据
        Map<String, Object> returnData = new HashMap<>(16);
        // The "modelId" parameter must hold a Long; any other type fails this cast before the lock
        // is taken.
        Long modelId = (Long) map.get("modelId");
        // The lock key joins the RuleManagePlugin3 class name with the model id. Code that locks
        // the same key for the same model is serialized with this task, while different models do
        // not block each other.
        LockUtils.lock(RuleManagePlugin3.class.getName() + modelId, () -> updateOldRule(returnData, modelId));
    }

    /**
     * Progress goes 30, 50, 80 and then 100 as each step starts. Catching Throwable means even
     * Errors end up in the returned status map instead of escaping the task.
     */
    public void updateOldRule(Map<String, Object> returnData, Long modelId) {
        Throwable throwable = null;
        try {
            setProgress(30);
            updateOld(modelId);

            setProgress(50);
            RuleUtils.fixErrorData(modelId);

            setProgress(80);
            RuleUtils.createMemberReference(modelId);
        } catch (Throwable e) {
            setProgress(100);
            throwable = e;
        }
        setProgress(100);
        if (throwable != null) {
            returnData.put("status", "failed");
            // The message may be null if the caught exception carries none.
            returnData.put("msg", throwable.getMessage());
        }else {
            // Success is reported as the string "true", not as a boolean.
            returnData.put("status", "true");
        }
        doReturnData(returnData);
    }

    public void doReturnData(Map<String, Object> returnData) {
        // 数据回写，进度条100
        feedbackCustomdata(returnData);
    }

    public void setProgress(int progress) {
        feedbackProgress(progress);
    }

    /**
     * The cache is evicted last, so that later reads reload rules carrying the refreshed relations
     * and rewritten display formulas.
     */
    private void updateOld(Long modelId){
        // 刷新关联关系
        RuleRelationService.getInstance().updateOldData(modelId, false);

        // 刷新表格显示数据
        updateYearValueFun(modelId);

        RuleService.getInstance().deleteRuleFromCacheByModel(modelId);
    }

    private void updateYearValueFun(long modelId) {
        // requiresNew starts a transaction separate from any caller's, and try-with-resources ends
        // it when the block exits. Calling markRollback below turns that end into a rollback.
        try (TXHandle tx = TX.requiresNew(this.getClass().getName())) {
            updateYearValueRuleTable(modelId, tx);
        }
    }

    private void updateYearValueRuleTable(long modelId, TXHandle tx) {
        // 修复YearValue卡片到表格的升级；
        try {
            updateYearValueRuleTable(modelId);
        } catch (Exception e){
            // 升级异常的话，前面执行成功的事务要回滚
            log.error(e);
            // Marking rollback discards the batch update in this transaction. The original
            // exception is only logged, and the caller sees the localized YearValue upgrade
            // failure instead.
            tx.markRollback();
            throw new KDBizException(ResManager.loadKDString("YearValue函数升级失败。",
                    "BizRuleGroupListPlugin2_61", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Rebuilds fformulashow for rules of the model that contain at least one YearValue function.
     * It concatenates the formula pieces' value strings, and each YearValue function's value is
     * replaced by the joined values of its sub-pieces.
     */
    private void updateYearValueRuleTable(long modelId) {

        // 查询是否有YearValue函数类型
        // 1， 查询满足条件的函数id
        List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                "select fid,fruleid from t_eb_rulefunction where fruleid in "
                        + "(select fid from t_eb_bizruleset where fmodel = ?) and "
                        + "ffunctiontype = 'YearValue'",
                new Object[]{modelId});
        // When the model has no YearValue functions, there is nothing to rewrite.
        if (CollectionUtils.isEmpty(ruleFunctionMapList)){
            return;
        }
        // Grouping by fruleid collapses several YearValue functions in one rule into a single key,
        // so each rule is loaded and updated once. Only the keys are used below.
        Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream()
                .collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));

        // 2， 获取需要更新的函数
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleFuncMapGroupRuleId.keySet());

        // 3，更新
        if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
            // 拼接批量更新SQL
            List<Object[]> ruleValues = new ArrayList<>(16);
            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {

                Object[] oneRowRuleVal = new Object[2];
                // Slot 1 binds the "fid = ?" placeholder and slot 0 binds "fformulashow = ?",
                // matching the order of the update statement.
                oneRowRuleVal[1] = IDUtils.toLong(ruleManageRowPojo.getIdString()); // id

                // 处理getPlainString;
                StringBuilder stringBuilderAll = new StringBuilder();
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                // For example, pieces with values "a" and "+", followed by a YearValue function
                // whose sub-pieces are "F(", "p" and ")", give the row string "a+F(p)".
                for (FormulaPojo formulaPojo: formulaPojoList){
                    // 处理YearValue
                    if (formulaPojo.getTypeString().equals("function")
                            && formulaPojo.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName())){
                        StringBuilder stringBuilder = new StringBuilder();
                        List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                        for (FormulaPojo pojo: subFormulaPojoList){
                            // 拼接，不用编码
                            stringBuilder.append(pojo.getValueString());
                        }
                        // This mutates the loaded pojo in place. Sub-values are appended as they
                        // are, with no encoding.
                        formulaPojo.setValueString(stringBuilder.toString());
                    }
                    stringBuilderAll.append(formulaPojo.getValueString());
                }
                oneRowRuleVal[0] = stringBuilderAll.toString(); // 规则

                ruleValues.add(oneRowRuleVal);
            }

            // One parameter row per rule is sent as a single batch of updates.
            if (ruleValues.size()>0) {
                String sql = "update t_eb_bizruleset set fformulashow = ? where fid = ?";
                // 执行
                DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleValues);
            }
        }
    }
}
