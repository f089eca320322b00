/*
 * A value object for one dimension member on a sheet line. The constructors fix the member number,
 * leaf flag and partition, and the dimension number is set afterwards, as
 * EbSpreadManager.cellMember does. EbSpreadManager keys a line's members by getDimNumber, so a
 * member left without a dimension number lands under a null key.
 */
package kd.epm.eb.spread.template.spreadmanager;

/** The member of one dimension on a row or column of the spread (number, leaf or not, partition). */
public class CellDimMember {

    private String dimNumber;

    /**
     * Leaves isleaf false and every text field null.
     */
    public CellDimMember() {
    }

    /**
     * A member built from its number alone counts as a leaf.
     */
    public CellDimMember(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
        this.isleaf = true;
    }

    public CellDimMember(boolean isleaf, String dimMemberNumber) {
        this.isleaf = isleaf;
        this.dimMemberNumber = dimMemberNumber;
    }

    /**
     * Delegates for the number and leaf flag, then adds the partition number: the rowColNumber of
     * the RowColPartition it came from when built by EbSpreadManager.
     */
    public CellDimMember(boolean isleaf, String dimMemberNumber, String partition) {
        this(isleaf, dimMemberNumber);
        this.partition = partition;
    }

    /** The number of the member's dimension. */
    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setDimMemberNumber(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }


    private String dimMemberNumber;
    private String format;
    private String partition;
    private String prefix;
    private String suffix;
    private boolean disable;
    /**
     * Stays false with the no-argument constructor; every other constructor sets it.
     */
    private boolean isleaf;
    private boolean metric;
    private boolean property;

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public String getFormat() {
        return format;
    }

    public String getPartition() {
        return partition;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public boolean isDisable() {
        return disable;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public boolean isMetric() {
        return metric;
    }

    public boolean isProperty() {
        return property;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }
}
