// Stand-in for the host platform: the base class of form plug-ins. It hears the clicks, cell clicks and item clicks
// of the controls it registers for, and the changes of the form's data model.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener, IDataModelChangeListener,
        IDataModelListener, CellClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    protected IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Makes this plug-in hear clicks on the controls with these keys (those the form has). */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /** Makes this plug-in hear the item clicks of the toolbars (or menus) with these keys. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Toolbar.of(view, key).addItemClickListener(this);
        }
    }

    /** Makes this listener hear the searches of the search boxes with these keys. */
    public void addSearchListener(SearchEnterListener listener, String... keys) {
        for (String key : keys) {
            Search search = view.getControl(key);
            if (search != null) {
                search.addEnterListener(listener);
            }
        }
    }
}
