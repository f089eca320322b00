/*
 * Checks that opening the OLAP log form hands over to the eb_audit_olaplog_v2 report, shown in the
 * current form with parameter type set to 1.
 */
package kd.epm.eb.formplugin.logmanage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EbOlapAuditLogPluginV2Test {
    @Test
    public void opensTheV2AuditLogReportInTheCurrentFormWithMultiSelect() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.logmanage.EbOlapAuditLogPluginV2','formId':'eb_olaplog'}");
        assertTrue(out, out.contains("opened: eb_audit_olaplog_v2 [InCurrentForm] {type=1}"));
    }
}
