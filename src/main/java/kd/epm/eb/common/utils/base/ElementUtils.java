/*
 * Writes HTML text from a flat list of element pojos whose nesting comes only from each element's
 * parent reference. getString picks the top-level elements, and append writes each one
 * recursively: the opening tag with its class, attributes and style, then its children, then the
 * closing tag.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.ElementPojo;

/** Builds the markup of a custom control from element pojos: each element inside its parent. */
public class ElementUtils {

    public static ElementPojo create(String tagString) {
        return new ElementPojo().setTagString(tagString);
    }

    public static ElementPojo createDivElementPojo() {
        return create("div");
    }

    /**
     * The markup of the elements: those without a parent in the list at the top, each with its
     * children (in list order) inside; with lineBreakBoolean each element starts a line.
     */
    public static String getString(List<ElementPojo> elementPojoList, boolean lineBreakBoolean) {
        StringBuilder html = new StringBuilder();
        for (ElementPojo elementPojo : elementPojoList) {
            // contains compares with equals, so an element whose parent is absent from the list is
            // written at the top level rather than dropped.
            if (elementPojo.getParentElementPojo() == null || !elementPojoList.contains(elementPojo.getParentElementPojo())) {
                append(html, elementPojo, elementPojoList, lineBreakBoolean);
            }
        }
        return html.toString();
    }

    private static void append(StringBuilder html, ElementPojo elementPojo, List<ElementPojo> elementPojoList, boolean lineBreakBoolean) {
        html.append('<').append(elementPojo.getTagString());
        if (elementPojo.getClassStringList() != null && !elementPojo.getClassStringList().isEmpty()) {
            // Classes are joined by single spaces: ["a", "b"] gives class="a b"; an empty list
            // writes no class attribute.
            html.append(" class=\"").append(String.join(" ", elementPojo.getClassStringList())).append('"');
        }
        if (elementPojo.getAttributeMap() != null) {
            for (Map.Entry<String, String> attribute : elementPojo.getAttributeMap().entrySet()) {
                html.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
            }
        }
        if (elementPojo.getStylePojo() != null && !elementPojo.getStylePojo().getCssString().isEmpty()) {
            html.append(" style=\"").append(elementPojo.getStylePojo().getCssString()).append('"');
        }
        html.append('>');
        if (lineBreakBoolean) {
            html.append('\n');
        }
        // Children are matched to this element by identity, not by equals, and are written in list
        // order.
        for (ElementPojo child : elementPojoList) {
            if (child.getParentElementPojo() == elementPojo) {
                append(html, child, elementPojoList, lineBreakBoolean);
            }
        }
        // The closing tag is always written, so an element without children comes out as
        // <div></div>.
        html.append("</").append(elementPojo.getTagString()).append('>');
        if (lineBreakBoolean) {
            html.append('\n');
        }
    }
}
