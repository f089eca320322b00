/*
 * Describes one rule's magnification: its id and number, a BigInteger times value and a set of
 * dimension numbers. BigInteger holds a times value of any size without the overflow a long would
 * have. Setters return this for chaining.
 */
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

    /**
     * Stored as given; a null argument is kept, so readers of the getter must check for null.
     */
    public RuleEnlargePojo setMagnificationTimesBigInteger(BigInteger magnificationTimesBigInteger) {
        this.magnificationTimesBigInteger = magnificationTimesBigInteger;
        return this;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public Set<String> getDimensionNumberStringSet() {
        return dimensionNumberStringSet;
    }

    /**
     * The set is kept by reference; a duplicate dimension number cannot appear twice in it.
     */
    public RuleEnlargePojo setDimensionNumberStringSet(Set<String> dimensionNumberStringSet) {
        this.dimensionNumberStringSet = dimensionNumberStringSet;
        return this;
    }

    public RuleEnlargePojo setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
        return this;
    }

    public RuleEnlargePojo setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
        return this;
    }
}
