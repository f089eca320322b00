/*
 * Service over scheme assignments and their variables. It uses the ORM for eb_schemeassign and
 * eb_rptscheme, and plain SQL on the epm route for t_eb_schemevariable. It reads variables by
 * assignment id, updates description and scheme text, finds a model's highest sequence, and saves
 * new assignments filled from TebSchemeAssign. It also splits the templates of schemes into apply
 * and other ids, and deletes assignments together with their variable rows. Each method stands
 * alone, with no shared state or call order.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;

/**
 * Assignments of report schemes (eb_schemeassign) and the variables they were assigned with
 * (t_eb_schemevariable).
 */
public class ReportSchemeAssignService {
    private static final String ENTITY = "eb_schemeassign";
    /**
     * Route used for the raw SQL on t_eb_schemevariable.
     */
    private static final DBRoute EPM = DBRoute.of("epm");

    private static final ReportSchemeAssignService INSTANCE = new ReportSchemeAssignService();

    public static ReportSchemeAssignService getInstance() {
        return INSTANCE;
    }

    /** Variable id -> {dimension, variableJson} of the given assignments. */
    public Map<Long, Map<String, Object>> getSchemeVariableByAssignId(List<Long> assignIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (assignIds == null || assignIds.isEmpty()) {
            return result;
        }
        // One placeholder per id, e.g. three ids give "?,?,?", so the ids are bound as parameters
        // rather than written into the SQL.
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < assignIds.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        String sql = "select fvariablenumber, fdimension, fvariablejsontext from t_eb_schemevariable where fid in (" + marks + ")";
        // try-with-resources closes the DataSet even if reading fails.
        try (DataSet ds = DB.queryDataSet("getSchemeVariableByAssignId", EPM, sql, assignIds.toArray())) {
            for (Row row : ds) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("dimension", row.get("fdimension"));
                info.put("variableJson", row.getString("fvariablejsontext"));
                // Keyed by variable number, so a later row with the same number overwrites the
                // earlier one.
                result.put(row.getLong("fvariablenumber"), info);
            }
        }
        return result;
    }

    /** Sets description and scheme text on existing assignments. */
    public void updateModifyMsg(Set<Long> assignIds, OrmLocaleValue description, String schemeText) {
        // Loads only the two fields being changed, plus the id.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, "id,description,schemetext",
                new QFilter("id", "in", assignIds).toArray());
        for (DynamicObject record : records) {
            record.set("description", description);
            record.set("schemetext", schemeText);
        }
        // Every listed record gets the same description and text, saved in one batch.
        SaveServiceHelper.save(records);
    }

    /** The highest sequence of the model's assignments; 0 when there is none. */
    public int getMaxSeq(Long modelId) {
        // Starting at 0 makes a model with no assignments, or with only negative sequences, return
        // 0.
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "seq", new QFilter("model", "=", modelId).toArray())) {
            max = Math.max(max, row.getInt("seq"));
        }
        return max;
    }

    /** Saves new assignments; returns the saved records. */
    public Object[] saveAssignRecord(List<TebSchemeAssign> assigns) {
        List<DynamicObject> records = new ArrayList<>(assigns.size());
        for (TebSchemeAssign assign : assigns) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            assign.fill(record);
            records.add(record);
        }
        // Returns whatever SaveServiceHelper.save gives back for the whole batch.
        return SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /** Adds to the given collections the templates and apply templates of the schemes. */
    public void getSchemeTemplateInfoMap(Set<Long> schemeIds, List<Long> templateIds, Set<Long> applyTemplateIds) {
        if (schemeIds == null || schemeIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", schemeIds);
        // The query gives one row per template entry, so a scheme with several templates gives
        // several rows.
        for (DynamicObject row : QueryServiceHelper.query("eb_rptscheme",
                "templateentry.template, templateentry.template.templatetype", filter.toArray())) {
            long templateId = row.getLong("templateentry.template");
            // An entry with no template reads 0 and is skipped.
            if (templateId == 0L) {
                continue;
            }
            // The type is compared ignoring case; apply templates go to the set, and all others go
            // to the list, where contains keeps each id once in first-seen order.
            if ("apply".equalsIgnoreCase(row.getString("templateentry.template.templatetype"))) {
                applyTemplateIds.add(templateId);
            } else if (!templateIds.contains(templateId)) {
                templateIds.add(templateId);
            }
        }
    }

    /** Deletes assignments and their variables. */
    public void deleteAssignRecord(List<Long> assignIds) {
        if (assignIds == null || assignIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", assignIds).toArray());
        // One parameter array per id, so the batch runs the variable delete once for each
        // assignment.
        List<Object[]> params = new ArrayList<>(assignIds.size());
        for (Long id : assignIds) {
            params.add(new Object[]{id});
        }
        DB.executeBatch(EPM, "delete from t_eb_schemevariable where fid = ?", params);
    }
}
