// Stand-in for the host platform: the event in which a bill's data is loaded.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
