package kd.epm.eb.ebBusiness.template.multilang.helper;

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
    public static final String FORMULA_TYPE = "formulaType";
    /** Key of the prefix (current language) in the map the formula dialog hands back. */
    public static final String PRE_TEXT = "preText";
    /** Key of the suffix (current language) in the map the formula dialog hands back. */
    public static final String SUF_TEXT = "sufText";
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
}
