package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenRulePojo {
    private String showTypeString;
    private Boolean ignoreCheckResultBoolean;
    private String typeString;
    private List<Long> ruleIdLongList;
    private boolean readonlyBoolean;
    private Long modelIdLong;
    private Long businessModelIdLong;
    private ModelPojo previewModelPojo;

    public void setRuleIdLongList(List<Long> ruleIdLongList) {
        this.ruleIdLongList = ruleIdLongList;
    }

    public boolean getReadonlyBoolean() {
        return readonlyBoolean;
    }

    public void setReadonlyBoolean(boolean readonlyBoolean) {
        this.readonlyBoolean = readonlyBoolean;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public void setPreviewModelPojo(ModelPojo previewModelPojo) {
        this.previewModelPojo = previewModelPojo;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    /** 只打开一条规则 */
    public void singleRuleIdLong(Long ruleId) {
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
