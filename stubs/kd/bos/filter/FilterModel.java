// Stand-in for the host platform: the model of a form's filter schemes.
package kd.bos.filter;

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
}
