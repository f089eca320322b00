package kd.epm.eb.spread.utils;

public class SpreadConfigUtils {

    public static boolean getFixTemplateAreaRangeCanSetFormula() {
        throw new UnsupportedOperationException("getFixTemplateAreaRangeCanSetFormula");
    }

    public static boolean getFloatReportNeedFilterCurrentEntity() {
        throw new UnsupportedOperationException("getFloatReportNeedFilterCurrentEntity");
    }

    public static Object getMaxDynamicColSize() {
        throw new UnsupportedOperationException("getMaxDynamicColSize");
    }

    public static Object getReportTemplateCellSize() {
        throw new UnsupportedOperationException("getReportTemplateCellSize");
    }

    public static Object getTemplateStyleCellSize() {
        throw new UnsupportedOperationException("getTemplateStyleCellSize");
    }
}
