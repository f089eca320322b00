// Stand-in for the host platform: a control of a form, named by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    private IFormView view;
    private IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** What the host does when the user clicks the control: beforeClick on each, then, unless cancelled, click. */
    public void click() {
        List<ClickListener> listeners = new ArrayList<>(clickListeners);
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : listeners) {
            listener.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener listener : listeners) {
            listener.click(new EventObject(this));
        }
    }

    public void setDraggable(boolean draggable) {
        state(key + ".draggable", draggable);
    }

    public void setDroppable(boolean droppable) {
        state(key + ".droppable", droppable);
    }

    /** Records a state that the control sends to the client, for the launcher to print. */
    protected void state(String name, Object value) {
        if (view instanceof AbstractFormView) {
            ((AbstractFormView) view).setState(name, value);
        }
    }
}
