/*
 * Describes one markup element: its tag, class list, attribute map and style, plus a link to its
 * parent element. Setters return this for chaining.
 */
package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Map;

/** An element of the markup that a custom control shows: its tag, classes, attributes, style and parent. */
public class ElementPojo {
    private String tagString;
    private List<String> classStringList;
    private Map<String, String> attributeMap;
    private StylePojo stylePojo;
    /**
     * Only the upward link is kept; an element has no field listing its children. A walk therefore
     * goes from child to root through getParentElementPojo, ending at an element whose parent was
     * never set and reads null.
     */
    private ElementPojo parentElementPojo;

    public ElementPojo setClassStringList(List<String> classStringList) {
        this.classStringList = classStringList;
        return this;
    }

    public ElementPojo setAttributeMap(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
        return this;
    }

    /**
     * The reference is stored, not copied, so one StylePojo given to several elements is shared,
     * and a change to it affects all of them.
     */
    public ElementPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public ElementPojo setParentElementPojo(ElementPojo parentElementPojo) {
        this.parentElementPojo = parentElementPojo;
        return this;
    }

    public String getTagString() {
        return tagString;
    }

    public ElementPojo setTagString(String tagString) {
        this.tagString = tagString;
        return this;
    }

    public List<String> getClassStringList() {
        return classStringList;
    }

    public Map<String, String> getAttributeMap() {
        return attributeMap;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public ElementPojo getParentElementPojo() {
        return parentElementPojo;
    }
}
