package kd.epm.eb.formplugin.rulemanage.utils;

import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;

/** The popup of the members that match what is typed in a rule formula. */
public class RuleFuzzyMatchingUtils {

    /** The popup's place: just below the selection (its top plus the line's height), at its left. */
    public static StylePojo getStylePojo(SelectionPojo selectionPojo) {
        StylePojo stylePojo = new StylePojo();
        stylePojo.setTopString((selectionPojo.getActualTopInteger() + selectionPojo.getClientHeightInteger()) + "px");
        stylePojo.setLeftString(selectionPojo.getActualLeftInteger() + "px");
        return stylePojo;
    }
}
