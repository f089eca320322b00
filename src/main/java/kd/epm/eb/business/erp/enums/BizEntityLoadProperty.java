/*
 * Maps each distributed entity kind to the entity number stored with its records.
 * indexByEntityNumber turns a stored number back into its kind.
 */
package kd.epm.eb.business.erp.enums;

/**
 * The business entities a distribution scheme carries, by entity number.
 */
public enum BizEntityLoadProperty {
    EB_DIMENSION("epm_dimension"),
    EB_DIMENSION_VIEW("eb_dimensionview"),
    EB_VIEWGROUP("eb_dimensionview_group"),
    MEMBER_VIEWMEMBER("eb_viewmember"),
    MEMBER_ENTITY("epm_entitymembertree"),
    MEMBER_USERDEFINED("epm_userdefinedmembertree"),
    EB_DATASET("eb_dataset"),
    CUSTOM_PROPERTY("eb_customproperty"),
    CUSTOM_PROPERTY_VALUE("eb_custompropertyvalue"),
    VARIABLE("eb_dimensionvariable"),
    VARIABLE_VALUE("eb_multivariable"),
    DIM_RELATION_SCHEME("epm_dimensionrelation"),
    EB_EXAMINE("eb_examine"),
    RULE_RECORD("eb_bizruleset");

    private final String entityNumber;

    BizEntityLoadProperty(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The entity of a number, or null. */
    public static BizEntityLoadProperty indexByEntityNumber(String entityNumber) {
        // Scans all fourteen constants in declaration order. The numbers are distinct, so at most
        // one can match.
        for (BizEntityLoadProperty property : values()) {
            if (property.entityNumber.equals(entityNumber)) {
                return property;
            }
        }
        // Also reached for a null argument, since equals(null) is false for every constant.
        return null;
    }
}
