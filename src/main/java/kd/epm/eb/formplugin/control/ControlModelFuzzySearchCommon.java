package kd.epm.eb.formplugin.control;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.utils.ModelUtil;

/** The model field of the control pages: a base data field on the models that also searches as the user types. */
public class ControlModelFuzzySearchCommon {
    private static final ControlModelFuzzySearchCommon INSTANCE = new ControlModelFuzzySearchCommon();

    public static ControlModelFuzzySearchCommon getInstance() {
        return INSTANCE;
    }

    private ControlModelFuzzySearchCommon() {
    }

    /** The model field's control, made anew so the page can add its own F7 and fuzzy search listeners. */
    public BasedataEdit reBuildBasedataEdit(String key) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setFieldKey(key);
        edit.setDisplayProp("name");
        return edit;
    }

    /**
     * Keeps in the search's rows (each led by the model id) only the models the page may list,
     * as its F7 does: the models of the page's application.
     */
    public void reWriteData(BasedataFuzzySearchEvent searchEvent) {
        if (searchEvent == null || searchEvent.getQueryData() == null || searchEvent.getQueryData().isEmpty()) {
            return;
        }
        Object source = searchEvent.getSource();
        IFormView view = source instanceof BasedataEdit ? ((BasedataEdit) source).getView() : null;
        if (view == null) {
            return;
        }
        Set<Long> modelIds = ModelUtil.getModelIds(view, false);
        List<Object> rows = searchEvent.getQueryData();
        for (Iterator<Object> it = rows.iterator(); it.hasNext(); ) {
            Object row = it.next();
            Object id = row instanceof Object[] && ((Object[]) row).length > 0 ? ((Object[]) row)[0] : row;
            if (id == null || !modelIds.contains(IDUtils.toLong(id))) {
                it.remove();
            }
        }
    }
}
