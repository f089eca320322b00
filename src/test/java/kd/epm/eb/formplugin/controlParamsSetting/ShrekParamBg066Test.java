/*
 * Checks that the BG066 form offers only the non-system dimensions of model 66001, in dseq order.
 * It also checks that saving a multi-choice value updates the existing parameter record 66021
 * rather than adding a new one.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ShrekParamBg066Test {
    @Test
    public void offersTheCustomDimensionsAndSavesTheChosenOnes() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.controlParamsSetting.ShrekParamBg066','formId':'eb_param_bg066',"
                + "'params':{'model':66001},'controls':{'storedefineddim':'kd.bos.form.field.ComboEdit'},'operations':{'save':'save'},"
                + "'data':{'epm_model':[{'id':66001,'number':'M66'}],'epm_dimension':["
                + "{'id':66011,'model':66001,'number':'Entity','name':'组织','issysdimension':true,'dseq':1},"
                + "{'id':66012,'model':66001,'number':'Project','name':'项目','issysdimension':false,'dseq':2},"
                + "{'id':66013,'model':66001,'number':'Channel','name':'渠道','issysdimension':false,'dseq':3}],"
                + "'eb_param':[{'id':66021,'model':66001,'number':'BG066','value':'{\\\"storedefineddim\\\":\\\"Project\\\"}'}]},"
                + "'actions':[{'set':['storedefineddim','Project,Channel']},{'operate':'save'}]}");
        // Entity is flagged issysdimension, so it is left out; Project and Channel follow their
        // dseq 2 and 3.
        assertTrue(out, out.contains("storedefineddim.items = [Project 项目, Channel 渠道]"));
        assertTrue(out, out.contains("保存成功。"));
        // The saved map carries id 66021 of the seeded record, so the existing parameter is
        // overwritten. The value keeps the comma-joined choice "Project,Channel".
        assertTrue(out, out.contains("saved: eb_param {number=BG066, model=66001, id=66021, value={\"storedefineddim\":\"Project,Channel\"}}"));
    }
}
