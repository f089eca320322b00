// Stand-in for the host platform: builds the show parameters of lists.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A list of this form to select from, opened as a modal look-up. */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId("bos_listf7");
        parameter.setMultiSelect(multiSelect);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter parameter = createShowListForm(formId, multiSelect);
        parameter.setCustomParam("f7Style", f7Style);
        parameter.setCustomParam("showApproved", showApproved);
        return parameter;
    }
}
