package kd.epm.eb.formplugin.erp.receive.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpTemplateReceiveListPluginTest {
    @Test
    public void flagsTemplatesWhoseNumberIsTakenAndOpensTheRenumberDialog() throws Exception {
        long batch = 9020000010001L;
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.template.ErpTemplateReceiveListPlugin", batch, 9020000010002L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(batch, "eb_templateentity", 1, 71, "T1", "Tmp1", ",'status':'0'") + ","
                        + ErpReceiveJobs.received(batch, "eb_templateentity", 2, 72, "T2", "Tmp2", ",'status':'0'") + "],"
                        + "'eb_templateentity':[{'id':9020000010011,'model':9020000010002,'number':'T1','name':'Local1'},"
                        + "{'id':9020000010012,'model':9020000010099,'number':'T2','name':'Elsewhere'}]",
                "{'hyperLinkClick':['entryentity','operate',0]}");
        assertTrue(out, out.contains("entryentity=[{originbizid=71, receivenumber=T1, receivename=Tmp1, localtempid=9020000010011, "
                + "localtempnumber=T1, localtempname=Local1, tip=2}, {originbizid=72, receivenumber=T2, receivename=Tmp2, tip=}]"));
        assertTrue(out, out.contains("opened: eb_receive_modify_tempnum [Modal, callback modifyTemplateCallback to "
                + "kd.epm.eb.formplugin.erp.receive.template.ErpTemplateReceiveListPlugin] "
                + "{modelId=9020000010002, templateId=9020000010011, templateNumber=T1, templateName=Local1}"));
        assertTrue(out, out.contains("state: entryentity[0].backcolor = #FFE8E8"));
    }
}
