// Stand-in for the host platform: a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    /** The text last searched for. */
    public String getSearchKey() {
        return searchKey;
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** What the host does when the user searches for a text. */
    public void search(String text) {
        searchKey = text;
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        new ArrayList<>(enterListeners).forEach(l -> l.search(event));
    }
}
