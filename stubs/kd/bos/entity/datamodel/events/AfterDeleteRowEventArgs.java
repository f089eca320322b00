// Stand-in for the host platform: AfterDeleteRowEventArgs.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public AfterDeleteRowEventArgs(Object source) {
        super(source);
    }
}
