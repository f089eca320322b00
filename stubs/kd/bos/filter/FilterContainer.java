// Stand-in for the host platform: a list's filter container: the bill form it filters, its pinned
// conditions, and the listeners of its events.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;

public class FilterContainer extends Control {
    private final BillList.ListContext context = new BillList.ListContext();
    private PinnedConditionCollection pinnedCondition;
    private LocaleString title;
    /**
     * Init and before-F7 listeners are only stored in this stub and never called, while the host
     * calls them when the container is initialized and before a filter field's F7 list opens.
     */
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> searchClickListeners = new ArrayList<>();
    private final List<Consumer<BeforeFilterF7SelectEvent>> beforeF7SelectListeners = new ArrayList<>();

    public BillList.ListContext getContext() {
        return context;
    }

    public void setBillFormId(String billFormId) {
        context.setBillFormId(billFormId);
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setPinnedCondition(PinnedConditionCollection pinnedCondition) {
        this.pinnedCondition = pinnedCondition;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(Consumer<SearchClickEvent> listener) {
        searchClickListeners.add(listener);
    }

    public void addBeforeF7SelectListener(Consumer<BeforeFilterF7SelectEvent> listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** What the host does when the user clicks the container's search. */
    public void search() {
        SearchClickEvent event = new SearchClickEvent(this);
        for (Consumer<SearchClickEvent> listener : new ArrayList<>(searchClickListeners)) {
            listener.accept(event);
        }
    }
}
