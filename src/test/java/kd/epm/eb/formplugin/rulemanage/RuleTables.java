/*
 * Builds the sql entry of the launcher input. For each table it emits a create with the first
 * column, then one alter per remaining column, so an existing table gains any columns it lacks. It
 * then deletes the model's rules and appends the caller's statements. For example,
 * t_eb_ruleexeccase yields a create with fid bigint followed by three alters.
 */
package kd.epm.eb.formplugin.rulemanage;

/** The rule tables that the rule jobs read by SQL, as launcher input: each column added if it is missing. */
public final class RuleTables {
    /**
     * In each row, element 0 is the table name, element 1 is the column the create uses, and each
     * later element is added by an alter.
     */
    private static final String[][] TABLES = {
        {"t_eb_bizruleset", "fid bigint", "fnumber varchar(100)", "fname varchar(200)", "fmodel bigint", "fbizctrlrangeid bigint",
            "fstatus varchar(1)", "frulebatch bigint", "fdescription varchar(500)", "fperiodoffset varchar(2000)", "fexecuterange varchar(50)",
            "fusescope varchar(4000)", "fformulastring varchar(4000)", "fgroupid bigint", "fmaindimensionid bigint", "fruleview varchar(2000)",
            "fnotleafstoredim varchar(500)", "fdefinedconfig varchar(2000)", "fbizmodels varchar(200)", "fformulashow varchar(4000)"},
        {"t_eb_bizruleformulaacc", "fpkid bigint", "fruleid bigint", "fmemberkey varchar(500)", "fdimenstionjsonfix varchar(4000)",
            "fisleft varchar(1)", "fmemberid bigint"},
        {"t_eb_rulefunction", "fid bigint", "fruleid bigint", "ffunctiontype varchar(50)", "ffunctionkey varchar(200)",
            "ffunctionshowstr varchar(2000)", "ffunctioninfostr varchar(4000)"},
        {"t_eb_periodvariable", "fid bigint", "fmodelid bigint", "fnumber varchar(100)", "fname varchar(200)", "fgrouptype varchar(1)",
            "fdimensionid bigint", "foffset bigint"},
        {"t_eb_ruleexeccase", "fid bigint", "fmodelid bigint", "fbizmodelid bigint", "fupdatestatus varchar(1)"}};

    private RuleTables() {
    }

    /** The "sql" entries that create the tables (with a rule of the model removed first), then the given statements. */
    public static String sql(long modelId, String... statements) {
        StringBuilder sql = new StringBuilder("'sql':[");
        for (String[] table : TABLES) {
            // Each statement is wrapped in single quotes. Text inside the given statements
            // therefore uses $$ quoting instead, as the RuleReleasePluginTest inserts do.
            sql.append("'create table if not exists ").append(table[0]).append(" (").append(table[1]).append(")',");
            for (int i = 2; i < table.length; i++) {
                sql.append("'alter table ").append(table[0]).append(" add column if not exists ").append(table[i]).append("',");
            }
        }
        // The delete runs after the tables are sure to exist and before the caller's inserts, so
        // rerunning with the same rule ids does not duplicate rows.
        sql.append("'delete from t_eb_bizruleset where fmodel = ").append(modelId).append('\'');
        for (String statement : statements) {
            sql.append(",'").append(statement).append('\'');
        }
        return sql.append(']').toString();
    }
}
