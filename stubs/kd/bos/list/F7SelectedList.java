// Stand-in for the host platform: the list of items selected in an F7; removing items tells the listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<Object> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    /** Listeners of "remove all": they hear an event whose parameter is null. */
    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public void addItems(List<?> newItems) {
        items.addAll(newItems);
    }

    public void removeAllItems() {
        items.clear();
    }

    /** What the host does when the user removes an item (null: all of them). */
    public void remove(Object value) {
        if (value == null) {
            items.clear();
        } else {
            items.remove(value);
        }
        for (F7SelectedListRemoveListener listener : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            listener.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }
}
