/*
 * Backs a settings form where the user sets whether rules run OLAP first, then applies that flag
 * to a set of rules passed in by the opening view. The field starts unchecked on new data.
 * Clicking OK copies it into a fresh RuleDefinedConfig and saves it for the rule ids read from the
 * "ruleIds" JSON custom parameter. It then returns a success code to the parent, clears the rule
 * cache for the "bizModelId" parameter and closes. Each handler sends any exception to
 * CommonServiceHelper.dealException, tagged with its own method name.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfigEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.api.ReturnAndCloseEnum;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

/**
 * @Description 优先执行OLAP规则设置界面
 */
public class AlgoExecOlapRulePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(AlgoExecOlapRulePlugin.class);

    private static final String BTN_OK = "btnok";

    //优先执行OLAP规则
    private static final String ALGO_EXEC_OLAP_RULE = "algoexecolaprule";

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            // Without this registration, clicks on the OK button would never reach click.
            this.addClickListeners(BTN_OK);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "AlgoExecOlapRulePlugin#registerListener", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            // Every new form starts with the OLAP-first flag off, whatever the rules currently
            // hold.
            this.getModel().setValue(ALGO_EXEC_OLAP_RULE, false);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "AlgoExecOlapRulePlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void click(EventObject evt) {
        try {

            super.click(evt);

            Control source = (Control) evt.getSource();
            String key = source.getKey();

            // Only the OK button does anything; any other control's click stops after super.click.
            if (key.equals(BTN_OK)) {
                // 获取规则定义配置
                RuleDefinedConfig ruleDefinedConfig = this.getRuleDefinedConfig();
                // The save comes first, so if it throws, the catch runs and the parent gets no
                // success code, the cache is not cleared and the view stays open.
                RuleUtils.saveRuleDefinedConfig(getRuleIds(), ruleDefinedConfig, RuleDefinedConfigEnum.ALGO_EXEC_OLAP_RULE);

                this.getView().returnDataToParent(ReturnAndCloseEnum.SUCCESS.getNumber());

                // The cache is cleared only after the save, so later rule reads for this business
                // model pick up the new flag.
                Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
                RuleCacheService.getInstance().clearCache(bizModelId);

                this.getView().close();
            }

        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "AlgoExecOlapRulePlugin#click", e);
        }
    }

    // 获取规则定义配置实体
    private RuleDefinedConfig getRuleDefinedConfig() {
        // Only the OLAP-first flag is filled in on a new config object; every other field keeps
        // its default.
        RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
        ruleDefinedConfig.setAlgoExecOlapRule((Boolean) this.getModel().getValue(ALGO_EXEC_OLAP_RULE));
        return ruleDefinedConfig;
    }

    public List<Long> getRuleIds() {
        // This empty list is what the method returns if reading or parsing the "ruleIds" parameter
        // throws.
        List<Long> ruleIds = new ArrayList<>(16);
        try {
            String ruleCaseIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("ruleIds");
            ruleIds = (List<Long>) SerializationUtils.fromJsonString(ruleCaseIdsStr, List.class);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "AlgoExecOlapRulePlugin#getRuleIds", e);
        }
        return ruleIds;
    }
}
