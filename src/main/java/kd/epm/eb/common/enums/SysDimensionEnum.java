/*
 * Describes the fifteen preset dimensions of a budget model, each with its number, short number,
 * default label, member tree form, member table and whether it has views. The static lookups map a
 * number (exactly or ignoring case), a tree form or a table back to a dimension. Lookups of a form
 * by number fall back to Project's form for any number that is not preset. Scenario, Process and
 * Project share one table, so the lookup by table skips all three; the lookup by tree form skips
 * only Project.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** The preset dimensions of a budget model: number, short number, member tree form and table. */
public enum SysDimensionEnum {
    Entity("Entity", "Ent", "组织", "epm_entitymembertree", "t_eb_structofent", true),
    Account("Account", "Acct", "科目", "epm_accountmembertree", "t_eb_structofaccount", true),
    Period("Period", "Per", "期间", "epm_periodmembertree", "t_eb_structofperiod", false),
    BudgetPeriod("BudgetPeriod", "BP", "预算期间", "epm_bperiodmembertree", "t_eb_structofbperiod", false),
    Year("Year", "Yr", "财年", "epm_yearmembertree", "t_eb_structoffy", false),
    Currency("Currency", "Cur", "币种", "epm_currencymembertree", "t_eb_structofcurrency", false),
    Version("Version", "Ver", "版本", "epm_versionmembertree", "t_eb_structofversion", false),
    DataType("DataType", "DT", "数据类型", "epm_datatypemembertree", "t_eb_structofdatetype", false),
    ChangeType("ChangeType", "CT", "变动类型", "epm_changetypemembertree", "t_eb_structofchangetype", false),
    AuditTrail("AuditTrail", "AT", "审计线索", "epm_audittrialmembertree", "t_eb_structofaudittrial", false),
    InternalCompany("InternalCompany", "IC", "往来组织", "epm_icmembertree", "t_eb_structoficentity", true),
    Metric("Metric", "Met", "度量", "epm_metricmembertree", "t_eb_structofmetric", false),
    Scenario("Scenario", "Sce", "情景", "epm_scenemembertree", "t_eb_structofdefined", false),
    Process("Process", "Pro", "过程", "epm_processmembertree", "t_eb_structofdefined", false),
    Project("Project", "Prj", "项目", "epm_userdefinedmembertree", "t_eb_structofdefined", false);

    private final String number;
    private final String shortNumber;
    private final String chineseName;
    /**
     * Form number of the member tree page; Project's form also serves every non-preset number in
     * getMemberTreemodelByNumber.
     */
    private final String memberTreemodel;
    /**
     * Three constants share t_eb_structofdefined, so that table cannot identify a single
     * dimension.
     */
    private final String memberTreetable;
    /**
     * True only for Entity, Account and InternalCompany; dimHasView reads it.
     */
    private final boolean hasView;

    SysDimensionEnum(String number, String shortNumber, String chineseName, String memberTreemodel,
                     String memberTreetable, boolean hasView) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.chineseName = chineseName;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
        this.hasView = hasView;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getChineseName() {
        // The resource key ends in the ordinal, e.g. SysDimensionEnum_1 for Account, so the
        // constants must keep their order.
        return ResManager.loadKDString(chineseName, "SysDimensionEnum_" + ordinal(), "epm-eb-common");
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            // The match is case-sensitive, so "entity" finds nothing here;
            // getEnumByNumberIgnoreCase handles that case. A null number yields null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        for (SysDimensionEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByMemberTreemodel(String treemodel) {
        for (SysDimensionEnum e : values()) {
            // Project is skipped, so epm_userdefinedmembertree, which only Project uses, always
            // yields null.
            if (e.memberTreemodel.equals(treemodel) && e != Project) {
                return e;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByTreeNumber(String treemodel) {
        // Runs the same lookup by tree form under another name.
        return getEnumByMemberTreemodel(treemodel);
    }

    /** The number of the dimension whose members are kept in the table, or null. */
    public static String getEnumByMemberTreeTable(String table) {
        if (table == null) {
            return null;
        }
        for (SysDimensionEnum e : values()) {
            // The match ignores case and skips the shared t_eb_structofdefined, so Scenario,
            // Process and Project are never found by table. For example, "T_EB_STRUCTOFACCOUNT"
            // gives "Account".
            if (e.memberTreetable.equalsIgnoreCase(table) && !"t_eb_structofdefined".equals(e.memberTreetable)) {
                return e.number;
            }
        }
        return null;
    }

    /** The member tree form of the dimension; custom dimensions use the user-defined one. */
    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // A number that is not preset, such as a custom dimension's, or a null number gets
        // Project's form, epm_userdefinedmembertree.
        return e == null ? Project.memberTreemodel : e.memberTreemodel;
    }

    public static String getMemberTreemodelByNumberIgnoreCase(String number) {
        SysDimensionEnum e = getEnumByNumberIgnoreCase(number);
        return e == null ? Project.memberTreemodel : e.memberTreemodel;
    }

    /** Whether the number is one of a preset dimension; ignoreCase compares without case. */
    public static boolean include(String number, boolean ignoreCase) {
        // For example, "entity" counts only when ignoreCase is true.
        return (ignoreCase ? getEnumByNumberIgnoreCase(number) : getEnumByNumber(number)) != null;
    }

    /** Whether the dimension's members are organised in views. */
    public static boolean dimHasView(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        // Unknown numbers give false; the match is case-sensitive. For example, "Entity" gives
        // true and "Period" gives false.
        return e != null && e.hasView;
    }
}
