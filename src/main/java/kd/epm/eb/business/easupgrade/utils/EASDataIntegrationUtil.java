package kd.epm.eb.business.easupgrade.utils;

import kd.bos.form.IFormView;

/**
 * Helpers of the data integration pages.
 */
public class EASDataIntegrationUtil {

    /** Shows the whole text of an execution range in a message box of the page. */
    public static void showExecuteRangeInfo(String rangeText, IFormView view) {
        if (view == null) {
            return;
        }
        view.showMessage(rangeText == null ? "" : rangeText);
    }
}
