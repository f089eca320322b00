package kd.epm.eb.spread.utils;

/**
 * Settings of the spread, read from system properties ("eb.spread.*") with the product's defaults:
 * the size limits of reports and templates and two switches.
 */
public class SpreadConfigUtils {

    private static int intSetting(String key, int defaultValue) {
        String v = System.getProperty("eb.spread." + key);
        if (v == null || v.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean boolSetting(String key, boolean defaultValue) {
        String v = System.getProperty("eb.spread." + key);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    /** The largest number of cells a dynamic report shows. */
    public static int getReportTemplateCellSize() {
        return intSetting("reportTemplateCellSize", 200000);
    }

    /** The largest number of columns a dynamic report shows. */
    public static int getMaxDynamicColSize() {
        return intSetting("maxDynamicColSize", 2000);
    }

    /** The largest number of cells whose styles a template keeps. */
    public static int getTemplateStyleCellSize() {
        return intSetting("templateStyleCellSize", 100000);
    }

    /** Whether the floating rows of a report are filtered by the current entity. */
    public static boolean getFloatReportNeedFilterCurrentEntity() {
        return boolSetting("floatReportNeedFilterCurrentEntity", false);
    }

    /** Whether formulas may be set inside the areas of a fixed template. */
    public static boolean getFixTemplateAreaRangeCanSetFormula() {
        return boolSetting("fixTemplateAreaRangeCanSetFormula", false);
    }
}
