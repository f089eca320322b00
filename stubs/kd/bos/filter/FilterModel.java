// Stand-in for the host platform: the model of a form's filter schemes. This process keeps no saved
// schemes: a form has none until one is made current.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public class FilterModel {
    private String formId;
    private String schemeId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** Makes the scheme the current one of the form (as default when asked); messages go to the builder. */
    public void updateScheme(String schemeId, boolean asDefault, StringBuilder message) {
        this.schemeId = schemeId;
    }

    /** The schemes of the form: the current one, if any. */
    public List<FilterScheme> getSchemeList() {
        List<FilterScheme> schemes = new ArrayList<>();
        if (schemeId != null) {
            schemes.add(new FilterScheme(schemeId, true, ""));
        }
        return schemes;
    }
}
