/*
 * Runs the integration scheme edit plugin through Jobs.run and checks its log. With model id '0'
 * the save stops on a model-read message and nothing is written. With a real model the script
 * tries three numbers in turn. 1R starts with a digit and fails the format check. R1 is already
 * held by scheme 31 of the same model and fails as a duplicate. R2 is saved with its name,
 * business model and model, and is returned to the list.
 */
package kd.epm.eb.formplugin.rpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaIntegrationEditPluginTest {
    @Test
    public void withoutModelSaveIsRefused() throws Exception {
        // With KEY_MODEL_ID '0', the save must end in the message that the model could not be
        // read, and nothing may be saved.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rpa.RpaIntegrationEditPlugin','formId':'eb_rpa_integration',"
                + "'params':{'KEY_MODEL_ID':'0','key_cate_id':'0'},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','bizmodel':'kd.bos.form.field.BasedataEdit'},"
                + "'operations':{'save':'save'},"
                + "'actions':[{'set':['number','R1']},{'operate':'save'}]}");
        assertTrue(out, out.contains("读取体系失败，请返回后重试。"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void aNewSchemeIsSavedOnceItsNumberIsValidAndFreeAndReturnedToTheList() throws Exception {
        // The name field is declared multilingual, and model and bizmodel are references, so the
        // saved record shows the model's number next to its id.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rpa.RpaIntegrationEditPlugin','formId':'eb_rpa_integration',"
                + "'params':{'KEY_MODEL_ID':97008,'key_cate_id':'0'},'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},"
                + "'fields':{'eb_rpa_integration':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel','name':'lang'}},'operations':{'save':'save'},"
                + "'data':{'epm_model':[{'id':97008,'number':'M1'}],'eb_businessmodel':[{'id':5,'model':97008,'number':'B1'}],"
                + "'eb_rpa_integration':[{'id':31,'model':97008,'number':'R1','name':'已有'}]},"
                + "'actions':[{'upload':['attachmentpanelap',[{'name':'a.xlsx','url':'u1'}]]},{'set':['number','1R']},{'set':['name','监管']},"
                + "{'set':['bizmodel',5]},{'operate':'save'},{'set':['number','R1']},{'operate':'save'},{'set':['number','R2']},{'operate':'save'}]}");
        // The order matters. The format tip and its cancelled save come first, then the duplicate
        // error and its cancelled save, then the save that passes and the return to the list.
        assertTrue(out, out.contains("tip: 编码只能包含半角数字和半角字母，且不能以数字开头，请修改后重试。\noperation cancelled: save\n"
                + "error: 同一体系下已存在相同编码的RPA集成方案。\noperation cancelled: save\noperation: save\nreturned: "));
        // The model comes from KEY_MODEL_ID 97008, not from any field set by the actions.
        assertTrue(out, out.contains("saved: eb_rpa_integration {name=监管, model=97008, model.number=M1, model.id=97008, number=R2, bizmodel=5"));
    }
}
