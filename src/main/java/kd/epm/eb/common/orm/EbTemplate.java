/*
 * Holds idLong, numberString and nameString, which are read through getters only; all three read
 * null when unset.
 */
package kd.epm.eb.common.orm;

public class EbTemplate {
    private Long idLong;
    private String numberString;
    private String nameString;

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public Long getIdLong() {
        return idLong;
    }
}
