/*
 * Drives the dimension range select form, which reads a serialized list of submit infos from its
 * rptinfo parameter, and checks the approval bills it saves when OK is clicked. run builds two
 * infos, one for org E1 and one for org E2 of model 9921, with the same template, period, data
 * type and version. It serializes them in place of INFO and puts an optional second report process
 * in place of REPORT. Only E1's report 99231 is always present in the data.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;

public class DimRangeSelectTest {
    /**
     * REPORT sits right after the first report row, so the text put in its place must start with a
     * comma or be empty.
     */
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.approveBill.DimRangeSelect','formId':'bgm_dimrangeselect',"
            + "'params':{'rptinfo':'INFO'},'controls':{'depttag':'kd.bos.form.control.Label','positiontag':'kd.bos.form.control.Label',"
            + "'appliertag':'kd.bos.form.control.Label','userphone':'kd.bos.form.control.Label','userpic':'kd.bos.form.control.Image',"
            + "'companytag':'kd.bos.form.control.Label','tempentry':'kd.bos.form.control.EntryGrid'},'entries':{'tempentry':['tempnumber','taskname','temporg','approvedesc','status']},"
            + "'fields':{'bgm_dimrangeselect':{'applier':'ref:bos_user','tempnumber':'ref:eb_templateentity'}},"
            + "'data':{'bos_user':[{'id':1,'name':'Ann','phone':'123'}],'epm_model':[{'id':9921,'number':'M992'}],"
            + "'epm_dimension':[{'id':99201,'model':9921,'number':'Entity','name':'组织'}],'epm_entitymembertree':["
            + "{'id':99211,'model':9921,'dimension':99201,'number':'E1','name':'East','isleaf':true},"
            + "{'id':99212,'model':9921,'dimension':99201,'number':'E2','name':'West','isleaf':true}],"
            + "'eb_templateentity':[{'id':99241,'number':'TP1','name':'Cost'}],'eb_reportprocess':["
            + "{'id':99231,'model':9921,'template':99241,'entity':99211,'period':5,'datatype':6,'version':7,'status':'2'}REPORT]},"
            + "'actions':[{'click':'btnok'}]}";

    /**
     * Builds the submit info of one org: its dimensions and a single report-template pair, with
     * only the org and the report id varying between calls.
     */
    private static ApproveBillSubMitInfo info(long orgId, long reportId) {
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(9921L);
        dims.setViewId(0L);
        dims.setOrgId(orgId);
        // Period 5, data type 6 and version 7 match the eb_reportprocess rows in RUN.
        dims.setYearPeriodId(5L);
        dims.setDataTypeId(6L);
        dims.setVersionId(7L);
        dims.setTempIds(Collections.singleton(99241L));
        ApproveBillRptTemp temp = new ApproveBillRptTemp();
        temp.setTempId(99241L);
        temp.setRptId(reportId);
        temp.setOrgId(orgId);
        // Status "2" matches the status of the report rows in RUN.
        temp.setStatus("2");
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setSubmitDims(dims);
        info.setRptTemps(Collections.singletonList(temp));
        return info;
    }

    private static String run(String report) throws Exception {
        List<ApproveBillSubMitInfo> infos = new ArrayList<>();
        infos.add(info(99211L, 99231L));
        // E2's report 99232 exists only when the text passed to run supplies its row.
        infos.add(info(99212L, 99232L));
        return Jobs.run(RUN.replace("INFO", ObjectSerialUtil.toByteSerialized(infos)).replace("REPORT", report));
    }

    @Test
    public void createsAndSubmitsABillForEachOrg() throws Exception {
        String out = run(",{'id':99232,'model':9921,'template':99241,'entity':99212,'period':5,'datatype':6,'version':7,'status':'2'}");
        // The first org is shown as its number followed by its name in brackets.
        assertTrue(out, out.contains("orgtext=E1 (East)"));
        // One bill an org, with its report, submitted (status B), the reports submitted with it.
        assertTrue(out, out.matches("(?s).*saved: eb_approvebill \\{[^\\n]*billstatus=B[^\\n]*eborgid=99211[^\\n]*reportprocess=99231[^\\n]*audittype=2}.*"));
        assertTrue(out, out.matches("(?s).*saved: eb_approvebill \\{[^\\n]*billstatus=B[^\\n]*eborgid=99212[^\\n]*reportprocess=99232[^\\n]*audittype=2}.*"));
        // Both bills saved in status B come with one success message.
        assertTrue(out, out.contains("success: 提交成功。"));
        // The second org's report does not exist: nothing is submitted.
        out = run("");
        // With no row for 99232, E2's report is missing and the form reports an error.
        assertTrue(out, out.contains("error: 报表实例不存在。"));
        // E1's report exists, but its bill is not submitted either.
        assertFalse(out, out.contains("billstatus=B"));
    }

    /** The bill of a budget (EB) submit is made once, by the EB creator. */
    @Test
    public void anEbSubmitMakesItsBillOnce() throws Exception {
        // The EB info copies E1's dimensions and templates, so the E1 report already in RUN is
        // enough and REPORT is emptied.
        ApproveBillSubMitInfo info = info(99211L, 99231L);
        ApproveBillSubMitInfoEB eb = new ApproveBillSubMitInfoEB();
        eb.setSubmitDims(info.getSubmitDims());
        eb.setRptTemps(info.getRptTemps());
        String out = Jobs.run(RUN.replace("INFO", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList(eb)))).replace("REPORT", ""));
        // Splitting on the saved prefix gives two pieces only when exactly one bill is saved;
        // source=eb marks it as the EB one.
        assertTrue(out, out.split("saved: eb_approvebill \\{").length == 2 && out.contains("source=eb,"));
    }
}
