// Stand-in for the host platform: PackageDataEvent.
package kd.bos.entity.datamodel.events;

public class PackageDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public PackageDataEvent(Object source) {
        super(source);
    }
}
