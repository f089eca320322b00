/*
 * Runs the re-assign task through Jobs.run for scheme 201 with two assign records, 1001 for year
 * 401 and 1002 for year 402. It checks which report processes, quotes and assign records the task
 * saves. A process for the head office in year 401 exists beforehand, so only the missing
 * processes are expected to be created.
 */
package kd.epm.eb.formplugin.reportscheme.task;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class ReportSchemeReAssignTaskTest {
    @Test
    public void reassigningMakesTheMissingReportProcessesAndTakesOverTheAssignments() throws Exception {
        // This model id is the test's own, and every dimension, member and row below is keyed to
        // it.
        long model = 93700000003L;
        // The same two assign ids go in as the id set and, in this map, under scheme 201.
        Map<Long, Set<Long>> byScheme = new HashMap<>();
        byScheme.put(201L, new HashSet<>(Arrays.asList(1001L, 1002L)));
        // These fields are common to both assign records; the records differ in id and year, and
        // only 1001 has its own applyscope.
        String assign = "'model':" + model + ",'scheme':{'id':201},'datatype':601";
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.reportscheme.task.ReportSchemeReAssignTask',"
                + "'params':{'modelId':" + model + ",'schemeAssignIdSet':'" + SerializationUtils.serializeToBase64(new HashSet<>(Arrays.asList(1001L, 1002L))) + "',"
                + "'schemeAssignMap':'" + SerializationUtils.serializeToBase64(byScheme) + "',"
                + "'schemeAssignObjMap':'" + SerializationUtils.serializeToBase64(Collections.emptyMap()) + "'},"
                + "'sql':['create table if not exists t_eb_schemevariable (fid bigint, fentryid bigint, fseq int, fdimension bigint, fvariablenumber bigint, fvariable varchar(50), fvariablejsontext varchar(200))'],"
                + "'data':{'epm_dimension':[{'id':1,'model':" + model + ",'number':'Entity','name':'组织','dseq':1}],"
                + "'epm_entitymembertree':[{'id':11,'model':" + model + ",'dimension':1,'number':'E1','name':'总部','isleaf':false,'dseq':1},"
                + "{'id':12,'model':" + model + ",'dimension':1,'number':'E11','name':'华东','isleaf':true,'parent':11,'dseq':2}],"
                + "'eb_rptscheme':[{'id':201,'number':'S1','orgview':301,'applyscope':'2'}],"
                + "'eb_schemeassign':[{'id':1001," + assign + ",'year':401,'version':501,'applyscope':'1'},{'id':1002," + assign + ",'year':402,'version':501}],"
                + "'eb_templateorg':[{'id':121,'scheme':201,'template':{'id':701},'org':{'id':11},'orgrange':'50','templatetype':'0'}],"
                + "'eb_reportprocess':[{'id':901,'model':" + model + ",'template':701,'entity':11,'period':401,'datatype':601,'version':501,'status':'3'}],"
                + "'eb_templatesort_scheme':[{'id':111,'relation':201,'template':701,'seq':1}]}}");
        assertTrue(out, out.contains("data: {reAssignResult=success}"));
        // the year 401 already had the head office's process: only its office is added there; the year 402 gets both
        assertTrue(out, out.contains("saved: eb_reportprocess {model=" + model + ", template=701, entity=12, period=401"));
        assertTrue(out, out.contains("saved: eb_reportprocess {model=" + model + ", template=701, entity=11, period=402"));
        assertTrue(out, out.contains("saved: eb_reportprocess {model=" + model + ", template=701, entity=12, period=402"));
        // No second process may be made for the head office in year 401.
        assertTrue(out, !out.contains("entity=11, period=401"));
        // The existing process 901 gets a quote linking scheme 201, assign record 1001 and the
        // scheme's organisation view 301.
        assertTrue(out, out.contains("saved: eb_reportprocessquote {model=" + model + ", reportprocess=901, processtype=report, sourceid=201, sourceid2=1001, sourceid3=301"));
        // Record 1002 is stamped with an assigner and a time, and a saved assign record carries
        // applyscope 2, the value on scheme 201.
        assertTrue(out, out.contains("id=1002, version=501, assigner=1, assigntime=") && out.contains("saved: eb_schemeassign {applyscope=2, scheme=201"));
    }
}
