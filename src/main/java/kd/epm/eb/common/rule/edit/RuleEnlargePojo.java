package kd.epm.eb.common.rule.edit;

import java.math.BigInteger;
import java.util.Set;

public class RuleEnlargePojo {
    private Long ruleIdLong;
    private BigInteger magnificationTimesBigInteger;
    private String ruleNumberString;
    private Set<String> dimensionNumberStringSet;

    public BigInteger getMagnificationTimesBigInteger() {
        return magnificationTimesBigInteger;
    }

    public void setMagnificationTimesBigInteger(BigInteger magnificationTimesBigInteger) {
        this.magnificationTimesBigInteger = magnificationTimesBigInteger;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public Set<String> getDimensionNumberStringSet() {
        return dimensionNumberStringSet;
    }

    public void setDimensionNumberStringSet(Set<String> dimensionNumberStringSet) {
        this.dimensionNumberStringSet = dimensionNumberStringSet;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }
}
