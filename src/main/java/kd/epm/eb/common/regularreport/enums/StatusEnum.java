/*
 * Two statuses, each holding the lowercase text that getValue returns, e.g. DRAFT gives "draft".
 */
package kd.epm.eb.common.regularreport.enums;

public enum StatusEnum {
    DRAFT("draft"),
    DISABLE("disable");

    private final String number;

    StatusEnum(String number) {
        this.number = number;
    }

    public String getValue() {
        return number;
    }
}
