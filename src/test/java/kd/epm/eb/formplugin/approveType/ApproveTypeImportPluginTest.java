/*
 * Uploads a spreadsheet to the approval type import plugin of model 9941, clicks OK and checks
 * which approval types are saved. The SECOND token in RUN is the second data row's template
 * number. T2 exists in the data and T9 does not. The third run also stores an approval type that
 * already uses the first row's number. The model's data holds one business model, B1, its dataset
 * 99461 and the two templates T1 and T2 of that dataset.
 */
package kd.epm.eb.formplugin.approveType;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApproveTypeImportPluginTest {
    /**
     * The uploaded sheet has two empty rows, then the header row, then two data rows. Both data
     * rows name business model B1 and the same state value, and they differ only in number, name
     * and template number.
     */
    private static final String RUN = "{'kind':'import','plugin':'kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin','formId':'eb_approvetypeimport',"
            + "'params':{'model':9941},'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},"
            + "'data':{'epm_model':[{'id':9941,'number':'M994'}],'epm_dimension':[{'id':99401,'model':9941,'number':'Entity'}],"
            + "'eb_businessmodel':[{'id':99451,'number':'B1','model':9941}],'eb_dataset':[{'id':99461,'model':9941,'businessmodel':{'id':99451,'number':'B1'}}],"
            + "'eb_templateentity':[{'id':99441,'number':'T1','model':9941,'dataset':99461},{'id':99442,'number':'T2','model':9941,'dataset':99461}]},"
            + "'actions':[{'upload':['attachmentpanelap',[{'name':'types.xlsx','rows':[[],[],['*审批类型编码','*审批类型名称','*业务模型编码','业务模型名称',"
            + "'*审批范围','预算模板编码','预算模板名称','维度视图编码','维度视图名称','维度成员编码','维度成员名称','维度成员范围','*状态','归口拆分流程','归口方案编码',"
            + "'归口方案名称'],['AT1','Type 1','B1','','预算模板','T1','','','','','','','启用'],['AT2','Type 2','B1','','预算模板','SECOND','','','','','','','启用']]}]]},"
            + "{'click':'btnok'}]}";

    @Test
    public void importsAnApprovalTypeForEachRow() throws Exception {
        // With SECOND set to T2, both template numbers resolve to templates of B1's dataset.
        String out = Jobs.run(RUN.replace("SECOND", "T2"));
        // Template number T1 resolves to id 99441 in the saved entry, and the sheet's state value
        // becomes status=1.
        assertTrue(out, out.contains("number=AT1, name=Type 1, bizmodel=99451, versionstatus=0, status=1, centralsplit=0, usetemp=1, usedim=0, "
                + "audit_type=0, entryentity=[{template=99441, templatetype=0, audittype=0"));
        assertTrue(out, out.contains("number=AT2, name=Type 2, bizmodel=99451, versionstatus=0, status=1, centralsplit=0, usetemp=1, usedim=0, "
                + "audit_type=0, entryentity=[{template=99442, templatetype=0, audittype=0"));
        // This line shows the form returns a success result only after both rows are saved.
        assertTrue(out, out.contains("returned: successful"));
        // A template the business model does not hold: nothing is saved, the errors are offered for download.
        out = Jobs.run(RUN.replace("SECOND", "T9"));
        // A single bad row keeps both rows from being saved.
        assertFalse(out, out.contains("saved: eb_approvaltypeentity"));
        assertTrue(out, out.contains("download"));
        // A disabled type already holds the first row's number: that row is refused (and so the import), not saved a second time.
        out = Jobs.run(RUN.replace("SECOND", "T2").replace("'eb_templateentity'", "'eb_approvaltypeentity':[{'id':99471,'number':'AT1','name':'Old',"
                + "'model':9941,'bizmodel':99451,'status':'0','versionstatus':'0','audit_type':'0','curdataversion':1,"
                + "'entryentity':[{'id':994711,'template':99441,'audittype':'0','dataversion':1}]}],'eb_templateentity'"));
        // The replace puts an eb_approvaltypeentity array ahead of the eb_templateentity key. This
        // gives the data a stored type AT1 with status 0 and name Old, so the new Type 1 row is
        // not saved.
        assertFalse(out, out.contains("number=AT1, name=Type 1"));
        // A refused row fails the whole import with an error pointing to the error details.
        assertTrue(out, out.contains("error: 导入失败，请查看错误详情。"));
    }
}
