/*
 * Opens the reporting-task parameter form for one task, picks period 401 and clicks OK, then
 * checks the refusal or tip it prints. The helper run builds the same records each time and only
 * the task id changes. Task 11 thus meets scheme 21, whose status is false, and task 12 meets the
 * enabled scheme 22.
 */
package kd.epm.eb.formplugin.regularreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportingTaskParamPluginTest {
    private static String run(long taskId) throws Exception {
        // Scheme 22's integration 31 maps both of its organisations, E1 and E2, to report numbers,
        // but no report records are given, which leads to the empty-export tip.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.regularreport.ReportingTaskParamPlugin','formId':'eb_reporting_taskparam',"
                + "'params':{'model':97307,'bizmodel':5,'taskId':" + taskId + "},'controls':{'period':'kd.bos.form.field.BasedataEdit'},"
                + "'fields':{'eb_reporting_taskparam':{'period':'ref:epm_bperiodmembertree'}},"
                + "'data':{'epm_bperiodmembertree':[{'id':401,'number':'FY2026.M01','name':'一月'}],"
                + "'eb_reporting_task':[{'id':11,'number':'T1','model':{'id':97307},'enable':'1','scheme':{'id':21}},"
                + "{'id':12,'number':'T2','model':{'id':97307},'enable':'1','scheme':{'id':22}}],"
                + "'eb_rpa_scheme':[{'id':21,'status':false,'model':{'id':97307}},{'id':22,'status':true,'model':{'id':97307},"
                + "'rpaintegration':{'id':31,'type':'1'},'filename':'','entrytemplate':[],"
                + "'entryentity':[{'entity':{'id':101,'number':'E1','name':'华东'}},{'entity':{'id':102,'number':'E2','name':'华南'}}]}],"
                + "'eb_rpa_entityref':[{'id':1,'rpainte':31,'entity':101,'number':'LS001','reporttype':'0'},"
                + "{'id':2,'rpainte':31,'entity':102,'number':'LS002','reporttype':'0'}]},"
                + "'actions':[{'set':['period',401]},{'click':'btnok'}]}");
    }

    @Test
    public void aDisabledSchemeIsRefusedAndOrganisationsWithoutReportsExportNothing() throws Exception {
        String out = run(11);
        // Task 11's scheme 21 is disabled, so OK stops with this error before any export.
        assertTrue(out, out.contains("error: 请启用方案后，再启动RPA或导出数据。"));
        out = run(12);
        assertTrue(out, out.contains("tip: 导出数据空，请检查映射关系是否启用及报表是否有数据。"));
        // An empty export saves no task and leaves the form open.
        assertFalse(out, out.contains("saved: eb_reporting_task"));
        assertFalse(out, out.contains("closed"));
    }
}
