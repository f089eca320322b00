/*
 * Carries a fuzzy-matching result made of the matched members, a style, a show flag and a uuid,
 * each set through a setter that returns this.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

public class FuzzyMatchingPojo {
    /**
     * The setter stores the caller's list itself, not a copy.
     */
    private List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList;
    private StylePojo stylePojo;
    /**
     * Boxed, so it stays null until set.
     */
    private Boolean showBoolean;
    private String uuidString;

    public FuzzyMatchingPojo setUuidString(String uuidString) {
        this.uuidString = uuidString;
        return this;
    }

    public FuzzyMatchingPojo setShowBoolean(Boolean showBoolean) {
        this.showBoolean = showBoolean;
        return this;
    }

    public FuzzyMatchingPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public FuzzyMatchingPojo setFuzzyMatchingMemberPojoList(List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList) {
        this.fuzzyMatchingMemberPojoList = fuzzyMatchingMemberPojoList;
        return this;
    }
}
