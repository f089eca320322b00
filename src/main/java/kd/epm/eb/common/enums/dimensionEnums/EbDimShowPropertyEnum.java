package kd.epm.eb.common.enums.dimensionEnums;

/** The columns shown in the member list of a dimension, by member tree form; "all" lists every column. */
public enum EbDimShowPropertyEnum {
    ALL("all", new String[]{"number", "name", "aggoprt", "storagetype", "membersource", "accounttype", "drcrdirect", "datatype", "isoffsetentry", "description"}),
    DEFAULT("default", new String[]{"number", "name", "aggoprt", "storagetype", "membersource", "description"}),
    ENTITY("epm_entitymembertree", new String[]{"number", "name", "aggoprt", "storagetype", "membersource", "isoffsetentry", "description"}),
    ACCOUNT("epm_accountmembertree", new String[]{"number", "name", "aggoprt", "storagetype", "membersource", "accounttype", "drcrdirect", "description"}),
    METRIC("epm_metricmembertree", new String[]{"number", "name", "aggoprt", "membersource", "datatype", "description"});

    private final String sign;
    private final String[] showlist;

    EbDimShowPropertyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    public String[] getShowlist() {
        return showlist.clone();
    }

    /** The columns of the member tree form; other forms get the default ones. */
    public static EbDimShowPropertyEnum getEnumBySign(String sign) {
        for (EbDimShowPropertyEnum e : values()) {
            if (e.sign.equals(sign)) {
                return e;
            }
        }
        return DEFAULT;
    }
}
