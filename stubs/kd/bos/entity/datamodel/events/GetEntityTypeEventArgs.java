// Stand-in for the host platform: GetEntityTypeEventArgs.
package kd.bos.entity.datamodel.events;

public class GetEntityTypeEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public GetEntityTypeEventArgs(Object source) {
        super(source);
    }
}
