/*
 * Checks whether a model's stored facts use any of the given dimension members: the ids become
 * member numbers through the dimension's member entity, then each fact row of the model is scanned
 * and its member key split into dimension-to-member pairs for the comparison.
 */
package kd.epm.eb.olap;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/** Answers questions on the cube's facts (OlapFactTable, in the H2 database). */
public class OlapServiceCaller implements IOlapServiceCaller {

    /**
     * Whether the model's facts name one of the members (by id, in the member entity of the model's
     * dimension, epm_dimension.membermodel).
     */
    @Override
    public boolean existData(Long modelId, String dimNumber, Set<Long> memberIds) {
        // With no members nothing can match, so no query is run.
        if (memberIds == null || memberIds.isEmpty()) {
            return false;
        }
        QFilter byModel = new QFilter("model", "=", modelId);
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "membermodel", new QFilter[] {byModel, new QFilter("number", "=", dimNumber)});
        // Falls back to the system dimension's member tree when the dimension row or its
        // membermodel is missing.
        String entity = dim == null || dim.getString("membermodel") == null ? SysDimensionEnum.getMemberTreemodelByNumber(dimNumber)
                : dim.getString("membermodel");
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject member : QueryServiceHelper.query(entity, "id,number", new QFilter[] {byModel, new QFilter("id", "in", memberIds)})) {
            numbers.add(member.getString("number"));
        }
        // Ids of other models or absent members drop out; when none remain there is nothing to
        // look for.
        if (numbers.isEmpty()) {
            return false;
        }
        OlapFactTable.ensureTable();
        try (DataSet ds = DB.queryDataSet("olapfact", DBRoute.of("epm"), "SELECT fmemberkey FROM " + OlapFactTable.TABLE + " WHERE fmodelid = ?", modelId)) {
            for (Row row : ds) {
                // Facts are matched by member number, not id, and the first hit returns at once
                // and closes the data set.
                if (numbers.contains(OlapFactTable.members(row.getString("fmemberkey")).get(dimNumber))) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return false;
    }
}
