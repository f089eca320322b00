/*
 * Bill field kinds in which the code is the upper-case constant name and the index is its
 * lower-case form; getNumber returns the first and getIndex the second, so PERIOD gives "PERIOD"
 * and "period".
 */
package kd.epm.eb.common.enums;

public enum BillFieldTypeEmum {
    TAKEOPERATION("TAKEOPERATION", "takeoperation", "takeoperation"),
    RUNOPERATION("RUNOPERATION", "runoperation", "runoperation"),
    PERIOD("PERIOD", "period", "period"),
    ORG("ORG", "org", "org"),
    ACCOUNT("ACCOUNT", "account", "account"),
    CURRENCY("CURRENCY", "currency", "currency"),
    ASSIST("ASSIST", "assist", "assist"),
    CONTROLVALUE("CONTROLVALUE", "controlvalue", "controlvalue");

    private final String code;
    private final String name;
    private final String index;

    BillFieldTypeEmum(String code, String name, String index) {
        this.code = code;
        this.name = name;
        this.index = index;
    }

    public String getNumber() {
        return code;
    }

    public String getIndex() {
        return index;
    }
}
