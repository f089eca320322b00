/*
 * Checks the template step of the receive wizard. A received template whose number is already used
 * in the target model makes the step's validate answer false until the row is renumbered. The test
 * replays validate, a click on row 0's operate link, the dialog closing with T1B, validate again
 * and storeData.
 */
package kd.epm.eb.formplugin.erp.receive.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpTemplateReceiveListPluginTest {
    @Test
    public void aTakenNumberStopsTheStepUntilTheRenumberDialogOfItsRowCloses() throws Exception {
        long batch = 9020000010001L;
        // T1 clashes with local template 9020000010011 of the target model. T2's namesake lies in
        // model 9020000010099, not the target.
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.template.ErpTemplateReceiveListPlugin", batch, 9020000010002L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(batch, "eb_templateentity", 1, 71, "T1", "Tmp1", ",'status':'0'") + ","
                        + ErpReceiveJobs.received(batch, "eb_templateentity", 2, 72, "T2", "Tmp2", ",'status':'0'") + "],"
                        + "'eb_templateentity':[{'id':9020000010011,'model':9020000010002,'number':'T1','name':'Local1'},"
                        + "{'id':9020000010012,'model':9020000010099,'number':'T2','name':'Elsewhere'}]",
                "{'receiveMessage':'validate'},{'hyperLinkClick':['entryentity','operate',0]},"
                        + "{'closed':{'actionId':'modifyTemplateCallback','returnData':'T1B'}},{'receiveMessage':'validate'},{'receiveMessage':'storeData'}");
        assertTrue(out, out.contains("tip: 请修改模板编码。"));
        // The link opens the renumber dialog modally with the local template's model, id, number
        // and name. Its close returns to this plugin under modifyTemplateCallback.
        assertTrue(out, out.contains("opened: eb_receive_modify_tempnum [Modal, callback modifyTemplateCallback to "
                + "kd.epm.eb.formplugin.erp.receive.template.ErpTemplateReceiveListPlugin] "
                + "{modelId=9020000010002, templateId=9020000010011, templateNumber=T1, templateName=Local1}"));
        // The assertion stops at modifytime, so any value there passes.
        assertTrue(out, out.contains("entryentity=[{originbizid=71, receivenumber=T1, receivename=Tmp1, localtempid=9020000010011, "
                + "localtempnumber=T1, localtempname=Local1, tip=3, operate=, modifier=1, modifytime="));
        // The first validate answers false while the clash stands; after the dialog closes, the
        // second answers true.
        assertTrue(out, out.contains("answered validate: success, data false\nanswered validate: success, data true\n"));
        // storeData records the local template as the target, with tips 3.
        assertTrue(out, out.contains("targetbiznumber=T1, targetbizname=Local1, tips=3, modifier=1"));
        // After storeData, the shown output holds a row for eb_templateentity in this batch and
        // tenant t1, with status 0.
        assertTrue(out, Jobs.shown(out).contains("id=1000102, entitynumber=eb_templateentity, batchid=9020000010001, tenant=t1, status=0, tips="));
    }
}
