// Stand-in for the host platform: the data model of a form.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(String entityName) {
        super(entityName);
    }
}
