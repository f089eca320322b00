/*
 * Opens a confirm alert whose message is longer than maxLengthInteger, then clicks OK. The message
 * is cut to its first four characters plus an ellipsis, abcdefghij becoming abcd.... The know
 * control is hidden, and OK returns the button name with the back parameter p1 before closing.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DynamicAlertPluginTest {
    @Test
    public void longMessageIsCutAndOkReturnsTheBackParam() throws Exception {
        String pojo = "{\\'operationTypeString\\':\\'confirm\\',\\'titleString\\':\\'T\\',\\'descriptionString\\':\\'D\\',"
                + "\\'messageString\\':\\'abcdefghij\\',\\'maxLengthInteger\\':4,\\'returnBackParamString\\':\\'p1\\'}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.dynamic.DynamicAlertPlugin','formId':'eb_dynamic_alert',"
                + "'params':{'kd.epm.eb.common.pojo.DynamicAlertPojo':'" + pojo + "'},"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},'actions':[{'click':'btnok'}]}");
        assertTrue(out, out.contains("fields: {title=T, description=D, message=abcd...}"));
        assertTrue(out, out.contains("state: know.visible = false"));
        assertTrue(out, out.contains("returned: {\"typeString\":\"btnok\",\"paramString\":\"p1\"}"));
        assertTrue(out, out.contains("closed"));
    }
}
