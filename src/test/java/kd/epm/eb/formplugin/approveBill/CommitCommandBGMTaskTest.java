/*
 * Uses TaskPage and Jobs.behindGate to click a task tree node and press batch_commit twice: once
 * with no rows selected, then after selecting rows 0 and 1. The run must show a tip for the empty
 * selection and open the real-time job with its callback. It must also open the dimension range
 * selection form, whose serialized rptinfo is read back and checked for one org holding both
 * reports.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class CommitCommandBGMTaskTest {
    @Test
    public void submitsTheReportsSelectedOnTheTaskPageForApproval() throws Exception {
        // The first batch_commit comes before selectRows on purpose, to produce the
        // empty-selection tip.
        String out = Jobs.behindGate(TaskPage.with("{'kind':'form','plugin':'" + TaskPage.PLUGIN + "','formId':'eb_executetask',"
                + "'actions':[{'treeNodeClick':['tasktree','9911_9942_2']},{'itemClick':['toolbaraptask1','batch_commit']},"
                + "{'selectRows':['entryentity',[0,1]]},{'itemClick':['toolbaraptask1','batch_commit']}]}"), "eb_executetask");
        // Without a report selected nothing is submitted.
        assertTrue(out, out.contains("tip: 请选择报表。"));
        // The submit runs as a job that checks the reports, then asks to confirm the approval bill of both.
        assertTrue(out, out.contains("opened: epbs_realtimejob [Modal, caption , callback ReportCommitTaskCallBack"));
        // The capture group takes the rptinfo value up to the next comma or brace, which is the
        // byte-serialized list that ObjectSerialUtil reads back.
        Matcher rptinfo = Pattern.compile("opened: bgm_dimrangeselect \\[Modal, callback bgm_dimrangeselect to "
                + TaskPage.PLUGIN + "\\] \\{rptinfo=([^,}]+)").matcher(out);
        assertTrue(out, rptinfo.find());
        List<ApproveBillSubMitInfo> submits = ObjectSerialUtil.deSerializedBytes(rptinfo.group(1));
        assertEquals(1, submits.size());
        assertEquals(Long.valueOf(9942L), submits.get(0).getSubmitDims().getOrgId());
        // Both selected reports end up in the single submit info of org 9942, in row order.
        assertEquals("[9962, 9963]", submits.get(0).getRptTemps().stream().map(ApproveBillRptTemp::getRptId).collect(Collectors.toList()).toString());
    }
}
