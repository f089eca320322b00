/*
 * Holds the settings for showing a member F7 inside a container: page id, target key, controls to
 * hide, template area, focus node number and style. Each setter stores the value as given, with no
 * checks, so getHideCtlKeys returns the very set the caller passed.
 */
package kd.epm.eb.common.member.f7;

import kd.bos.form.StyleCss;
import java.util.Set;

public class InContainerF7Param {
    private String pageId;
    /**
     * Kept by reference, so later changes to the caller's set show through the getter.
     */
    private Set<String> hideCtlKeys;
    private String targetKey;
    private String templateArea;
    private String rowColFocusNodeNumber;

    private StyleCss styleCss;
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setHideCtlKeys(Set<String> hideCtlKeys) {
        this.hideCtlKeys = hideCtlKeys;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public String getTemplateArea() {
        return templateArea;
    }

    public void setTemplateArea(String templateArea) {
        this.templateArea = templateArea;
    }

    public String getRowColFocusNodeNumber() {
        return rowColFocusNodeNumber;
    }

    public void setRowColFocusNodeNumber(String rowColFocusNodeNumber) {
        this.rowColFocusNodeNumber = rowColFocusNodeNumber;
    }

    public Set<String> getHideCtlKeys() {
        return hideCtlKeys;
    }

    public void setStyleCss(StyleCss styleCss) {
        this.styleCss = styleCss;
    }
}
