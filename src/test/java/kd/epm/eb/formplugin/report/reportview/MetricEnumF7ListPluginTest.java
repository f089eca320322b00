/*
 * Opens the metric enum picker for one metric with a single enum value and checks that the value
 * is listed. Clicking OK with nothing selected should only prompt the user.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MetricEnumF7ListPluginTest {
    @Test
    public void showsTheMetricsEnumValuesAndOkNeedsASelection() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.MetricEnumF7ListPlugin','formId':'eb_metricenumf7',"
                + "'params':{'model':93800000000,'memberId':93800000001},"
                + "'controls':{'searchap':'kd.bos.form.control.Search','entryentity':'kd.bos.form.control.EntryGrid','f7selectedlistap':'kd.bos.list.F7SelectedList'},"
                + "'data':{'epm_metricmembertree':[{'id':93800000001,'model':93800000000,'number':'Met1','selmulti':false}],"
                + "'eb_enumvalue':[{'id':93800000001,'model':93800000000,'enumnumber':'E1','enumname':'Red','textfield1':'1'}]},"
                + "'actions':[{'click':'btn_ok'}]}");
        assertTrue(out, out.contains("enumname=Red"));
        // With no row selected, OK shows the selection prompt.
        assertTrue(out, out.contains("请选择数据。"));
        // No value is returned when nothing was chosen.
        assertFalse(out, out.contains("returned:"));
    }
}
