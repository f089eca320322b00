// Stand-in for the host platform: BeforeImportDataEventArgs.
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeImportDataEventArgs(Object source) {
        super(source);
    }
}
