// Stand-in for the host platform: the data model of a form: its context variables, and whether its
// data was created (the host marks it once the form is open).
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    private final Map<String, Object> contextVariables = new HashMap<>();
    private boolean initialized;

    public FormDataModel(String entityName) {
        super(entityName);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        super.putContextVariable(name, value);
        contextVariables.put(name, value);
    }

    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    /** Whether the model's data was created and the form opened. */
    public boolean isInitialized() {
        return initialized;
    }

    /** The host marks the model once the form is open. */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
