// Stand-in for the host platform: the data model of a form.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(String entityName) {
        super(entityName);
    }

    /** The property of the form's entity with this name (here: its name once the entity holds it), or null. */
    public Object getProperty(String name) {
        return getDataEntity().containsProperty(name) ? name : null;
    }
}
