package kd.epm.eb.ebBusiness.template.multilang.helper;

import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;

/**
 * The formula settings of a template's cells (a formula type and a prefix and suffix text in each
 * language), as the template designer edits them.
 */
public class TemplateFormulaSettingHelper {

    /** Key of the formula type in the map the formula dialog hands back. */
    public static final String FORMULA_TYPE = "formulatype";
    /** Key of the prefix (current language) in the map the formula dialog hands back. */
    public static final String PRE_TEXT = "pretext";
    /** Key of the suffix (current language) in the map the formula dialog hands back. */
    public static final String SUF_TEXT = "suftext";
    /** Key of the clear flag ("true" when the cell's formula is cleared). */
    public static final String CLEAR = "clear";

    /**
     * The dialog's answer as the designer's cell handling reads it: the formula type and the
     * prefix and suffix in the user's language ("" for none), and whether the formula is cleared.
     */
    public static Map<String, String> getOldFlowFormulaMap(TemplateFormulaSettingReturnPojo returnPojo) {
        Map<String, String> map = new HashMap<>(8);
        boolean clear = returnPojo.getClearBoolean();
        map.put(CLEAR, String.valueOf(clear));
        map.put(FORMULA_TYPE, clear || returnPojo.getFormulaType() == null ? "" : returnPojo.getFormulaType());
        map.put(PRE_TEXT, clear ? "" : text(returnPojo.getPreText()));
        map.put(SUF_TEXT, clear ? "" : text(returnPojo.getSufText()));
        return map;
    }

    private static String text(ILocaleString value) {
        String text = value == null ? null : value.getLocaleValue();
        return text == null ? "" : text;
    }

    /** The formula settings of the template's cells (position to formula type, prefix and suffix), as the report shows them. */
    public static Map<String, Map<String, String>> getMultiLangFormulaMap(ITemplateModel templateModel) {
        Map<String, Map<String, String>> formulas = new HashMap<>(16);
        if (templateModel != null && templateModel.getFormulaMap() != null) {
            templateModel.getFormulaMap().forEach((position, formula) -> formulas.put(position, new HashMap<>(formula)));
        }
        return formulas;
    }

    /** Puts the formula settings as the report shows them on the template. */
    public static void updateReportFormulaMap(ITemplateModel templateModel) {
        if (templateModel instanceof DefaultTemplateModel) {
            ((DefaultTemplateModel) templateModel).setFormulaMap(getMultiLangFormulaMap(templateModel));
        }
    }
}
