// Stand-in for the host platform: BeforeDeleteRowEventArgs.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeDeleteRowEventArgs(Object source) {
        super(source);
    }
}
