package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskExecutePluginTest {
    @Test
    public void showsTheTreeOfTasksAndListsTheReportsOfTheOrganisationClicked() throws Exception {
        String out = Jobs.behindGate(TaskPage.with("{'kind':'form','plugin':'" + TaskPage.PLUGIN + "','formId':'eb_executetask',"
                + "'actions':[{'search':['searchap','']},{'treeNodeClick':['tasktree','9911_9942_2']}]}"), "eb_executetask");
        assertTrue(out, out.contains("tasktree.nodes = [全部(#)[任务包1(9911_1)[华东(9911_9941_2)[任务1(9941_9921_3)[]], 华西(9911_9942_2)[任务1(9942_9921_3)[]]]]]"));
        // The page opens on the first organisation; a click on the other lists its two reports.
        assertTrue(out, out.contains("ls_orgname=华西, ls_orgid=9942, ls_executablecount=1, ls_completedcount=0, reportprocess={template={id=9991, name=利润表}"));
        assertTrue(out, out.contains("ls_orgname=华西, ls_orgid=9942, ls_executablecount=1, ls_completedcount=0, reportprocess={template={id=9992, name=费用表}"));
        assertTrue(out, !out.contains("ls_orgname=华东"));
        // A search without a text only asks for one.
        assertTrue(out, out.contains("tip: 请输入名称，按回车键确认。"));
    }

    @Test
    public void theStartMeetsTheLicenceGate() throws Exception {
        // from the start (as the README's command runs it) the host's licence refuses the task page (licensed in bgm and bgrp)
        String out = Jobs.run(TaskPage.with("{'kind':'form','plugin':'" + TaskPage.PLUGIN + "','formId':'eb_executetask','actions':[{'treeNodeClick':['tasktree','9911_9942_2']}]}"));
        assertTrue(out, out.contains("open cancelled: eb_executetask") && out.contains("No licence is available on this host.") && !out.contains("tasktree.nodes"));
    }
}
