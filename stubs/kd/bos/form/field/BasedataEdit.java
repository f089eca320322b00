// Stand-in for the host platform: the editor of a base data field: its selection list and filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String displayProp;

    /** The filters of the selection list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    /**
     * What the host does when the user opens the selection list: each listener may add filters, change
     * the list's parameter or cancel; the list is then opened, unless cancelled.
     */
    public void click(int row, FormShowParameter listParameter) {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, row, new ArrayList<>());
        event.setFormShowParameter(listParameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return;
            }
        }
        getView().showForm(event.getFormShowParameter());
        AfterF7SelectEvent after = new AfterF7SelectEvent(this);
        new ArrayList<>(afterF7SelectListeners).forEach(l -> l.afterF7Select(after));
    }
}
