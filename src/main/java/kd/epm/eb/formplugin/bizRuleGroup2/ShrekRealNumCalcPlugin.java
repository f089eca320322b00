/*
 * Saves a real-number-solving flag for a set of rules chosen by the opener. On open, the checkbox
 * shrek_realnumcalc defaults to false. On OK, its value goes into a RuleDefinedConfig, which
 * RuleUtils saves for the ids in the "ruleIds" custom parameter. The success number is then
 * returned to the parent, the rule cache of the "bizModelId" business model is cleared, and the
 * view closes. Each handler passes exceptions to CommonServiceHelper.dealException.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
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
 * 史莱克实数求解规则配置
 */
public class ShrekRealNumCalcPlugin extends AbstractFormPlugin{

    private static final Log log = LogFactory.getLog(ShrekRealNumCalcPlugin.class);
    private static final String BTN_OK = "btnok";
    // 使用实数解法
    private static final String SHREK_REALNUMCALC = "shrek_realnumcalc";

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            this.addClickListeners(BTN_OK);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ShrekRealNumCalcPlugin#registerListener", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            IDataModel model = this.getModel();
            // Starting at false means the saved flag is false unless the user ticks the box.
            model.setValue(SHREK_REALNUMCALC, false);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ShrekRealNumCalcPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            // Only the OK key saves; any other click does nothing past the base handler.
            if (key.equals(BTN_OK)){
                // 获取配置
                RuleDefinedConfig ruleDefinedConfig = this.getRuleDefinedConfig();
                // 保存配置
                RuleUtils.saveRuleDefinedConfig(this.getRuleIds(), ruleDefinedConfig, RuleDefinedConfigEnum.SHREK_REALNUMCALC);
                // 返回操作结果
                this.getView().returnDataToParent(ReturnAndCloseEnum.SUCCESS.getNumber());
                // bizModelId must be passed as a Long; after the save, the rule cache for that
                // business model is cleared so later cache reads are reloaded with the new flag.
                Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
                RuleCacheService.getInstance().clearCache(bizModelId);
                this.getView().close();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ShrekRealNumCalcPlugin#click", e);
        }
    }

    /**
     * 根据页面取值构造规则配置
     */
    private RuleDefinedConfig getRuleDefinedConfig(){
        RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
        // 使用实数解法
        Boolean shrekRealNumCalc = (Boolean) this.getModel().getValue(SHREK_REALNUMCALC);
        // The checkbox value is passed on as it is, without conversion.
        ruleDefinedConfig.setShrekRealNumCalc(shrekRealNumCalc);
        return ruleDefinedConfig;
    }

    /**
     * 获取规则ID
     */
    public List<Long> getRuleIds() {
        List<Long> ruleIds = new ArrayList<>(16);
        try {
            String ruleCaseIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("ruleIds");
            // The parameter is a JSON array of rule ids; on any failure the exception is handled
            // here and the empty starting list is returned.
            ruleIds = SerializationUtils.fromJsonString(ruleCaseIdsStr, List.class);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ShrekRealNumCalcPlugin#getRuleIds", e);
        }
        return ruleIds;
    }
}
