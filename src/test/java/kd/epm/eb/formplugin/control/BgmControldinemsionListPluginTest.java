/*
 * Checks the control-dimension list for app 'eb'. It checks which rows are listed and that the
 * hidden delete button removes the selected row once the user confirms.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgmControldinemsionListPluginTest {
    @Test
    public void listsTheAppsModelsRowsAndHiddenDeleteRemovesTheSelectedOne() throws Exception {
        // Row 99101 is selected and `dete_hide` is clicked. The confirm with callBackId 'delete'
        // answers Yes to the prompt the button raises.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.control.BgmControldinemsionListPlugin','formId':'bos_list',"
                + "'appId':'eb','billFormId':'eb_bgmcontroldimension',"
                + "'data':{'epm_model':[{'id':9910,'number':'M9910','reporttype':'1'},{'id':9920,'number':'M9920','reporttype':'3'}],"
                + "'eb_bgmcontroldimension':[{'id':99101,'number':'CD1','model':{'id':9910}},{'id':99102,'number':'CD2','model':{'id':9910}},"
                + "{'id':99201,'number':'CD3','model':{'id':9920}}]},"
                + "'controls':{'toolbarap':'kd.bos.form.control.Toolbar'},"
                + "'actions':[{'select':[99101]},{'itemClick':['toolbarap','dete_hide']},{'confirm':{'callBackId':'delete','result':'Yes'}}]}");
        // Deletion waits on a confirmation prompt.
        assertTrue(out, out.contains("confirm [delete]: 是否删除选择的数据。"));
        assertTrue(out, out.contains("success: 删除成功。") && out.contains("deleted: eb_bgmcontroldimension 99101"));
        // After the delete only CD2 is listed. CD3, which belongs to model 9920, does not appear
        // at all.
        assertTrue(out, out.contains("rows: [{number=CD2, model={id=9910}, id=99102}]"));
    }
}
