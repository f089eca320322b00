package kd.epm.eb.formplugin.apphome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The home page's report counts of the model last chosen: saved, submitted, in approval; a count opens the reports of its status. */
public class EbHomeReportTaskPluginTest {
    private static final String JOB = "{'kind':'form','plugin':'kd.epm.eb.formplugin.apphome.EbHomeReportTaskPlugin','formId':'eb_home_reporttask','appId':'eb',"
                + "'parentFormId':'eb_home','controls':{'savenum':'kd.bos.form.control.Label','submitnum':'kd.bos.form.control.Label','approvenum':'kd.bos.form.control.Label'},"
                + "'data':{'epm_model':[{'id':94700000057,'number':'M57','name':'体系57','reporttype':'4'}],"
                + "'epm_userselect':[{'id':1,'modifier':1,'application':'6','model':94700000057,'date':'2026-01-05'}],'bos_permission':[{'user':1,'org':94700000057}]},"
                + "'sql':['create table if not exists t_eb_reportprocess (fid bigint, fstatus varchar(2), fmodel bigint)','delete from t_eb_reportprocess where fmodel = 94700000057',"
                + "'insert into t_eb_reportprocess (fid, fstatus, fmodel) values (1, \\u00277\\u0027, 94700000057), (2, \\u00277\\u0027, 94700000057), (3, \\u00273\\u0027, 94700000057)'],"
                + "'actions':[{'click':'savenum'}]}";

    @Test
    public void countsTheReportsByStatusAndOpensThem() throws Exception {
        String out = Jobs.run(JOB);
        assertTrue(out, out.contains("state: savenum.text = 2\nstate: savenum.enable = true"));
        assertTrue(out, out.contains("state: submitnum.text = 1"));
        assertTrue(out, out.contains("state: approvenum.text = 0"));
        assertTrue(out, out.contains("opened: bgm_rptpreparation [MainNewTabPage] {formid=bgm_rptpreparation, showtype=10, isFormBegin=savenum, newEbForm=true, status=7}"));
    }

    /** User 2 holds no permission on a model: the counts are disabled, and the client sends no click on them. */
    @Test
    public void aDisabledCountOpensNothing() throws Exception {
        String out = Jobs.run(JOB.replace("'appId':'eb',", "'appId':'eb','user':2,"));
        assertTrue(out, out.contains("click refused: savenum (disabled)") && out.contains("state: savenum.enable = false"));
        assertFalse(out, out.contains("\nopened: "));
        // Nor are the reports of a model that user 2 chose before counted.
        out = Jobs.run(JOB.replace("'appId':'eb',", "'appId':'eb','user':2,").replace("'modifier':1,", "'modifier':2,"));
        assertTrue(out, out.contains("state: savenum.text = 0\nstate: savenum.enable = false") && out.contains("state: submitnum.text = 0"));
    }
}
