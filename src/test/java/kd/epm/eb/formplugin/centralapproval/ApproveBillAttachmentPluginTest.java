/*
 * Lists the bos_attachment records of the bills whose ids are passed to the list, showing each
 * bill's number, and opens a clicked attachment's bill in the bill's own form.
 */
package kd.epm.eb.formplugin.centralapproval;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class ApproveBillAttachmentPluginTest {
    @Test
    public void listsTheBillsAttachmentsWithTheirBillNumbers() throws Exception {
        // relationIds is a list of Long ids serialized to Base64 with SerializationUtils, the form
        // the plugin's parameter takes.
        String ids = SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(51001L, 51002L)));
        // Seeds an application bill and a centralized bill, each with one attachment on
        // attachmentpanelap, plus attachment 51103 on another panel. fbillno is blank on every
        // attachment, so any bill number shown must come from the bill record.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.centralapproval.ApproveBillAttachmentPlugin',"
                + "'formId':'eb_approvebillattachment','billFormId':'bos_attachment','params':{'relationIds':'" + ids + "'},"
                + "'controls':{'searchap':'kd.bos.form.control.Search'},"
                + "'data':{'eb_bgapplybill':[{'id':51001,'billnumber':'AB-51001'}],'eb_centralappbill':[{'id':51002,'billno':'CB-51002'}],"
                + "'bos_attachment':[{'id':51101,'finterid':51001,'fattachmentpanel':'attachmentpanelap','fbilltype':'eb_bgapplybill',"
                + "'fattachmentname':'plan.xlsx','fbillno':''},"
                + "{'id':51102,'finterid':51002,'fattachmentpanel':'attachmentpanelap','fbilltype':'eb_centralappbill',"
                + "'fattachmentname':'memo.docx','fbillno':''},"
                + "{'id':51103,'finterid':51001,'fattachmentpanel':'other','fbilltype':'eb_bgapplybill','fattachmentname':'x.txt','fbillno':''}]}}");
        // The application bill's number comes from its billnumber field.
        assertTrue(out, out.contains("id=51101, fattachmentname=plan.xlsx") && out.contains("fbillno=AB-51001}"));
        // The centralized bill's number comes from its billno field.
        assertTrue(out, out.contains("id=51102, fattachmentname=memo.docx") && out.contains("fbillno=CB-51002}"));
        // 51103 belongs to bill 51001 but sits on another panel, so it is filtered out.
        assertFalse(out, out.contains("id=51103"));
    }

    @Test
    public void opensACentralizedBillInItsOwnForm() throws Exception {
        String ids = SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(51002L)));
        // Clicks the attachment name in row 0, under parent form eb_approvebill.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.centralapproval.ApproveBillAttachmentPlugin','parentFormId':'eb_approvebill',"
                + "'formId':'eb_approvebillattachment','billFormId':'bos_attachment','params':{'relationIds':'" + ids + "'},"
                + "'controls':{'searchap':'kd.bos.form.control.Search'},'data':{'eb_centralappbill':[{'id':51002,'billno':'CB-51002'}],"
                + "'bos_attachment':[{'id':51102,'finterid':51002,'fattachmentpanel':'attachmentpanelap','fbilltype':'eb_centralappbill',"
                + "'fattachmentname':'memo.docx','fbillno':''}]},'actions':[{'listHyperLinkClick':['fattachmentname',0]}]}");
        // The bill opens in a new main tab in view mode, keyed by pkId 51002, with the approval
        // form as its parent.
        assertTrue(out, out.contains("parent eb_approvebill: opened: eb_centralappbill [MainNewTabPage, parent eb_approvebill, VIEW] {pkId=51002, modelId=0} bill 51002"));
    }
}
