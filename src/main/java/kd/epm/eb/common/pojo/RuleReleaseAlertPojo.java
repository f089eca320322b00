package kd.epm.eb.common.pojo;

public class RuleReleaseAlertPojo {
    private String pageTitleString;
    private boolean readOnlyBoolean;
    private String messageString;

    public RuleReleaseAlertPojo setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
        return this;
    }

    public RuleReleaseAlertPojo setReadOnlyBoolean(boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
        return this;
    }

    public RuleReleaseAlertPojo setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }
}
