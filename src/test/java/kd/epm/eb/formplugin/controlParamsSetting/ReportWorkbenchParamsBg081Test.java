/*
 * Drives the BG081 parameter form through Jobs.run for model 81001, which has four dimensions with
 * one member tree each and two task-process rows for entities E1 and E2 that share one task. A
 * single run string is reused with text replacements for each path: as given, with the task rows
 * renamed away, with a close callback followed by a save, and with a stored parameter. Each
 * assertion checks the output of one of these paths.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.formplugin.Jobs;

public class ReportWorkbenchParamsBg081Test {
    /**
     * Builds one epm_dimension record in the single-quoted JSON that Jobs reads. dseq is id % 10,
     * so 81011 to 81014 get 1 to 4, which is the Entity, BudgetPeriod, Version, DataType order
     * that dimsort shows.
     */
    private static String dim(int id, String number, String tree) {
        return "{'id':" + id + ",'model':81001,'number':'" + number + "','name':'" + number + "','membermodel':'" + tree + "','dseq':" + (id % 10) + "}";
    }

    /**
     * Opens a member-tree array with its first record and leaves the bracket open, so the caller
     * must append "]" or further records. The Entity tree gets E2 added before it is closed.
     */
    private static String member(int id, int dim, String number, String tree) {
        return "'" + tree + "':[{'id':" + id + ",'model':81001,'dimension':" + dim + ",'number':'" + number + "','name':'" + number + " name','level':1}";
    }

    /**
     * The task whose list names the year 81031, version 81041 and data type 81051 members seeded
     * below; both task-process rows reuse it.
     */
    private static final String TASK = "{'id':81071,'tasklist':{'id':81061,'model':81001,'year':81031,'version':81041,'datatype':81051}}";

    @Test
    public void listsTheDimensionsAndOffersTheMembersOfTheTasks() throws Exception {
        String data = "'data':{'epm_model':[{'id':81001,'number':'M81'}],'epm_dimension':[" + dim(81011, "Entity", "epm_entitymembertree") + ","
                + dim(81012, "BudgetPeriod", "epm_periodmembertree") + "," + dim(81013, "Version", "epm_versionmembertree") + ","
                + dim(81014, "DataType", "epm_datatypemembertree") + "],"
                + member(81021, 81011, "E1", "epm_entitymembertree") + ",{'id':81022,'model':81001,'dimension':81011,'number':'E2','name':'E2 name','level':1}],"
                + member(81031, 81012, "FY2026", "epm_periodmembertree") + "]," + member(81041, 81013, "V1", "epm_versionmembertree") + "],"
                + member(81051, 81014, "Budget", "epm_datatypemembertree") + "],"
                + "'eb_taskprocess':[{'id':81081,'org':81021,'task':" + TASK + "},{'id':81082,'org':81022,'task':" + TASK + "}]}";
        String run = ("{'kind':'form','plugin':'kd.epm.eb.formplugin.controlParamsSetting.ReportWorkbenchParamsBg081','formId':'eb_param_bg081',"
                + "'params':{'model':81001},'controls':{'entryentity':'kd.bos.form.control.EntryGrid','defaulttask':'kd.bos.form.field.BasedataEdit'},'entries':{'entryentity':['dimnumber','dimname','member_show','member_number']}," + data + ","
                + "'actions':[{'cellClick':['entryentity',0,'member_show']},{'click':'member_show'}]}");
        String out = Jobs.run(run);
        // Before anything is chosen, every dimension appears in dimsort with an empty member.
        assertTrue(out, out.contains("dimsort={\"Entity\":\"\",\"BudgetPeriod\":\"\",\"Version\":\"\",\"DataType\":\"\"}"));
        // The range offered in the F7 is the orgs of the two task-process rows, 81021 and 81022.
        assertTrue(out, out.contains("opened: eb_memberf7_view [Modal, callback sortclosecallback") && out.contains("\"selectRangeIds\":[81021,81022]"));
        // With eb_taskprocess renamed to an entity nobody reads, no task exists, so the form
        // reports an error and opens no F7.
        out = Jobs.run(run.replace("'eb_taskprocess'", "'eb_none'"));
        assertTrue(out, out.contains("error: 当前体系没有可用的已下达方案或者任务，请配置后选择。") && !out.contains("opened: eb_memberf7"));
        // The stored value nests dimsort as a JSON string inside JSON, hence the double escaping:
        // {"dimsort":"{\"Entity\":\"E2\"}"}.
        String value = "{\"dimsort\":\"{\\\"Entity\\\":\\\"E2\\\"}\"}";
        // Replaces the F7 click with a sortclosecallback close that returns member E2, then saves.
        out = Jobs.run(run.replace("'actions':[{'cellClick':['entryentity',0,'member_show']},{'click':'member_show'}", "'operations':{'save':'save'},'actions':[{'cellClick':['entryentity',0,'member_show']},"
                + "{'closed':{'actionId':'sortclosecallback','type':'kd.epm.eb.common.model.Member','objects':[{'number':'E2','name':'E2 name'}]}},{'operate':'save'}"));
        assertTrue(out, out.contains("saved: eb_param {model=81001, number=BG081, value=" + value));
        // JSON.toJSONString quotes and escapes value so it nests as a string in the seeded
        // eb_param record. The form then shows E2 in the first row and preselects its id 81022.
        out = Jobs.run(run.replace("'eb_taskprocess'", "'eb_param':[{'id':81091,'model':81001,'number':'BG081','value':" + JSON.toJSONString(value) + "}],'eb_taskprocess'"));
        assertTrue(out, out.contains("fields: {entryentity=[{dimnumber=Entity, dimname=Entity, member_show=E2 name, member_number=E2}") && out.contains("\"selectIds\":[\"81022\"]"));
    }
}
