/*
 * Drives the form plugin for adding a scheme on form eb_mntscheme_add through Jobs.run. Jobs.run
 * takes a JSON-like job description (plugin, form, controls, seeded data, actions) and returns a
 * text log that the assertions search. One test sets a 32-character number and clicks OK. The
 * other seeds two schemes and clicks OK twice, first with a repeated name and then with a new one.
 */
package kd.epm.eb.formplugin.adminmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;

public class AnnouncementAddPluginTest {
    @Test
    public void numberLongerThanThirtyIsRefusedAndNothingReturned() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.adminmode.AnnouncementAddPlugin','formId':'eb_mntscheme_add',"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['number','S0123456789012345678901234567890']},{'click':'btnok'}]}");
        // A refused save shows up in the log as an 'error: ' line carrying the limit of 30.
        assertTrue(out, out.contains("error: ") && out.contains("不能超过30。"));
        // No 'returned:' line means the form handed no value back.
        assertFalse(out, out.contains("returned:"));
    }

    @Test
    public void newSchemeReturnsItsNumberAndNameUnlessTheNameRepeats() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.adminmode.AnnouncementAddPlugin','formId':'eb_mntscheme_add',"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},'fields':{'eb_mntscheme_add':{'name':'lang'}},"
                + "'data':{'eb_mntscheme':[{'id':1,'number':'S1','name':'One'},{'id':2,'number':'S2','name':'Two'}]},"
                + "'actions':[{'set':['number','S3']},{'set':['name','Two']},{'click':'btnok'},{'set':['name','Three']},{'click':'btnok'}]}");
        // The first click is refused because the name Two is already held by scheme 2.
        assertTrue(out, out.contains("error: 名称已存在，请修改后保存。"));
        // The text after 'returned: ' up to the line end is a serialized map. Index 1 of the split
        // throws if nothing was returned.
        Map<String, Object> returned = ObjectSerialUtil.deSerializedBytes(out.split("returned: ")[1].split("\n")[0].trim());
        assertEquals("S3", returned.get("number"));
        // name is declared 'lang' in fields, so it comes back as an OrmLocaleValue and
        // getLocaleValue reads the current locale's text.
        assertEquals("Three", ((OrmLocaleValue) returned.get("name")).getLocaleValue());
    }
}
