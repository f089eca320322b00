package kd.epm.eb.formplugin.report.query;

/**
 * The keys of the dimension F7 controls of a report query designer: a base key and the axis the
 * control is on, joined by "_" (e.g. "entity_page", "account_row", "period_col").
 */
public final class ReportQueryHelper {

    private static final String[] AXES = {"page", "row", "col"};

    private ReportQueryHelper() {
    }

    /** The key without its axis: "entity_page" gives "entity". */
    public static String getCtrlKeyPrefix(String ctrlKey) {
        if (ctrlKey == null) {
            return null;
        }
        int index = ctrlKey.lastIndexOf('_');
        return index < 0 ? ctrlKey : ctrlKey.substring(0, index);
    }

    /** The axis of the key: "entity_page" gives "page"; a key without one gives "". */
    public static String getCtrlKeySuffix(String ctrlKey) {
        if (ctrlKey == null) {
            return "";
        }
        int index = ctrlKey.lastIndexOf('_');
        return index < 0 ? "" : ctrlKey.substring(index + 1);
    }

    /** The base key of a control: its key without the axis when it has one, else the key. */
    public static String getF7BaseKey(String ctrlKey) {
        String suffix = getCtrlKeySuffix(ctrlKey);
        for (String axis : AXES) {
            if (axis.equals(suffix)) {
                return getCtrlKeyPrefix(ctrlKey);
            }
        }
        return ctrlKey;
    }
}
