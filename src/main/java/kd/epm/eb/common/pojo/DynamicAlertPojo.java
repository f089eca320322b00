/*
 * Describes a dynamic alert: its operation type, page title, title, message, description, style,
 * maximum length and a parameter to return. Each setter returns this, so a whole alert can be
 * built in one chained expression. DynamicAlertException copies the message when it is
 * constructed, so setting the message afterwards does not change an exception that already exists.
 */
package kd.epm.eb.common.pojo;

public class DynamicAlertPojo {
    private String operationTypeString;
    private String pageTitleString;
    private String messageString;
    private String titleString;
    /**
     * Set-only: this class gives no getter for the style.
     */
    private StylePojo stylePojo;
    private String descriptionString;
    /**
     * An Integer rather than an int, so it stays null until a maximum is set.
     */
    private Integer maxLengthInteger;
    /**
     * This class gives it no setter; only the getter reads it.
     */
    private String returnBackParamString;

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public DynamicAlertPojo setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
        return this;
    }

    public String getPageTitleString() {
        return pageTitleString;
    }

    public DynamicAlertPojo setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
        return this;
    }

    public String getMessageString() {
        return messageString;
    }

    public DynamicAlertPojo setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }

    public String getTitleString() {
        return titleString;
    }

    public DynamicAlertPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public DynamicAlertPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public DynamicAlertPojo setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
        return this;
    }

    public Integer getMaxLengthInteger() {
        return maxLengthInteger;
    }

    public DynamicAlertPojo setMaxLengthInteger(Integer maxLengthInteger) {
        this.maxLengthInteger = maxLengthInteger;
        return this;
    }

    public String getReturnBackParamString() {
        return returnBackParamString;
    }
}
