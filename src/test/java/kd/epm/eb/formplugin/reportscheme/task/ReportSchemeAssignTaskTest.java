/*
 * Runs the scheme assign task through Jobs.run, with its parameters gzip-compressed to Base64, and
 * checks what it saves. The shared run helper builds one scheme, 201, with template 701 placed on
 * organisation 11 and two leaf members under it. The flag passed in decides whether those
 * organisations are disabled. The enabled case expects the assign record plus a report process for
 * each organisation. The disabled case expects a failure message and no process.
 */
package kd.epm.eb.formplugin.reportscheme.task;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.Jobs;

public class ReportSchemeAssignTaskTest {
    /**
     * The task parameters below carry maps, sets and collections as these compressed strings.
     */
    private static String gz(Object value) {
        return NewGzipUtils.compressToBase64(value);
    }

    private static String run(boolean subDisabled) throws Exception {
        DynamicObject schemeRow = new DynamicObject(new DynamicObjectType("eb_rptscheme"));
        schemeRow.set("name", "年度方案");
        DynamicObject row = new DynamicObject(new DynamicObjectType("eb_schemeassign"));
        row.set("scheme", schemeRow);
        // Scheme 201 maps to business model 5 here and to view 301 below; the saved record's
        // bizrange=5 comes from this map.
        Map<Long, Long> one = new HashMap<>();
        one.put(201L, 5L);
        Map<Long, Long> view = new HashMap<>();
        view.put(201L, 301L);
        long model = subDisabled ? 93700000002L : 93700000001L;
        // This fragment is shared by leaf members 12 and 13. The head office 11 gets the same
        // flag, so true leaves no organisation enabled.
        String member = "'model':" + model + ",'dimension':1,'isleaf':true,'parent':11,'disable':" + subDisabled;
        // The template-organisation row puts range '50' on organisation 11, and the test expects
        // that to yield processes for 11, 12 and 13.
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.reportscheme.task.ReportSchemeAssignTask',"
                + "'params':{'modelId':" + model + ",'bizModelId':5,'yearId':401,'versionId':501,'dataTypeId':601,'datatypeName':'预算','versionName':'V1',"
                + "'description':'" + gz(new OrmLocaleValue()) + "','schemetext':'年度方案','entryentity':'" + gz(new DynamicObjectCollection()) + "',"
                + "'schemeIds':'" + gz(new HashSet<>(Collections.singleton(201L))) + "','schemeBizMap':'" + gz(one) + "',"
                + "'schemeApsMap':'" + gz(new HashMap<Long, String>()) + "','schemeDynamicObjectMap':'" + gz(Collections.singletonMap(201L, row)) + "',"
                + "'schemeViewMap':'" + gz(view) + "','templateMap':'" + gz(Collections.singletonMap("201", Collections.singletonList(701L))) + "'},"
                + "'sql':['create table if not exists t_eb_templateorg (ftemplateid bigint, fschemeid bigint, ftemplatetype varchar(1))',"
                + "'delete from t_eb_templateorg','insert into t_eb_templateorg values (701, 201, 0)','create table if not exists t_eb_schemevariable (fid bigint, fentryid bigint, fseq int, fdimension bigint, fvariablenumber bigint, fvariable varchar(50), fvariablejsontext varchar(200))'],"
                + "'data':{'epm_dimension':[{'id':1,'model':" + model + ",'number':'Entity','name':'组织','dseq':1}],"
                + "'epm_entitymembertree':[{'id':11,'model':" + model + ",'dimension':1,'number':'E1','name':'总部','isleaf':false,'dseq':1,'disable':" + subDisabled + "},"
                + "{'id':12,'number':'E11','name':'华东','dseq':2," + member + "},{'id':13,'number':'E12','name':'华南','dseq':3," + member + "}],"
                + "'eb_templateentity':[{'id':701,'number':'T1','name':'利润表','model':{'id':" + model + "}}],"
                + "'eb_templateorg':[{'id':121,'scheme':201,'template':{'id':701},'org':{'id':11},'orgrange':'50','templatetype':'0'}],"
                + "'eb_templatesort_scheme':[{'id':111,'relation':201,'template':701,'seq':1}]}}");
    }

    @Test
    public void assigningSavesTheRecordAndAReportProcessForEachOrganisationOfTheRange() throws Exception {
        String out = run(false);
        assertTrue(out, out.contains("data: {status=true}"));
        // Year, version and data type come from yearId 401, versionId 501 and dataTypeId 601.
        assertTrue(out, out.contains("saved: eb_schemeassign {scheme=201, year=401, datatype=601, version=501, model=93700000001, bizrange=5, seq=1"));
        // One process is expected per organisation, each with status 1.
        for (String entity : new String[] {"11", "12", "13"}) {
            assertTrue(out, out.contains("saved: eb_reportprocess {model=93700000001, template=701, entity=" + entity + ", period=401, datatype=601, version=501, status=1"));
        }
        assertTrue(out, out.contains("saved: eb_reportprocessquote {model=93700000001, reportprocess="));
        assertTrue(out, out.contains("saved: eb_templatesort_scheme {relation="));
    }

    @Test
    public void aSchemeWithoutEnabledOrganisationsIsNotAssigned() throws Exception {
        String out = run(true);
        // The failure comes back as data in the output, and no eb_reportprocess row is saved.
        assertTrue(out, out.contains("data: {msg=方案年度方案没有启用的组织成员，不允许下达。, status=failed}"));
        assertTrue(out, !out.contains("saved: eb_reportprocess "));
    }
}
