package kd.epm.eb.common.pojo;

public class RuleReleaseAlertPojo {
    private String pageTitleString;
    private boolean readOnlyBoolean;
    private String messageString;

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public void setReadOnlyBoolean(boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }
}
