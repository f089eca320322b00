/*
 * Holds the read and write flags of one member, keyed by dimension number plus member number, as a
 * plain bean with no link between the two flags.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** The user's permission on a member: read and write. */
public class ExcelPermissionEntity {

    private String dimNumber;
    private String number;
    /**
     * Both flags default to false, so an entity whose flags are never set reads as neither
     * readable nor writable.
     */
    private boolean read;
    private boolean write;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }
}
