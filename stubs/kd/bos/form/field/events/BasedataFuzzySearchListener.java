// Stand-in for the host platform: answers a base data field's fuzzy search.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent e);
}
