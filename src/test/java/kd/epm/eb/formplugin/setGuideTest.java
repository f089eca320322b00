package kd.epm.eb.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class setGuideTest {
    @Test
    public void controlVersionWithoutAnyModelTipsAndOpensNothing() throws Exception {
        String out = Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.setGuide','formId':'eb_setguide',"
                + "'parentFormId':'eb_apphome','controls':{'controlversion':'kd.bos.form.control.Button'},"
                + "'actions':[{'click':'controlversion'}]}");
        assertTrue(out, out.contains("tip: “不存在预算体系，请新建。”"));
        assertFalse(out, out.contains("\nopened:"));
    }
}
