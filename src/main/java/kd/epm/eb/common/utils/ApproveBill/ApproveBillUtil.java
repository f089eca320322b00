package kd.epm.eb.common.utils.ApproveBill;

/** The state filters of the report lists of the task pages: a state's number label and its panel. */
public class ApproveBillUtil {

    private static final String NUM_SUFFIX = "num";
    private static final String PANEL_SUFFIX = "panel";

    /** The panel of a state's number label ("submittednum" is shown in "submittedpanel"). */
    public static String getPanelKey(String numKey) {
        if (numKey == null || !numKey.endsWith(NUM_SUFFIX)) {
            return numKey;
        }
        return numKey.substring(0, numKey.length() - NUM_SUFFIX.length()) + PANEL_SUFFIX;
    }
}
