package kd.epm.eb.olap;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/** Answers questions on the cube's facts (OlapFactTable, in the H2 database). */
public class OlapServiceCaller implements IOlapServiceCaller {

    /** Whether a fact names one of the members (read by id from the dimension's member records of eb_member). */
    @Override
    public boolean existData(Long bizModelId, String dimNumber, Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return false;
        }
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject m : QueryServiceHelper.query("eb_member", "id,number", new QFilter[] {new QFilter("id", "in", memberIds)})) {
            numbers.add(m.getString("number"));
        }
        OlapFactTable.ensureTable();
        try (DataSet ds = DB.queryDataSet("olapfact", DBRoute.of("epm"), "SELECT fmemberkey FROM " + OlapFactTable.TABLE)) {
            for (Row row : ds) {
                Map<String, String> members = OlapFactTable.members(row.getString("fmemberkey"));
                if (numbers.contains(members.get(dimNumber))) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return false;
    }
}
