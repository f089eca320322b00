package kd.epm.eb.formplugin.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class RptPluginCommonLogicTest {
    @Test
    public void theReportLogicOfTheTaskPageIsBehindTheLicenceGate() throws Exception {
        // the report logic works on a report opened on the task page (eb_executetask, licensed in bgm and bgrp) or the report
        // preparation list (bgm_rptpreparation): the host's licence refuses the page, and no report opens
        String out = Jobs.run(TaskPage.with("{'kind':'form','plugin':'" + TaskPage.PLUGIN + "','formId':'eb_executetask',"
                + "'actions':[{'treeNodeClick':['tasktree','9911_9942_2']},{'itemClick':['toolbaraptask1','openreport']}]}"));
        assertTrue(out, out.contains("open cancelled: eb_executetask") && out.contains("No licence is available on this host.") && !out.contains("opened:"));
    }
}
