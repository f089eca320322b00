/*
 * Adds the listed indexes on the "epm" database route and reports what happened to each one. For
 * each entry of the fixed table of table, index name and columns, it skips tables that do not
 * exist and issues a create statement for the rest. A failure is recorded and the loop moves on to
 * the next entry. Callers get the single shared instance through get().
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Adds the indexes that the budgeting tables need for their usual queries, where missing.
 */
public class EpmIndexUpgradeService {
    private static final DBRoute EPM = DBRoute.of("epm");
    /** Table, index name and indexed columns. */
    private static final String[][] INDEXES = {
            {"t_eb_reportprocess", "idx_eb_rptprocess_model", "fmodel, ftemplate, fentity"},
            {"t_eb_bgcontrolrecord", "idx_eb_bgctrlrecord_model", "fmodelid, fbizid"},
            {"t_eb_schemevariable", "idx_eb_schemevar_id", "fid"},
            {"t_eb_bizruleset", "idx_eb_bizruleset_model", "fmodel, fbizctrlrangeid"},
    };

    private static final EpmIndexUpgradeService INSTANCE = new EpmIndexUpgradeService();

    public static EpmIndexUpgradeService get() {
        return INSTANCE;
    }

    /** Creates the missing indexes; messages under "success" and "fail". */
    public Map<String, List<String>> upgrade() {
        List<String> success = new ArrayList<>(INDEXES.length);
        List<String> fail = new ArrayList<>(0);
        for (String[] index : INDEXES) {
            // A missing table is skipped silently, so that entry appears in neither the success
            // list nor the fail list.
            if (!DB.exitsTable(EPM, index[0])) {
                continue;
            }
            try {
                DB.execute(EPM, "create index if not exists " + index[1] + " on " + index[0] + " (" + index[2] + ")");
                success.add(index[0] + ": " + index[1]);
            } catch (RuntimeException e) {
                // Catching the failure keeps the other indexes going; the message reads like
                // "t_eb_schemevariable: idx_eb_schemevar_id: " followed by the exception text.
                fail.add(index[0] + ": " + index[1] + ": " + e.getMessage());
            }
        }
        // Both keys are always present, with an empty list when nothing fell under them.
        Map<String, List<String>> result = new HashMap<>(2);
        result.put("success", success);
        result.put("fail", fail);
        return result;
    }
}
