/*
 * Kinds of referenced item, from member "1" to template "10". There are no accessors, so only the
 * constants themselves can be used.
 */
package kd.epm.eb.common.enums.memberQuote;

public enum MemberTypeEnum {
    MEMBER("1", "member"),
    VARIABLE("2", "variable"),
    VIEW("3", "view"),
    ATTRIBUTEVALUE("4", "attributevalue"),
    DIMENSION("5", "dimension"),
    RULE("6", "rule"),
    ATTRIBUTE("7", "attribute"),
    VIEWGROUP("8", "viewgroup"),
    DATASET("9", "dataset"),
    TEMPLATE("10", "template");

    private final String code;
    private final String name;

    MemberTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
