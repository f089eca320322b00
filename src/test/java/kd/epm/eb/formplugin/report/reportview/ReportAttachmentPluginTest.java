/*
 * Runs the attachment form plugin through Jobs.run from a JSON job description of parameters, data
 * rows, controls and actions, and checks the returned text. One case types a note and saves it;
 * the other opens the form with readonly set.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportAttachmentPluginTest {
    @Test
    public void newNoteIsNumberedByProcessAndRangeAndSaved() throws Exception {
        // The eb_reportprocess row ties process 99000000001 to model 99000000000, which is the
        // modelId passed in.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.ReportAttachmentPlugin','formId':'eb_reportattachment',"
                + "'params':{'modelId':99000000000,'templateId':99000000002,'reportprocess':99000000001,'arearange':'A1:B2','memberskey':'k1','type':'1'},"
                + "'data':{'eb_reportprocess':[{'id':99000000001,'model':99000000000}]},"
                + "'controls':{'remark':'kd.bos.form.field.TextEdit'},'operations':{'save':'save'},"
                + "'actions':[{'set':['remark','note']},{'operate':'save'}]}");
        assertTrue(out, out.contains("saved:"));
        // The process id and the area range are joined by an underscore: 99000000001 and A1:B2
        // give 99000000001_A1:B2.
        assertTrue(out, out.contains("number=99000000001_A1:B2"));
        assertTrue(out, out.contains("returned:"));
    }

    @Test
    public void readonlyOpeningLocksTheContent() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.ReportAttachmentPlugin','formId':'eb_reportattachment',"
                + "'params':{'modelId':99100000000,'reportprocess':99100000001,'arearange':'A1','type':'1','readonly':true},"
                + "'data':{'eb_reportprocess':[{'id':99100000001,'model':99100000000}]},"
                + "'controls':{'remark':'kd.bos.form.field.TextEdit'}}");
        // Setting readonly to true is the only difference from an editable opening, and it
        // switches the content panel off.
        assertTrue(out, out.contains("state: conentpanel.enable = false"));
    }
}
