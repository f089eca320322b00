/*
 * Holds five values that are read through getters only. A fresh instance reads null for each of
 * them, and ruleidLong is boxed.
 */
package kd.epm.eb.common.orm;

public class EbRulefunction {
    private String functioninfostrString;
    private Long ruleidLong;
    private String functiontypeString;
    private String functionkeyString;
    private String functionshowstrString;

    public String getFunctioninfostrString() {
        return functioninfostrString;
    }

    public Long getRuleidLong() {
        return ruleidLong;
    }

    public String getFunctiontypeString() {
        return functiontypeString;
    }

    public String getFunctionkeyString() {
        return functionkeyString;
    }

    public String getFunctionshowstrString() {
        return functionshowstrString;
    }
}
