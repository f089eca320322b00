/*
 * Holds a rule's paging settings as three ints with plain getters and setters; each one reads 0
 * until it is set.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

public class ShrekPageTypeConfig {
    /**
     * No range is checked here, so any int can be stored in these fields.
     */
    private int shrekPageType;
    private int customShrekPage;
    private int customShrekCartPage;

    public int getShrekPageType() {
        return shrekPageType;
    }

    public void setShrekPageType(int shrekPageType) {
        this.shrekPageType = shrekPageType;
    }

    public int getCustomShrekPage() {
        return customShrekPage;
    }

    public void setCustomShrekPage(int customShrekPage) {
        this.customShrekPage = customShrekPage;
    }

    public int getCustomShrekCartPage() {
        return customShrekCartPage;
    }

    public void setCustomShrekCartPage(int customShrekCartPage) {
        this.customShrekCartPage = customShrekCartPage;
    }
}
