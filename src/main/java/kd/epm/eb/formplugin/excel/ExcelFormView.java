package kd.epm.eb.formplugin.excel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * The view of a form shown in the Excel add-in. What the server shows on it goes, besides, to the
 * add-in's spread (its operate maps, under ExcelApiCommon.KEY_MESSAGE: the title and the text).
 */
public class ExcelFormView extends FormView {

    private final ExcelSpreadContainer spreadContainer;

    public ExcelFormView() {
        this(null);
    }

    public ExcelFormView(ExcelSpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    /** Shows a message with its title; confirm for one the user has to confirm (asked in a confirm box). */
    public void showMessage(String title, String message, boolean confirm) {
        if (confirm) {
            showConfirm(title + "\n" + message, MessageBoxOptions.OK);
        } else {
            showMessage(title, message, MessageTypes.Default);
        }
        toExcel(title, message);
    }

    @Override
    public void showMessage(String message) {
        super.showMessage(message);
        toExcel("", message);
    }

    @Override
    public void showTipNotification(String message) {
        super.showTipNotification(message);
        toExcel("", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        super.showSuccessNotification(message);
        toExcel("", message);
    }

    @Override
    public void showErrorNotification(String message) {
        super.showErrorNotification(message);
        toExcel("", message);
    }

    /** A form the server opens: the add-in shows it itself, from its id and parameters (showForm). */
    @Override
    public void showForm(FormShowParameter parameter) {
        super.showForm(parameter);
        if (spreadContainer != null) {
            Map<String, Object> form = new LinkedHashMap<>(2);
            form.put("formId", parameter.getFormId());
            form.put("params", parameter.getCustomParams());
            spreadContainer.getOperateMaps().put("showForm", form);
        }
    }

    private void toExcel(String title, String message) {
        if (spreadContainer != null) {
            Map<String, Object> msgMap = new LinkedHashMap<>(2);
            msgMap.put("title", title);
            msgMap.put("value", message);
            spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_MESSAGE, msgMap);
        }
    }
}
