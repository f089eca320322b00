/*
 * Two tab keys. getValue gives each key's string, e.g. CELLMAPPING gives "cellmapping".
 */
package kd.epm.eb.common.regularreport.enums;

public enum TabKeyEnum {
    CELLMAPPING("cellmapping"),
    BASESET("baseset");

    private final String number;

    TabKeyEnum(String number) {
        this.number = number;
    }

    public String getValue() {
        return number;
    }
}
