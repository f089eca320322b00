// Stand-in for the host platform: the event before data is imported into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    /** The imported row's values by field, as read from the file. */
    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
