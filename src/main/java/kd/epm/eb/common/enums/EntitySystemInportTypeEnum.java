/*
 * Organization import sources in which getBaseDataKey returns the upper-case code and getIndex the
 * lower-case index, so ADMIN_ORG gives "ADMIN_ORG" and "admin_org"; the name has no getter.
 */
package kd.epm.eb.common.enums;

public enum EntitySystemInportTypeEnum {
    ADMIN_ORG("ADMIN_ORG", "admin org", "admin_org"),
    ORGUNIT_ORG("ORGUNIT_ORG", "orgunit org", "orgunit_org"),
    PURCHASE_ORG("PURCHASE_ORG", "purchase org", "purchase_org"),
    VIEWMEMBER("VIEWMEMBER", "viewmember", "viewmember");

    private final String code;
    private final String name;
    private final String index;

    EntitySystemInportTypeEnum(String code, String name, String index) {
        this.code = code;
        this.name = name;
        this.index = index;
    }

    public String getBaseDataKey() {
        return code;
    }

    public String getIndex() {
        return index;
    }
}
