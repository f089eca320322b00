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
}
