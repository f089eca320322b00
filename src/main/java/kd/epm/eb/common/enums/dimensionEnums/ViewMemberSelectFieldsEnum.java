/*
 * getSelectFields returns the comma-separated field list for a member tree form number, or
 * DEFAULT's list when no form matches.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** The fields queried for the members of a dimension, by member tree form. */
public enum ViewMemberSelectFieldsEnum {
    /**
     * Each list is the plain member field list of the same form with view and memberid appended at
     * the end.
     */
    DEFAULT("default", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,view,memberid"),
    ENTITY("epm_entitymembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,isoffsetentry,view,memberid"),
    ACCOUNT("epm_accountmembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,accounttype,drcrdirect,view,memberid"),
    METRIC("epm_metricmembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,datatype,view,memberid");

    private final String sign;
    private final String fields;

    ViewMemberSelectFieldsEnum(String sign, String fields) {
        this.sign = sign;
        this.fields = fields;
    }

    public static String getSelectFields(String entityNumber) {
        for (ViewMemberSelectFieldsEnum e : values()) {
            if (e.sign.equals(entityNumber)) {
                return e.fields;
            }
        }
        // A form without a list of its own, such as epm_periodmembertree, or a null form gets this
        // list.
        return DEFAULT.fields;
    }
}
