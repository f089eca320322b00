// Stand-in for the host platform: a base data field's fuzzy search.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BasedataFuzzySearchEvent(Object source) {
        super(source);
    }
}
