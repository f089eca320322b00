// Stand-in for the host platform: AfterMoveEntryEventArgs.
package kd.bos.entity.datamodel.events;

public class AfterMoveEntryEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public AfterMoveEntryEventArgs(Object source) {
        super(source);
    }
}
