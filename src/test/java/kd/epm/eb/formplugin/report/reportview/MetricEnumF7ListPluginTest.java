/*
 * Tests the picker that lists a metric's enum values. Metric Met1 has three values, stored in its
 * entry as Green, Red, Blue with textfield1 2, 1, 3. With selmulti false, OK without a selection
 * must prompt and return nothing. With selmulti true, a second row selection replaces the first,
 * and OK returns the names selected.
 */
package kd.epm.eb.formplugin.report.reportview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MetricEnumF7ListPluginTest {
    @Test
    public void showsEachOfTheMetricsEnumValuesAndOkNeedsASelection() throws Exception {
        // Only btn_ok is clicked, so no row is selected when OK runs.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.MetricEnumF7ListPlugin','formId':'eb_metricenumf7',"
                + "'params':{'model':93800000000,'memberId':93800000001},"
                + "'controls':{'searchap':'kd.bos.form.control.Search','entryentity':'kd.bos.form.control.EntryGrid','f7selectedlistap':'kd.bos.list.F7SelectedList'},"
                + "'data':{'epm_metricmembertree':[{'id':93800000001,'model':93800000000,'number':'Met1','selmulti':false}],"
                + "'eb_enumvalue':[{'id':93800000001,'model':93800000000,'entryentity':[{'enumnumber':'E2','enumname':'Green','textfield1':'2'},"
                + "{'enumnumber':'E1','enumname':'Red','textfield1':'1'},{'enumnumber':'E3','enumname':'Blue','textfield1':'3'}]}]},"
                + "'actions':[{'click':'btn_ok'}]}");
        // a row for each of the metric's enum values (the rows of its entry), in their order
        assertTrue(out, out.contains("entryentity=[{enumnumber=E1, enumname=Red}, {enumnumber=E2, enumname=Green}, {enumnumber=E3, enumname=Blue}]"));
        // The prompt asks the user to pick data.
        assertTrue(out, out.contains("请选择数据。"));
        // Without a selection the form must not return anything.
        assertFalse(out, out.contains("returned:"));
    }

    @Test
    public void aSelectionThatDropsOneRowAndTakesAnotherReturnsTheRowsSelected() throws Exception {
        // multi-select: Red and Green, then Green and Blue; OK returns Green and Blue
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.MetricEnumF7ListPlugin','formId':'eb_metricenumf7',"
                + "'params':{'model':93800000000,'memberId':93800000001},"
                + "'controls':{'searchap':'kd.bos.form.control.Search','entryentity':'kd.bos.form.control.EntryGrid','f7selectedlistap':'kd.bos.list.F7SelectedList'},"
                + "'data':{'epm_metricmembertree':[{'id':93800000001,'model':93800000000,'number':'Met1','selmulti':true}],"
                + "'eb_enumvalue':[{'id':93800000001,'model':93800000000,'entryentity':[{'enumnumber':'E2','enumname':'Green','textfield1':'2'},"
                + "{'enumnumber':'E1','enumname':'Red','textfield1':'1'},{'enumnumber':'E3','enumname':'Blue','textfield1':'3'}]}]},"
                + "'actions':[{'selectRows':['entryentity',[0,1]]},{'selectRows':['entryentity',[1,2]]},{'click':'btn_ok'}]}");
        // Row indices count in the shown order E1, E2, E3, so rows 1 and 2 are Green and Blue.
        // Red, taken in the first selection, is dropped by the second.
        assertTrue(out, out.contains("returned: [Green, Blue]"));
    }
}
