// Stand-in for the host platform: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    private String billNo = "billno";

    public BillEntityType(String name) {
        super(name);
    }

    /** The field that holds the bill's number. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
