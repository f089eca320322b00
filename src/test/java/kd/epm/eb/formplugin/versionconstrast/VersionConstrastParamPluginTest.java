/*
 * Opens the version-contrast colour parameter form for model 95000000001, with two stored settings
 * that share the same number but belong to different models. Opening alone must push that model's
 * colour, #112233, to the custom control through updateModelPojo. Clicking btnok and then
 * replaying the control's custom event with #00FF00 must ask the front end to save. It must also
 * store the new value on row 95000000011, return it and close.
 */
package kd.epm.eb.formplugin.versionconstrast;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class VersionConstrastParamPluginTest {
    private static String run(String actions) throws Exception {
        // The second row, for model 95000000002 with #445566, makes the checks prove that the row
        // is picked by the model parameter and not just by type and number.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.versionconstrast.VersionConstrastParamPlugin','formId':'eb_versionconstrastparam',"
                + "'parentFormId':'epbs_paramsetting_list','params':{'paramType':'eb','paramNumber':'versioncontrast','model':95000000001},"
                + "'controls':{'versioncontrastcolor_show':'kd.bos.ext.form.control.CustomControl'},'data':{'epbs_paramsetting':["
                + "{'id':95000000011,'type':'eb','number':'versioncontrast','model':95000000001,'value':'{\\'versioncontrastcolor\\':\\'#112233\\'}'},"
                + "{'id':95000000012,'type':'eb','number':'versioncontrast','model':95000000002,'value':'{\\'versioncontrastcolor\\':\\'#445566\\'}'}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void thePickerShowsTheModelsColourAndOkSavesThePickedOne() throws Exception {
        String open = run("");
        // The payload is a JSON string nested inside JSON, so its quotes appear escaped a second
        // time.
        assertTrue(open, open.contains("\"frontMethodNameString\":\"updateModelPojo\",\"endToFrontObject\":\"{\\\"prefabricatedValueString\\\":\\\"#112233\\\"}\""));
        // The custom event carries callback id btnok and the picked colour, and plays the
        // control's reply to the save request issued after the button click.
        String ok = run("{'click':'btnok'},{'customEvent':['versioncontrastcolor_show','btnok',"
                + "'{\\'commonComponentModelPojo\\':{\\'prefabricatedValueString\\':\\'#00FF00\\'}}']}");
        assertTrue(ok, ok.contains("\"frontMethodNameString\":\"saveModelPojo\",\"endToFrontObject\":null,\"callbackEndMethodNameString\":\"btnok\""));
        // The stored value is rewritten whole as the new JSON, and the row keeps its id, type,
        // number and model.
        assertTrue(ok, ok.contains("saved: epbs_paramsetting {number=versioncontrast, model=95000000001, id=95000000011, type=eb, value={\"versioncontrastcolor\":\"#00FF00\"}}"));
        assertTrue(ok, ok.contains("returned: {versioncontrastcolor=#00FF00}\nclosed"));
    }
}
