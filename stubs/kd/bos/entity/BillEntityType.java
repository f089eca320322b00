// Stand-in for the host platform: BillEntityType.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
