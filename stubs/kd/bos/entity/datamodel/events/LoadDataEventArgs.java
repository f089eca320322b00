// Stand-in for the host platform: LoadDataEventArgs.
package kd.bos.entity.datamodel.events;

public class LoadDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
