/*
 * Carries the settings for opening rules in the editor: the rule ids, an open type string, a
 * read-only flag, the model and business model ids and a preview model. Setters return this, so a
 * caller can build it in one chain, and lists and objects are kept by reference, not copied.
 * showTypeString and ignoreCheckResultBoolean are never assigned by these methods, so they return
 * null on an object built through them.
 */
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenRulePojo {
    private String showTypeString;
    private Boolean ignoreCheckResultBoolean;
    private String typeString;
    private List<Long> ruleIdLongList;
    /**
     * Primitive, so it reads false until set, unlike the boxed fields, which read null.
     */
    private boolean readonlyBoolean;
    private Long modelIdLong;
    private Long businessModelIdLong;
    private ModelPojo previewModelPojo;

    /**
     * The list is stored as given, so later changes by the caller show through getRuleIdLongList.
     */
    public OpenRulePojo setRuleIdLongList(List<Long> ruleIdLongList) {
        this.ruleIdLongList = ruleIdLongList;
        return this;
    }

    public boolean getReadonlyBoolean() {
        return readonlyBoolean;
    }

    public OpenRulePojo setReadonlyBoolean(boolean readonlyBoolean) {
        this.readonlyBoolean = readonlyBoolean;
        return this;
    }

    public OpenRulePojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public OpenRulePojo setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }

    public OpenRulePojo setPreviewModelPojo(ModelPojo previewModelPojo) {
        this.previewModelPojo = previewModelPojo;
        return this;
    }

    public OpenRulePojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    /** 只打开一条规则 */
    public void singleRuleIdLong(Long ruleId) {
        // Replaces any earlier list with a new ArrayList of one id, so the list can grow, unlike
        // Collections.singletonList alone; a null id gives a one-element list holding null.
        this.ruleIdLongList = new ArrayList<>(Collections.singletonList(ruleId));
    }

    public String getTypeString() {
        return typeString;
    }

    public List<Long> getRuleIdLongList() {
        return ruleIdLongList;
    }

    public Boolean getIgnoreCheckResultBoolean() {
        return ignoreCheckResultBoolean;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public String getShowTypeString() {
        return showTypeString;
    }
}
