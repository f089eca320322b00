package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

public class FuzzyMatchingPojo {
    private List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList;
    private StylePojo stylePojo;
    private Boolean showBoolean;
    private String uuidString;

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public void setShowBoolean(Boolean showBoolean) {
        this.showBoolean = showBoolean;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public void setFuzzyMatchingMemberPojoList(List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList) {
        this.fuzzyMatchingMemberPojoList = fuzzyMatchingMemberPojoList;
    }
}
