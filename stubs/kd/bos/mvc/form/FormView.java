// Stand-in for the host platform: the view of a form (bill or dynamic form); its controller loads
// the data model of a view that a plug-in creates itself.
package kd.bos.mvc.form;

import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    private final IFormController controller = () -> {
        if (getModel() == null) {
            setModel(new FormDataModel(getFormId()));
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
