package kd.epm.eb.common.orm;

public class EbTemplate {
    private String numberString;
    private String nameString;

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }
}
