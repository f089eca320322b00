/*
 * Runs the setGuide operation plugin from the eb_apphome parent and checks which lists its buttons
 * open. With a model that user 1 may use, controlversion opens eb_versioncontrollist with status 4
 * and billlist opens eb_billlist with status 1. With no model data, the first button only shows a
 * tip.
 */
package kd.epm.eb.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class setGuideTest {
    private static String run(String data, String actions) throws Exception {
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.setGuide','formId':'eb_setguide',"
                + "'parentFormId':'eb_apphome','controls':{'controlversion':'kd.bos.form.control.Button','billlist':'kd.bos.form.control.Button'},"
                + "'data':{" + data + "},'actions':[" + actions + "]}");
    }

    @Test
    public void opensTheListsOfTheGuideWithTheirStatus() throws Exception {
        String out = run("'epm_model':[{'id':97051,'number':'M1','reporttype':'1'}],"
                + "'epm_modelperm':[{'id':1,'model':97051,'modelpermentry':[{'etype':'bos_user','eusers':1}]}]",
                "{'click':'controlversion'},{'click':'billlist'}");
        // (?s) lets .* cross newlines, while [^\n]* keeps the status on the same line as the
        // opened form.
        assertTrue(out, out.matches("(?s).*opened: eb_versioncontrollist [^\\n]*status=4.*"));
        assertTrue(out, out.matches("(?s).*opened: eb_billlist [^\\n]*status=1.*"));
        assertFalse(out, out.contains("不存在预算体系"));
    }

    @Test
    public void controlVersionWithoutAnyModelTipsAndOpensNothing() throws Exception {
        String out = run("", "{'click':'controlversion'}");
        assertTrue(out, out.contains("tip: “不存在预算体系，请新建。”"));
        // The leading newline matches only an opened line, not the word inside other text.
        assertFalse(out, out.contains("\nopened:"));
    }
}
