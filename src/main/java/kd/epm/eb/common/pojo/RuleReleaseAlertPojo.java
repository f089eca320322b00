package kd.epm.eb.common.pojo;

/** What the alert before a release shows (handed to the alert page as JSON): its title, message, and whether it only informs (no release). */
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

    public String getPageTitleString() {
        return pageTitleString;
    }

    public boolean isReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public String getMessageString() {
        return messageString;
    }
}
