/*
 * Checks that opening the reporting task form with operation copy and a selectedRowId loads a new
 * task from that row. The copy's number gets the prefix COPY_, and it is not enabled even though
 * the source task is.
 */
package kd.epm.eb.formplugin.regularreport;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportingTaskFormPluginTest {
    @Test
    public void copyOpensACloneWithPrefixedNumberNotEnabled() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.regularreport.ReportingTaskFormPlugin','formId':'eb_reporting_task',"
                + "'params':{'KEY_MODEL_ID':'93600000000','operation':'copy','selectedRowId':93600000001},"
                + "'controls':{'datatype':'kd.bos.form.field.BasedataEdit','version':'kd.bos.form.field.BasedataEdit','bizmodel':'kd.bos.form.field.BasedataEdit',"
                + "'scheme':'kd.bos.form.field.BasedataEdit','basedatafield':'kd.bos.form.field.BasedataEdit'},"
                + "'data':{'eb_reporting_task':[{'id':93600000001,'number':'T1','enable':'1'}]}}");
        // T1 becomes COPY_T1, and enable is 0 although the source row has 1.
        assertTrue(out, out.contains("number=COPY_T1"));
        assertTrue(out, out.contains("enable=0"));
    }
}
