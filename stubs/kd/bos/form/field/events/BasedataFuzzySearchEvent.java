// Stand-in for the host platform: a base data field's fuzzy search.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    /** The rows the search found (each an Object[] of the shown fields); a listener may change them. */
    public List<Object> getQueryData() {
        return queryData;
    }
}
