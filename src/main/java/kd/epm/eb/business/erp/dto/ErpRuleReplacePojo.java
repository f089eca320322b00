package kd.epm.eb.business.erp.dto;

/**
 * What a function converter needs to rewrite a received rule: the receiving state and the id the rule gets locally.
 */
public class ErpRuleReplacePojo {

    private ReceiveSchemeContext context;
    private Long targetRuleIdLong;

    public ReceiveSchemeContext getContext() {
        return context;
    }

    public void setContext(ReceiveSchemeContext context) {
        this.context = context;
    }

    public Long getTargetRuleIdLong() {
        return targetRuleIdLong;
    }

    public void setTargetRuleIdLong(Long targetRuleIdLong) {
        this.targetRuleIdLong = targetRuleIdLong;
    }
}
