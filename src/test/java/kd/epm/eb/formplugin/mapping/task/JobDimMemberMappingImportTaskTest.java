/*
 * Tests for importing member mappings from an uploaded book as a job of the import form. The first
 * case reuses DimMappingImportPluginTest.run with a header row and data rows: once valid, once
 * with a repeated business number. The second case builds its own import spec in which account
 * base data has a parent field. It checks the range given to rows whose range column is left
 * blank.
 */
package kd.epm.eb.formplugin.mapping.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.mapping.DimMappingImportPluginTest;

public class JobDimMemberMappingImportTaskTest {
    @Test
    public void importRunsAsAJobOfTheFormAndClosesIt() throws Exception {
        // The second argument starts with a comma so that its rows join the header. B2 leaves both
        // auxiliary cells empty.
        String out = DimMappingImportPluginTest.run("['业务基础资料名称','业务基础资料编码*','辅助业务基础资料名称','辅助业务基础资料编码']",
                ",['Biz 1','B1','X 1','X1'],['Biz 2','B2','','']");
        assertTrue(out, out.contains("taskClassName=" + JobDimMemberMappingImportTask.class.getName()));
        assertTrue(out, out.contains("biznumber=B1, bizmember=0,") && out.contains("biznumberext=X1,"));
        assertFalse(out, out.contains("error"));
        // Two rows share the business number B1, so the file is reported as failed.
        out = DimMappingImportPluginTest.run("['业务基础资料名称','业务基础资料编码*','辅助业务基础资料名称','辅助业务基础资料编码']",
                ",['Biz 1','B1','',''],['Biz 1 again','B1','','']");
        assertTrue(out, out.contains("error: 文件m.xlsx导入失败，请查看失败详情。"));
        // The failure is all-or-nothing: the valid first row is not saved and the form does not
        // return success.
        assertFalse(out, out.contains("saved:") || out.contains("returned: success"));
    }

    /** Accounts mapped to members: the base data's metadata has a parent, so a parent account left without a range gets ALL_EXCLUDE (40), a leaf ONLY (10). */
    @Test
    public void aParentAccountWithoutARangeTakesItsWholeSubtree() throws Exception {
        // The import message names mapping 8411 of model 6630, dimension Account and base data
        // bd_accountview. It is serialized to Base64 as the importMessageMap parameter.
        Map<String, String> message = new HashMap<>();
        message.put("primaryKeyValue", "8411");
        message.put("modelId", "6630");
        message.put("dimnumber", "Account");
        message.put("businessbasedata", "bd_accountview");
        // The fields entry makes bd_accountview's parent a reference to bd_accountview itself.
        // 6601 (9101) has the child 660101, while 660201 (9103) has none. Both data rows leave the
        // 范围 column empty.
        String out = Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.mapping.DimMappingImportPlugin','formId':'eb_dimmappingimport','appId':'eb',"
                + "'params':{'importMessageMap':'" + SerializationUtils.serializeToBase64(message) + "'},'fields':{'bd_accountview':{'parent':'ref:bd_accountview'}},"
                + "'data':{'epm_model':[{'id':6630,'number':'M30','reporttype':'1'}],'epm_dimension':[{'id':6631,'number':'Account','model':6630,"
                + "'membermodel':'epm_accountmembertree'}],'epm_accountmembertree':[{'id':66310,'number':'Account','model':6630,'dimension':6631,'parent':0,"
                + "'isleaf':false},{'id':66311,'number':'SellExp','name':'销售费用','model':6630,'dimension':6631,'parent':66310,'isleaf':true},"
                + "{'id':66312,'number':'Travel','name':'差旅费','model':6630,'dimension':6631,'parent':66310,'isleaf':true}],"
                + "'bd_accountview':[{'id':9101,'number':'6601','name':'销售费用','parent':0},{'id':9102,'number':'660101','name':'广告费','parent':9101},"
                + "{'id':9103,'number':'660201','name':'差旅费','parent':0}],'eb_dimmembermapping':[{'id':8411,'number':'MAP_ACC','model':{'id':6630},"
                + "'dimnumber':'Account','isfreetype':false}],'eb_registmappingbill':[{'id':9201,'basedatafield':'bd_accountview'}]},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','btnok':'kd.bos.form.control.Button'},"
                + "'actions':[{'upload':['attachmentpanelap',[{'name':'acc.xlsx','rows':[['t'],['n'],['业务基础资料名称','业务基础资料编码*','范围','实际数维度成员名称',"
                + "'实际数维度成员内码','预算数维度成员名称','预算数维度成员内码','预实映射成员关系','备注'],['销售费用','6601','','销售费用','SellExp','','','',''],"
                + "['差旅费','660201','','差旅费','Travel','','','','']]}]]},{'click':'btnok'}]}");
        // Each business number resolves to its base data id: 6601 to 9101, 660201 to 9103.
        assertTrue(out, out.contains("biznumber=6601, bizmember=9101, range=40,") && out.contains("biznumber=660201, bizmember=9103, range=10,"));
    }
}
