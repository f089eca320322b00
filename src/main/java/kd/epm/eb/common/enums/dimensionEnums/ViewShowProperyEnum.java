/*
 * getShowList picks a column list by member tree form. None of the lists has a storagetype column.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/** The columns shown for the members of a dimension view, by member tree form. */
public enum ViewShowProperyEnum {
    DEFAULT("default", new String[]{"number", "name", "aggoprt", "membersource", "description"}),
    ENTITY("epm_entitymembertree", new String[]{"number", "name", "aggoprt", "membersource", "isoffsetentry", "description"}),
    /**
     * Metric has no entry, so epm_metricmembertree gets the default columns.
     */
    ACCOUNT("epm_accountmembertree", new String[]{"number", "name", "aggoprt", "membersource", "accounttype", "drcrdirect", "description"});

    private final String sign;
    private final String[] showList;

    ViewShowProperyEnum(String sign, String[] showList) {
        this.sign = sign;
        this.showList = showList;
    }

    public static String[] getShowList(String memberModel) {
        for (ViewShowProperyEnum e : values()) {
            if (e.sign.equals(memberModel)) {
                // A copy is returned each time, so a caller can change it without altering the
                // constant's list.
                return e.showList.clone();
            }
        }
        return DEFAULT.showList.clone();
    }
}
