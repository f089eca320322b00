package kd.epm.eb.formplugin.regularreport;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RegRptIntegrationListPluginTest {
    @Test
    public void withoutAnyModelTheListIsEmptyAndAsksForOne() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.regularreport.RegRptIntegrationListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_regrpt_integration','controls':{'model':'kd.bos.form.field.BasedataEdit'},"
                + "'data':{'eb_regrpt_integration':[{'id':93500000001,'number':'G1','model':{'id':93500000000}}]}}");
        assertTrue(out, out.contains("请新增体系。"));
        assertTrue(out, out.contains("rows: []"));
    }

    @Test
    public void theModelsSchemesAreListedDisabledAndOneIsCopied() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.regularreport.RegRptIntegrationListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_integration_regrpt','controls':{'model':'kd.bos.form.field.BasedataEdit'},'fields':{'bos_list':{'model':'ref:epm_model'}},"
                + "'data':{'epm_model':[{'id':97002,'number':'M1'},{'id':8,'number':'M2'}],"
                + "'eb_integration_regrpt':[{'id':21,'number':'S1','name':'一','model':{'id':97002},'enable':'1'},"
                + "{'id':22,'number':'S2','name':'二','model':{'id':97002},'enable':'1'},{'id':23,'number':'S3','model':{'id':8}}]},"
                + "'actions':[{'set':['model',97002]},{'select':[21,22]},{'itemClick':['toolbarap','btn_copy']},{'itemClick':['toolbarap','btn_disable']},"
                + "{'select':[21]},{'itemClick':['toolbarap','btn_copy']}]}");
        assertTrue(out, out.contains("tip: 请选择一行要复制的数据。\nsuccess: 禁用成功。\nsuccess: 复制成功。"));
        assertTrue(out, out.contains("operation: disable eb_integration_regrpt [21, 22]"));
        assertTrue(out, out.contains("saved: eb_integration_regrpt {number=S1_copy, enable=0, name=一, model=97002"));
        assertTrue(out, out.contains("rows: [{number=S1, enable=0, name=一, model={id=97002}, id=21}, {number=S2, enable=0, name=二, model={id=97002}, id=22}, {number=S1_copy"));
    }
}
