/*
 * Runs the cancel-assign task through Jobs.run with two assign rows serialised to Base64, and
 * checks which rows it deletes and in what order. Both rows share year 401, version 501 and data
 * type 601. Scheme 201's template row names template 701 while scheme 202's names none, so only
 * the first scheme's process and its quote are expected to go.
 */
package kd.epm.eb.formplugin.reportscheme.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class ReportSchemeCancelAssignTaskTest {
    /**
     * Builds a bare reference: an object of the given type that holds only its id.
     */
    private static DynamicObject ref(String type, long id) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        object.set("id", id);
        return object;
    }

    /** An assign row of the scheme: the scheme (with its organisation view), year, version, data type. */
    private static DynamicObject assign(long schemeId) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("eb_schemeassign"));
        DynamicObject scheme = ref("eb_reportscheme", schemeId);
        scheme.set("orgview", ref("eb_dimensionview", 301));
        row.set("rptscheme2", scheme);
        row.set("year", ref("epm_yearmembertree", 401));
        row.set("version", ref("epm_versionmembertree", 501));
        row.set("datatype", ref("epm_datatypemembertree", 601));
        return row;
    }

    @Test
    public void cancellingDeletesTheSchemesReportProcessesTheAssignRecordsAndTheirTemplateOrder() throws Exception {
        // These rows sit at positions 0 and 1, matching the two ids in records and the two indexes
        // in toDeleteRows.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(assign(201));
        rows.add(assign(202));
        // These fields are common to both processes and equal the assign rows' period, version and
        // data type, plus template 701. The processes differ only in entity, 801 or 802, which are
        // the organisations of the two template rows.
        String process = "'model':9,'period':401,'datatype':601,'version':501,'template':701";
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.reportscheme.task.ReportSchemeCancelAssignTask',"
                + "'params':{'modelId':9,'records':'" + SerializationUtils.serializeToBase64(Arrays.asList(101L, 102L)) + "',"
                + "'toDeleteRows':'" + SerializationUtils.serializeToBase64(Arrays.asList(0, 1)) + "',"
                + "'assignRecordList':'" + SerializationUtils.serializeToBase64(rows) + "'},"
                + "'sql':['create table if not exists t_eb_schemevariable (fid bigint, fentryid bigint, fseq int, fdimension bigint, fvariablenumber bigint, fvariable varchar(50), fvariablejsontext varchar(200))'],"
                + "'data':{'eb_schemeassign':[{'id':101},{'id':102}],'eb_templatesort_scheme':[{'id':111,'relation':101,'template':701,'seq':1}],"
                + "'eb_templateorg':[{'id':121,'scheme':{'id':201},'template':{'id':701},'org':{'id':801},'orgrange':0,'deleteentity':[]},"
                + "{'id':122,'scheme':{'id':202},'org':{'id':802},'orgrange':0,'deleteentity':[]}],"
                + "'eb_reportprocess':[{'id':901,'entity':801," + process + "},{'id':902,'entity':802," + process + "}],"
                + "'eb_reportprocessquote':[{'id':911,'reportprocess':901,'processtype':'report','sourceid':201},"
                + "{'id':912,'reportprocess':902,'processtype':'report','sourceid':202}]}}");
        assertTrue(out, out.contains("task done: "));
        // One contiguous block fixes the order: quote 911 before its process 901, then assign
        // records 101 and 102, then template order 111, whose relation is 101.
        assertTrue(out, out.contains("deleted: eb_reportprocessquote 911\ndeleted: eb_reportprocess 901\n"
                + "deleted: eb_schemeassign 101\ndeleted: eb_schemeassign 102\ndeleted: eb_templatesort_scheme 111"));
        // the second scheme's template row has no template: its process stays
        assertFalse(out, out.contains("deleted: eb_reportprocess 902"));
    }
}
