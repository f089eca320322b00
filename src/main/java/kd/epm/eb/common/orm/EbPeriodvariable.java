/*
 * Holds six values that are read through getters only; this class has no setters. A fresh instance
 * returns null from every getter.
 */
package kd.epm.eb.common.orm;

public class EbPeriodvariable {
    private Long offsetLong;
    private String numberString;
    private Long idLong;
    private String nameString;
    /**
     * The stored group type code. It can be tested against EbPeriodvariableGroupTypeEnum, for
     * example with YEAR.getValueStringList().contains(code), which is true for "1" or "2".
     */
    private String grouptypeString;
    private Long dimensionidLong;

    public String getNumberString() {
        return numberString;
    }

    public Long getIdLong() {
        return idLong;
    }

    public String getNameString() {
        return nameString;
    }

    public String getGrouptypeString() {
        return grouptypeString;
    }

    public Long getDimensionidLong() {
        return dimensionidLong;
    }

    public Long getOffsetLong() {
        return offsetLong;
    }
}
