package kd.epm.eb.spread.template.dimension;

public class PageViewDimMember {

    private String number;
    private boolean isleaf;

    public String getNumber() {
        return number;
    }

    public boolean isIsleaf() {
        return isleaf;
    }
}
