package kd.epm.eb.common.pojo;

public class DynamicAlertPojo {
    private String operationTypeString;
    private String pageTitleString;
    private String messageString;
    private String titleString;
    private StylePojo stylePojo;
    private String descriptionString;
    private Integer maxLengthInteger;
    private String returnBackParamString;

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public void setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    public Integer getMaxLengthInteger() {
        return maxLengthInteger;
    }

    public void setMaxLengthInteger(Integer maxLengthInteger) {
        this.maxLengthInteger = maxLengthInteger;
    }

    public String getReturnBackParamString() {
        return returnBackParamString;
    }
}
