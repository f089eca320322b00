/*
 * Holds the settings of one dynamic title as a serializable bean: a dimension, a range, start and
 * end positions, text before and after, a split type and a split count. Every field is read and
 * written as is, with no parsing or validation, so the format of the position and range strings is
 * left to the code that fills and reads them.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;

public class FixTemplateDynTitle implements Serializable {
    /**
     * Fixed so that serialized copies stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    private String titleDimension;
    private String titleEndPosition;
    private String titlePrefix;
    /**
     * A primitive int, so a title never set reads 0, whereas each String field here reads null
     * until set.
     */
    private int titleSplitCount;
    private String titleSplitType;
    private String titleStartPosition;
    private String titleSuffix;
    private String titleRange;

    public String getTitleDimension() {
        return titleDimension;
    }

    public String getTitleEndPosition() {
        return titleEndPosition;
    }

    public String getTitlePrefix() {
        return titlePrefix;
    }

    public int getTitleSplitCount() {
        return titleSplitCount;
    }

    public String getTitleSplitType() {
        return titleSplitType;
    }

    public String getTitleStartPosition() {
        return titleStartPosition;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public String getTitleRange() {
        return titleRange;
    }

    public void setTitleDimension(String titleDimension) {
        this.titleDimension = titleDimension;
    }

    public void setTitleEndPosition(String titleEndPosition) {
        this.titleEndPosition = titleEndPosition;
    }

    public void setTitlePrefix(String titlePrefix) {
        this.titlePrefix = titlePrefix;
    }

    public void setTitleRange(String titleRange) {
        this.titleRange = titleRange;
    }

    public void setTitleSplitCount(int titleSplitCount) {
        this.titleSplitCount = titleSplitCount;
    }

    public void setTitleSplitType(String titleSplitType) {
        this.titleSplitType = titleSplitType;
    }

    public void setTitleStartPosition(String titleStartPosition) {
        this.titleStartPosition = titleStartPosition;
    }

    public void setTitleSuffix(String titleSuffix) {
        this.titleSuffix = titleSuffix;
    }
}
