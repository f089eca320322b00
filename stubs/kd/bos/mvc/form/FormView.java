// Stand-in for the host platform: the view of a form (bill or dynamic form); its controller loads
// the data model of a view that a plug-in creates itself.
package kd.bos.mvc.form;

import kd.bos.form.FormConfig;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    private final IFormController controller = () -> {
        if (getModel() == null) {
            // the entity of the form's configuration, else the form's own
            FormConfig config = getFormShowParameter().getFormConfig();
            String entity = config != null && config.getEntityTypeId() != null ? config.getEntityTypeId() : getFormId();
            setModel(new FormDataModel(entity));
        }
    };

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IFormController.class) {
            return type.cast(controller);
        }
        return super.getService(type);
    }
}
