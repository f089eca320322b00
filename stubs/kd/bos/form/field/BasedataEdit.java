// Stand-in for the host platform: the editor of a base data field: its selection list and filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    /** The filters of the selection list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The default fuzzy search setting of the selection list over the referenced base data; an editor may build another. */
    protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
        return new FuzzySearch();
    }

    public void setDisplayProp(String displayProp) {
        state(getKey() + ".displayProp", displayProp);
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
     * The user clicks the F7 button (on a row of the field's entry, else -1): the before-F7 listeners hear it with the
     * referenced entity's list to select from; unless one cancels it or opens a form of its own, the host opens the
     * event's show parameter (a list with the editor's and the listeners' filters).
     */
    public void f7Click(int row) {
        String entity = getProperty() instanceof MulBasedataProp ? ((MulBasedataProp) getProperty()).getBaseEntityId()
                : ((BasedataProp) getProperty()).getBaseEntityId();
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, row, new ArrayList<>());
        event.setFormShowParameter(ShowFormHelper.createShowListForm(entity, this instanceof MulBasedataEdit));
        int opened = RootPageCache.getPageIds(getView().getPageId()).size();
        beforeF7SelectListeners.forEach(listener -> listener.beforeF7Select(event));
        if (event.isCancel() || RootPageCache.getPageIds(getView().getPageId()).size() > opened) {
            return;
        }
        FormShowParameter shown = event.getFormShowParameter();
        if (shown instanceof ListShowParameter) {
            ((ListShowParameter) shown).getListFilterParameter().getQFilters().addAll(qFilters);
            ((ListShowParameter) shown).getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        }
        getView().showForm(shown);
    }

    /** The selection list's filters joined into one; null without any. */
    public QFilter getQFilter() {
        QFilter joined = null;
        for (QFilter filter : qFilters) {
            if (joined == null) {
                joined = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
                for (QFilter.QFilterNest nest : filter.getNests(false)) {
                    joined = nest.isAnd() ? joined.and(nest.getFilter()) : joined.or(nest.getFilter());
                }
            } else {
                joined.and(filter);
            }
        }
        return joined;
    }
}
