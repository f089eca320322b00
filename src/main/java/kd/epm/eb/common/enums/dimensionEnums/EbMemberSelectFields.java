/*
 * getSelectFields picks a comma-separated field list by member tree form number and falls back to
 * DEFAULT's list when no form matches.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** The fields queried for the members of a dimension, by member tree form. */
public enum EbMemberSelectFields {
    DEFAULT("default", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension"),
    /**
     * The entity, account and metric lists are the default list with their own fields appended:
     * isoffsetentry, accounttype and drcrdirect, or datatype.
     */
    ENTITY("epm_entitymembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,isoffsetentry"),
    ACCOUNT("epm_accountmembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,accounttype,drcrdirect"),
    METRIC("epm_metricmembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,datatype");

    private final String sign;
    private final String fields;

    EbMemberSelectFields(String sign, String fields) {
        this.sign = sign;
        this.fields = fields;
    }

    public static String getSelectFields(String entityNumber) {
        for (EbMemberSelectFields e : values()) {
            if (e.sign.equals(entityNumber)) {
                return e.fields;
            }
        }
        // Any other form, such as epm_periodmembertree, or a null form gets the default list.
        return DEFAULT.fields;
    }
}
