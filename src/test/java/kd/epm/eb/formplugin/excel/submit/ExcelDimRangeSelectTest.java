package kd.epm.eb.formplugin.excel.submit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExcelDimRangeSelectTest {
    @Test
    public void openedWithoutTheAddInsSubmitInfoItHasNoBillToMake() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.excel.submit.ExcelDimRangeSelect','formId':'bgm_dimrangeselect'}");
        assertTrue(out, out.contains("open failed: bgm_dimrangeselect\nerror: 没有可供生成审批单的信息。"));
    }

    /** The add-in's submit (doSubMit) of the reports of one organisation, called as the host calls the add-in's service. */
    private static String submit(long orgId) throws Exception {
        String info = "{\\'submitDims\\':{\\'modelId\\':9921,\\'viewId\\':0,\\'orgId\\':" + orgId + ",\\'yearPeriodId\\':5,\\'dataTypeId\\':6,\\'versionId\\':7,"
                + "\\'tempIds\\':[99241,99242]},\\'rptTemps\\':[{\\'tempId\\':99241,\\'rptId\\':" + (orgId + 20) + ",\\'orgId\\':" + orgId + ",\\'status\\':\\'2\\'},"
                + "{\\'tempId\\':99242,\\'rptId\\':" + (orgId + 21) + ",\\'orgId\\':" + orgId + ",\\'status\\':\\'2\\'}]}";
        return Jobs.run(("{'kind':'service','plugin':'kd.epm.eb.formplugin.excel.ExcelApiMsService','method':'invoke','args':[{'method':'doSubMit','param':'"
                + info + "'}],'data':{'bos_user':[{'id':1,'name':'Ann'}],'epm_model':[{'id':9921,'number':'M992'}],"
                + "'epm_dimension':[{'id':99201,'model':9921,'number':'Entity','name':'组织'}],'epm_entitymembertree':["
                + "{'id':99211,'model':9921,'dimension':99201,'number':'E1','name':'East','isleaf':true},"
                + "{'id':99212,'model':9921,'dimension':99201,'number':'E2','name':'West','isleaf':true}],"
                + "'eb_templateentity':[{'id':99241,'number':'TP1','name':'Cost'},{'id':99242,'number':'TP2','name':'Sales'}],'eb_reportprocess':["
                + "{'id':99231,'model':9921,'template':99241,'entity':99211,'period':5,'datatype':6,'version':7,'status':'2'},"
                + "{'id':99232,'model':9921,'template':99242,'entity':99211,'period':5,'datatype':6,'version':7,'status':'2'}]}}").replace("\\'", "\\u0022"));
    }

    @Test
    public void theAddInsSubmitMakesAndSubmitsTheBillOfTheOrganisationsReports() throws Exception {
        String out = submit(99211L);
        assertTrue(out, out.contains("result: {\"message\":{\"title\":\"\",\"value\":\"提交成功。\"}}"));
        assertTrue(out, out.matches("(?s).*saved: eb_approvebill \\{[^\\n]*billstatus=B[^\\n]*eborgid=99211[^\\n]*reportprocess=99231[^\\n]*reportprocess=99232.*"));
        assertTrue(out, out.matches("(?s).*saved: eb_reportprocess \\{[^\\n]*id=99232[^\\n]*status=3.*"));
        // the organisation E2 has no reports (99232, 99233 are not its): nothing is submitted
        out = submit(99212L);
        assertTrue(out, out.contains("报表实例不存在。") && !out.contains("billstatus=B"));
    }
}
