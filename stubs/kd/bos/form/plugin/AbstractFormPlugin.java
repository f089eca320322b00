// Stand-in for the host platform: the base class of form plug-ins.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** Makes this plug-in hear clicks on the controls with these keys. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            control.addClickListener(this);
        }
    }
}
