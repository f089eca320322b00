/*
 * Kinds of object that can reference a member, coded "1" to "14". getType gives the code, getName
 * a localized label, and getEnumByIndex finds the value for an int type.
 */
package kd.epm.eb.common.enums.memberQuote;

import kd.bos.dataentity.resource.ResManager;

public enum MemberQuoteResourceEnum {
    Scheme("1", "scheme"),
    Template("2", "template"),
    RollInit("3", "rollinit"),
    APPROVE_TYPE("4", "approve type"),
    RULE_BATCH("5", "rule batch"),
    CentralRelRange("6", "centralrelrange"),
    ViewMember("7", "viewmember"),
    RuleCase("8", "rulecase"),
    VarDimension("9", "vardimension"),
    BusinessModel("10", "businessmodel"),
    DimView("11", "dimview"),
    CustomProperty("12", "customproperty"),
    BizRule("13", "bizrule"),
    BizRuleList("14", "bizrulelist");

    private final String code;
    private final String name;

    MemberQuoteResourceEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getType() {
        return code;
    }

    public String getName() {
        // Keyed by ordinal, which here is one less than the code, so Template reads
        // MemberQuoteResourceEnum_1.
        return ResManager.loadKDString(name, "MemberQuoteResourceEnum_" + ordinal(), "epm-eb-common");
    }

    static MemberQuoteResourceEnum of(String code) {
        for (MemberQuoteResourceEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static MemberQuoteResourceEnum getEnumByIndex(int type) {
        // The int becomes its decimal code, so 10 finds BusinessModel, while 15 or 0 find nothing.
        return of(String.valueOf(type));
    }
}
