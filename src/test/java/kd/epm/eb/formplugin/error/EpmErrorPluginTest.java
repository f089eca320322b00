/*
 * Opens the error form plug-in with a TRACE_ID parameter and checks that the label's text carries
 * that id inside its fixed message.
 */
package kd.epm.eb.formplugin.error;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EpmErrorPluginTest {
    @Test
    public void showsTheTraceIdFromTheParameters() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.error.EpmErrorPlugin','formId':'epm_error',"
                + "'params':{'TRACE_ID':'tr-4711'},'controls':{'labelap':'kd.bos.form.control.Label'}}");
        assertTrue(out, out.contains("labelap.text = 功能发生异常，程序员正在紧张修复中（tranceId:tr-4711）。"));
    }
}
