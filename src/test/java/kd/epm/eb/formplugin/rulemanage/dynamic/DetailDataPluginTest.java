/*
 * Opens the detail data dialog with headers for Entity, Account, Project and value. Entity,
 * Account and value fill their own columns, and Project, having none, goes into the first custom
 * column, userdefined1, which also takes the header text. The unused userdefined2 and metric
 * columns are hidden, and so is the OK button, because only the close button is asked for.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DetailDataPluginTest {
    @Test
    public void showsTheRowsWithACustomDimensionInTheFirstFreeColumn() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.dynamic.DetailDataPlugin','formId':'eb_detail_data',"
                + "'parentFormId':'eb_rulemanage','params':{'kd.epm.eb.common.pojo.DynamicEntryEntityPojo':'{\\'onlyCloseButtonBoolean\\':true,"
                + "\\'headerMap\\':{\\'Entity\\':\\'组织\\',\\'Account\\':\\'科目\\',\\'Project\\':\\'项目\\',\\'value\\':\\'值\\'},\\'rowMapList\\':["
                + "{\\'Entity\\':\\'E1\\',\\'Account\\':\\'A1\\',\\'Project\\':\\'P1\\',\\'value\\':\\'10\\'},"
                + "{\\'Entity\\':\\'E2\\',\\'Account\\':\\'A2\\',\\'Project\\':\\'P2\\',\\'value\\':\\'20\\',\\'Other\\':\\'x\\'}]}'},"
                + "'entries':{'entryentity':['entity','account','userdefined1','value']},'controls':{'entryentity':'kd.bos.form.control.EntryGrid'}}");
        assertTrue(out, out.contains("fields: {entryentity=[{entity=E1, account=A1, userdefined1=P1, value=10}, {entity=E2, account=A2, userdefined1=P2, value=20}]}"));
        assertTrue(out, out.contains("state: entryentity.userdefined1.header = 项目"));
        // The hidden controls are the ones without data: metric and userdefined2. btnok is hidden
        // because onlyCloseButtonBoolean is true.
        assertTrue(out, out.contains("state: btnok.visible = false") && out.contains("state: metric.visible = false")
                && out.contains("state: userdefined2.visible = false"));
        // Visibility is never set on columns that show data, nor on the close button.
        assertFalse(out, out.contains("entity.visible") || out.contains("btnclose.visible") || out.contains("userdefined1.visible"));
    }
}
