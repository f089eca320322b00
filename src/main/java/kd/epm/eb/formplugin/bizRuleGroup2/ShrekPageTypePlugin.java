/*
 * Saves a page-type setting for a set of rules chosen by the opener. On open, shrek_page_type gets
 * the default "0". On OK, the three field values are parsed as integers into a ShrekPageTypeConfig
 * inside a RuleDefinedConfig, which RuleUtils saves for the ids in the "ruleIds" custom parameter.
 * The view then returns the success number to its parent and closes. Each handler passes
 * exceptions to CommonServiceHelper.dealException.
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
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.api.ReturnAndCloseEnum;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 史莱克页面配置规则
 */
public class ShrekPageTypePlugin extends AbstractFormPlugin{

    private static final Log log = LogFactory.getLog(ShrekPageTypePlugin.class);
    private static final String BTN_OK = "btnok";

    // 页面编写方式
    private static final String SHREK_PAGE_TYPE = "shrek_page_type";
    // 自定义页面
    private static final String CUSTOM_SHREK_PAGE = "custom_shrek_page";
    // 自定义页面-购物车
    private static final String CUSTOM_SHREK_CART_PAGE = "custom_shrek_cart_page";

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            // The OK button is the only control registered here, so it is the only one whose
            // clicks reach click().
            this.addClickListeners(BTN_OK);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ShrekPageTypePlugin#registerListener", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            IDataModel model = this.getModel();
            // The default "0" gives the page type a parseable value even if the user never changes
            // it; the two custom page fields get no default here.
            model.setValue(SHREK_PAGE_TYPE,"0");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ShrekPageTypePlugin#afterCreateNewData", ex);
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
                RuleUtils.saveRuleDefinedConfig(this.getRuleIds(), ruleDefinedConfig, RuleDefinedConfigEnum.SHREK_PAGE_TYPE);
                // 返回操作结果
                this.getView().returnDataToParent(ReturnAndCloseEnum.SUCCESS.getNumber());
                // Returning the result comes before close so the parent receives the success
                // number.
                this.getView().close();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ShrekPageTypePlugin#click", e);
        }
    }

    /**
     * 根据页面取值构造规则配置
     */
    private RuleDefinedConfig getRuleDefinedConfig(){
        RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
        // 页面编写方式
        ShrekPageTypeConfig shrekPageTypeConfig = new ShrekPageTypeConfig();
        // The model holds these values as strings; a value Integer.parseInt cannot parse throws,
        // click's catch handles it, and nothing is saved or returned to the parent.
        String shrekPageType = (String) this.getModel().getValue(SHREK_PAGE_TYPE);
        shrekPageTypeConfig.setShrekPageType(Integer.parseInt(shrekPageType));
        String customShrekPage = (String) this.getModel().getValue(CUSTOM_SHREK_PAGE);
        shrekPageTypeConfig.setCustomShrekPage(Integer.parseInt(customShrekPage));
        String customShrekCartPage = (String) this.getModel().getValue(CUSTOM_SHREK_CART_PAGE);
        shrekPageTypeConfig.setCustomShrekCartPage(Integer.parseInt(customShrekCartPage));
        ruleDefinedConfig.setShrekPageTypeConfig(shrekPageTypeConfig);
        return ruleDefinedConfig;
    }

    /**
     * 获取规则ID
     */
    public List<Long> getRuleIds() {
        // If the parameter cannot be read or parsed, the exception is handled here and the empty
        // starting list is returned.
        List<Long> ruleIds = new ArrayList<>(16);
        try {
            String ruleCaseIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("ruleIds");
            // The parameter is a JSON array of rule ids, e.g. [1001,1002].
            ruleIds = SerializationUtils.fromJsonString(ruleCaseIdsStr, List.class);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ShrekPageTypePlugin#getRuleIds", e);
        }
        return ruleIds;
    }
}
