// Stand-in for the host platform: BeforePackageDataEvent.
package kd.bos.entity.datamodel.events;

public class BeforePackageDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforePackageDataEvent(Object source) {
        super(source);
    }
}
