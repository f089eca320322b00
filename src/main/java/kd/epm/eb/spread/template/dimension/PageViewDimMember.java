/*
 * Plain bean holding a member number, a leaf flag and a use string. Unlike the row and column
 * member types in this package, it is neither Serializable nor an IDimensionMember.
 */
package kd.epm.eb.spread.template.dimension;

/** The member shown for a page (or viewpoint) dimension of a report. */
public class PageViewDimMember {

    public PageViewDimMember() {
    }

    public PageViewDimMember(String number, boolean isleaf) {
        this.number = number;
        this.isleaf = isleaf;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }


    private String number;
    private boolean isleaf;

    public String getNumber() {
        return number;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    private String use;

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }
}
