/*
 * Tests the report display setting plugin run as an operation from the workbench. The parent
 * page's cache supplies the model id, the current report id, and per-report keys that end in that
 * id, from which the plugin fills its combos; the model's eb_param rows decide whether long-name
 * choices stay.
 */
package kd.epm.eb.formplugin.workbench;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportDisplaySettingPluginTest {
    @Test
    public void showsTheReportsCachedSettings() throws Exception {
        // Report 97000000005 has cacheDataUnit97000000005 = '2', shown as combo_unit btn_unit2,
        // and combo_emptyline97000000005 = '1'.
        String out = Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.workbench.ReportDisplaySettingPlugin','formId':'eb_reportdisplaysetting',"
                + "'parentFormId':'bgm_workbench','parentCache':{'KEY_MODEL_ID':'97000000000','current_report_id':'97000000005',"
                + "'cacheDataUnit97000000005':'2','combo_emptyline97000000005':'1'},"
                + "'controls':{'combo_dimmem':'kd.bos.form.field.ComboEdit'},"
                + "'data':{'eb_param':[{'id':97000000030,'model':97000000000,'number':'longNameNumDisplay','value':'1'}]}}");
        assertTrue(out, out.contains("combo_unit=btn_unit2"));
        assertTrue(out, out.contains("combo_emptyline=1"));
    }

    @Test
    public void withoutLongNameDisplayTheLongChoicesAreDropped() throws Exception {
        // With no eb_param row for model 97323, only the first two of the four combo_dimmem items
        // are expected to remain.
        String out = Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.workbench.ReportDisplaySettingPlugin','formId':'eb_reportdisplaysetting',"
                + "'parentFormId':'bgm_workbench','parentCache':{'KEY_MODEL_ID':'97323','current_report_id':'5','cacheDataUnit5':'2'},"
                + "'controls':{'combo_dimmem':'kd.bos.form.field.ComboEdit'},"
                + "'fields':{'eb_reportdisplaysetting':{'combo_dimmem':'combo:show_dimname=名称,show_dimnumber=编码,btn_showlongnumber=长编码,btn_showlongname=长名称'}}}");
        assertTrue(out, out.contains("combo_dimmem.items = [show_dimname 名称, show_dimnumber 编码]"));
    }
}
