package kd.epm.eb.ebSpread.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** The tags a report keeps on a spread cell (number, name, float scope...), by key. */
public class UserObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public UserObject() {
    }

    public UserObject(Map<String, Object> tags) {
        super(tags);
    }

    public Object getUserObject(String key) {
        return get(key);
    }
}
