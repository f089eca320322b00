package kd.epm.eb.formplugin.excel;

import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.mvc.form.FormView;

/**
 * The view of a form shown in the Excel add-in.
 */
public class ExcelFormView extends FormView {

    /** Shows a message with its title; confirm for one the user has to confirm (asked in a confirm box). */
    public void showMessage(String title, String message, boolean confirm) {
        if (confirm) {
            showConfirm(title + "\n" + message, MessageBoxOptions.OK);
        } else {
            showMessage(title, message, MessageTypes.Default);
        }
    }
}
