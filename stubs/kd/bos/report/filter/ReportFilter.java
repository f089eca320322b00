// Stand-in for the host platform: a report's filter control; a search tells its listeners.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;
import kd.bos.report.events.SearchEvent;

public class ReportFilter extends Control {
    private final List<Consumer<SearchEvent>> searchListeners = new ArrayList<>();
    private boolean collapse;
    private List<FilterScheme> schemeList = new ArrayList<>();

    public void addSearchListener(Consumer<SearchEvent> listener) {
        searchListeners.add(listener);
    }

    public void setSchemeList(List<FilterScheme> schemeList) {
        this.schemeList = schemeList;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    /** What the host does when the user clicks the filter's search. */
    public void search() {
        SearchEvent event = new SearchEvent(this);
        for (Consumer<SearchEvent> listener : new ArrayList<>(searchListeners)) {
            listener.accept(event);
        }
    }
}
