// Stand-in for the suite's shared services: a text field with a picker that a page adds at run time.
package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextEditElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String name;
    private final String entityNumber;
    private boolean mustInput;

    /** The field's key, its caption and the entity its picker selects from. */
    public TextEditElement(String key, String name, String entityNumber) {
        this.key = key;
        this.name = name;
        this.entityNumber = entityNumber;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The field's metadata, as the page gets it. */
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", key);
        meta.put("name", name);
        meta.put("type", "textedit");
        meta.put("entity", entityNumber);
        meta.put("mustInput", mustInput);
        return meta;
    }
}
