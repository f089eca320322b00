// Stand-in for the host platform: a toolbar (or menu) whose items the user clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** The toolbar with this key on the view; a key the layout does not type becomes a toolbar. */
    public static Toolbar of(IFormView view, String key) {
        Control control = view.getControl(key);
        if (control instanceof Toolbar) {
            return (Toolbar) control;
        }
        Toolbar toolbar = new Toolbar();
        toolbar.setKey(key);
        view.createControlIndex(Collections.singletonList(toolbar));
        return toolbar;
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** What the host does when the user clicks an item: beforeItemClick on each, then, unless cancelled, itemClick. */
    public void itemClick(String itemKey, String operationKey) {
        List<ItemClickListener> listeners = new ArrayList<>(itemClickListeners);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(event);
        }
    }
}
