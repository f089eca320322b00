// Stand-in for the host platform: BizDataEventArgs.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BizDataEventArgs(Object source) {
        super(source);
    }
}
