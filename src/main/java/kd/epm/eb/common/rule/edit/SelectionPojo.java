/*
 * Holds three boxed integers for a selection's left and top offsets and its client height; there
 * are no setters, so each may be null and must be checked before unboxing.
 */
package kd.epm.eb.common.rule.edit;

public class SelectionPojo {
    private Integer actualLeftInteger;
    private Integer actualTopInteger;
    private Integer clientHeightInteger;

    public Integer getClientHeightInteger() {
        return clientHeightInteger;
    }

    public Integer getActualTopInteger() {
        return actualTopInteger;
    }

    public Integer getActualLeftInteger() {
        return actualLeftInteger;
    }
}
