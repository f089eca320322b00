/*
 * getSelectFields chooses the comma-separated field list for a member tree form number and returns
 * DEFAULT's list when nothing matches.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** The fields queried for the members of a dimension, by member tree form. */
public enum MemberSelectFields {
    DEFAULT("default", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension"),
    /**
     * The entity, account and metric lists repeat the default fields and add isoffsetentry,
     * accounttype with drcrdirect, or datatype at the end.
     */
    ENTITY("epm_entitymembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,isoffsetentry"),
    ACCOUNT("epm_accountmembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,accounttype,drcrdirect"),
    METRIC("epm_metricmembertree", "id,number,name,parent,level,isleaf,longnumber,dseq,aggoprt,storagetype,membersource,description,model,dimension,datatype");

    private final String sign;
    private final String fields;

    MemberSelectFields(String sign, String fields) {
        this.sign = sign;
        this.fields = fields;
    }

    public static String getSelectFields(String entityNumber) {
        for (MemberSelectFields e : values()) {
            if (e.sign.equals(entityNumber)) {
                return e.fields;
            }
        }
        // A form without its own entry, such as epm_yearmembertree, or a null form ends up here.
        return DEFAULT.fields;
    }
}
