package kd.epm.eb.business.erp.enums;

/**
 * What a distribution strategy carries: dimensions or templates.
 */
public enum EbStrategyEnum {
    DIMENSION("dimension"),
    TEMPLATE("template");

    private final String number;

    EbStrategyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
