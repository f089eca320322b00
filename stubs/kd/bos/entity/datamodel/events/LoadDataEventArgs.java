// Stand-in for the host platform: the event in which a bill's data is loaded.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object pkId;

    public LoadDataEventArgs(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    /** The primary key of the bill being loaded. */
    public Object getPkId() {
        return pkId;
    }
}
