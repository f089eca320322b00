/*
 * Opens the selection dialog with multi-select and a required choice, building the grid columns
 * from headerMap alone, so fid is in the rows but not a column. OK with no row selected shows an
 * error and keeps the dialog open. OK with rows 0 and 2 selected returns those indexes and closes.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DynamicEntryEntityPluginTest {
    @Test
    public void showsTheRowsInTheHeadersColumnsAndHandsBackTheSelectedOnes() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityPlugin','formId':'eb_dynamic_entry_entity',"
                + "'parentFormId':'eb_rule_release','params':{'kd.epm.eb.common.pojo.DynamicEntryEntityPojo':'{\\'multiBoolean\\':true,\\'mustSelectBoolean\\':true,"
                + "\\'headerMap\\':{\\'fnumber\\':\\'编码\\',\\'fname\\':\\'名称\\'},\\'rowMapList\\':[{\\'fid\\':\\'1\\',\\'fnumber\\':\\'R1\\',\\'fname\\':\\'单价\\'},"
                + "{\\'fid\\':\\'2\\',\\'fnumber\\':\\'R2\\',\\'fname\\':\\'总额\\'},{\\'fid\\':\\'3\\',\\'fnumber\\':\\'R3\\',\\'fname\\':\\'成本\\'}]}'},"
                + "'entries':{'entryentity':['fid']},'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'actions':[{'selectRows':['entryentity',[]]},{'click':'btnok'},{'selectRows':['entryentity',[0,2]]},{'click':'btnok'}]}");
        // The shown rows hold only the header keys fnumber and fname, in the order the rows were
        // given.
        assertTrue(out, out.contains("fields: {entryentity=[{fnumber=R1, fname=单价}, {fnumber=R2, fname=总额}, {fnumber=R3, fname=成本}]}"));
        assertTrue(out, out.contains("state: entryentity.metadata = {columns=[{id=fnumber, type=entryfield, name=编码}, {id=fname, type=entryfield, name=名称}],"
                + " id=entryentity, multi=true}"));
        // This error comes from the first OK, with no selection, because mustSelectBoolean is
        // true.
        assertTrue(out, out.contains("error: 请选择数据。"));
        assertTrue(out, out.contains("\"outputSelectRowIndexIntegerList\":[0,2]") && out.contains("closed"));
    }
}
