package kd.epm.eb.formplugin.examine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;

/**
 * Sends the cross view of the examine results (custom control "examinecross") what to show or
 * do: a method name and its arguments. The actions without data (addAnnotation, delData, ...) ask
 * the control to answer with its selection, as the custom event of the same name.
 */
public final class ExamineCustomEvent {

    public static final String CONTROL_KEY = "examinecross";

    private static final ExamineCustomEvent INSTANCE = new ExamineCustomEvent();

    private ExamineCustomEvent() {
    }

    public static ExamineCustomEvent getInstance() {
        return INSTANCE;
    }

    /** The first data of the view: the rows, their paging or counts, and how to show them. */
    public void sendDataInitEvent(IFormView view, Object data) {
        send(view, "init", data);
    }

    /** Replaces the rows (and paging) the control shows. */
    public void sendUpdateEvent(IFormView view, Object data) {
        send(view, "update", data);
    }

    /** Updates the annotation state of these rows. */
    public void updateRowAnnotation(IFormView view, List<ExamineCheckReportV2> rows) {
        send(view, "updateRowAnnotation", rows);
    }

    /** Filters the rows the control shows. */
    public void sendFiltersEvent(IFormView view, String filters) {
        send(view, "setFilter", filters);
    }

    public void addAnnotation(IFormView view) {
        send(view, "addAnnotation", null);
    }

    public void delAnnotation(IFormView view) {
        send(view, "delAnnotation", null);
    }

    public void delData(IFormView view) {
        send(view, "delData", null);
    }

    public void exportData(IFormView view) {
        send(view, "exportData", null);
    }

    public void exportDataByColumn(IFormView view) {
        send(view, "exportDataByColumn", null);
    }

    private static void send(IFormView view, String method, Object args) {
        Object control = view.getControl(CONTROL_KEY);
        if (control instanceof CustomControl) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("method", method);
            data.put("args", args);
            ((CustomControl) control).setData(data);
        }
    }
}
