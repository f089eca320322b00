/*
 * Plain mutable holder with a no-argument constructor and one getter and setter per field; nothing
 * is checked or derived, so each field stays null until its setter is called.
 */
package kd.epm.eb.business.erp.dto;

/**
 * A member range of a distributed business object that the scheme check replaces: the object, the dimension and view, the ranges before and after, and the tip.
 */
public class ErpDisMemberReplaceDto {

    private String bizEntityNumber;
    private String number;
    private String name;
    /**
     * Boxed Long, so the dimension and view ids may be null; unboxing either without a null check
     * would throw.
     */
    private Long dimId;
    private Long viewId;
    /**
     * Both ranges are kept as plain text; the class neither parses nor compares them, so keeping
     * the before and after values paired is up to the caller.
     */
    private String originRangeMember;
    private String replaceRangeMember;
    /**
     * Stored exactly as given, empty text included.
     */
    private String tipString;

    public String getBizEntityNumber() {
        return bizEntityNumber;
    }

    public void setBizEntityNumber(String bizEntityNumber) {
        this.bizEntityNumber = bizEntityNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getOriginRangeMember() {
        return originRangeMember;
    }

    public void setOriginRangeMember(String originRangeMember) {
        this.originRangeMember = originRangeMember;
    }

    public String getReplaceRangeMember() {
        return replaceRangeMember;
    }

    public void setReplaceRangeMember(String replaceRangeMember) {
        this.replaceRangeMember = replaceRangeMember;
    }

    public String getTipString() {
        return tipString;
    }

    public void setTipString(String tipString) {
        this.tipString = tipString;
    }
}
