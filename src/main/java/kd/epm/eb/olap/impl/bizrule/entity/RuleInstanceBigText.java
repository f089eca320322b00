/*
 * Carries one untyped sample value, null until it is set.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleInstanceBigText {

    private Object sample;

    public Object getSample() {
        return sample;
    }

    public void setSample(Object sample) {
        this.sample = sample;
    }
}
