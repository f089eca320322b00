// Stand-in for the host platform: the event after data was imported into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
