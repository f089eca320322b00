// Stand-in for the host platform: AfterAddRowEventArgs.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public AfterAddRowEventArgs(Object source) {
        super(source);
    }
}
