/*
 * Runs OrgBatchCommitTask as a task opened from the submit range page, whose rptinfo param holds
 * three orgs' submit infos. With needCheckPrepared on, an org whose report status is 1 gets a tip
 * and is left out. The other orgs are saved as approval bills with billstatus B.
 */
package kd.epm.eb.formplugin.asynctask.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;

public class OrgBatchCommitTaskTest {
    /**
     * The same class name is used as the page plugin and as the view plugin task target, so the
     * task reaches the page it was started from.
     */
    private static final String PAGE = "kd.epm.eb.formplugin.report.submission.view.ReportSubmitRangePlugin";

    /**
     * Each info holds one report of template 99041 in model 97021. Only the org, the report and
     * the status vary.
     */
    private static ApproveBillSubMitInfo submit(long orgId, long reportId, String status) {
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(97021L);
        dims.setOrgId(orgId);
        ApproveBillRptTemp temp = new ApproveBillRptTemp();
        temp.setTempId(99041L);
        temp.setRptId(reportId);
        temp.setStatus(status);
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setSubmitDims(dims);
        info.setRptTemps(Collections.singletonList(temp));
        return info;
    }

    @Test
    public void submitsTheOrganizationsWhoseReportsArePrepared() throws Exception {
        List<ApproveBillSubMitInfo> submits = new ArrayList<>();
        submits.add(submit(99011L, 99031L, "2"));
        submits.add(submit(99012L, 99032L, "2"));
        // Status 1, against 2 for the first two orgs, is what the prepared check rejects. The
        // eb_reportprocess rows repeat these statuses.
        submits.add(submit(99013L, 99033L, "1"));
        // needCheckExamine is false, so only the prepared check applies. The ViewPluginTaskParam
        // page id matches the page id submitpage.
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.report.OrgBatchCommitTask',"
                + "'page':{'formId':'eb_reportsubmitrange','plugin':'" + PAGE + "','pageId':'submitpage','params':{'rptinfo':'"
                + ObjectSerialUtil.toByteSerialized(submits) + "'}},'params':{'needCheckExamine':false,'needCheckPrepared':true,'viewPluginTaskParam':'"
                + SerializationUtils.serializeToBase64(new ViewPluginTaskParam("submitpage", PAGE, true)) + "'},"
                + "'data':{'epm_model':[{'id':97021,'number':'M990'}],'eb_reportprocess':[{'id':99031,'status':'2'},{'id':99032,'status':'2'},{'id':99033,'status':'1'}]}}");
        assertTrue(out, out.contains("page opened: eb_reportsubmitrange (page submitpage)"));
        // The third organization's report is not prepared: it is left out.
        assertTrue(out, out.contains("tip: 组织99013存在未编制的报表，未提交。"));
        assertTrue(out, out.matches("(?s).*saved: eb_approvebill \\{[^\\n]*billstatus=B[^\\n]*eborgid=99011.*"));
        assertTrue(out, out.matches("(?s).*saved: eb_approvebill \\{[^\\n]*billstatus=B[^\\n]*eborgid=99012.*"));
        // No bill of any status is saved for org 99013.
        assertFalse(out, out.contains("eborgid=99013"));
    }
}
