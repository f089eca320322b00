/*
 * Opens the formula setting form with a serialized pojo holding one formula dimension (Account),
 * prefix 合计 and range B3:C4, then confirms twice. A suffix over the length limit is refused, and a
 * short suffix is returned together with the other settings.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.formplugin.Jobs;

public class BgTemplateFormulaSettingPluginTest {
    @Test
    public void offersTheTypesAndReturnsTheSettingButNotATooLongSuffix() throws Exception {
        TemplateFormulaSettingOpenPojo open = new TemplateFormulaSettingOpenPojo();
        open.setShowEntityPageView(false);
        open.setFormulaDimMap(Collections.singletonMap("Account", "科目"));
        open.setPreText("合计");
        open.setFormulaType("Account");
        open.setRectString("B3:C4");
        // 51 characters, one more than the 50 that the checked error message allows.
        String longText = String.join("", Collections.nCopies(51, "x"));
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.BgTemplateFormulaSettingPlugin',"
                + "'formId':'eb_templateformulasetting','params':{'templateFormulaSettingPojo':'" + SerializationUtils.serializeToBase64(open) + "'},"
                + "'controls':{'formulatype':'kd.bos.form.field.ComboEdit'},'fields':{'eb_templateformulasetting':{'pretext':'lang','suftext':'lang'}},"
                + "'actions':[{'set':['suftext','" + longText + "']},{'click':'btn_ok'},{'set':['suftext','小计']},{'click':'btn_ok'}]}");
        assertTrue(out, out.contains("state: formulatype.items = [Account 科目]"));
        assertTrue(out, out.contains("不得超过50个字符。"));
        // Only the second confirm may return a value. The returned setting echoes the pojo's type
        // and prefix, the new suffix, and clear=false.
        assertTrue(out, out.contains("returned: {") && out.contains("formulaType=Account") && out.contains("preText=合计")
                && out.contains("sufText=小计") && out.contains("clear=false"));
    }
}
