package kd.epm.eb.business.examinev2.vo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A piece of a shown examine formula: its kind, value and display text; a member piece also has its member key and the dimension members it points to.
 */
public class ExprPanel {

    private ExprPanelTypeEnum type;
    private String value;
    private String showString;
    private String memberKey;
    private Map<String, String> dimMemberInfo = new LinkedHashMap<>();

    public ExprPanelTypeEnum getType() {
        return type;
    }

    public void setType(ExprPanelTypeEnum type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getShowString() {
        return showString;
    }

    public void setShowString(String showString) {
        this.showString = showString;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Map<String, String> getDimMemberInfo() {
        return dimMemberInfo;
    }

    public void setDimMemberInfo(Map<String, String> dimMemberInfo) {
        this.dimMemberInfo = dimMemberInfo;
    }
}
