/*
 * Exercises delete on the dimension member mapping list of model 97006. run is public so the
 * export task test can reuse it. data is appended after the seeded mappings, so it must begin with
 * a comma. actions is spliced into the action array. The epm_userselect row holds the model last
 * chosen, which the list shows in its model field.
 */
package kd.epm.eb.formplugin.mapping;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimMemberMappingListPluginTest {
    /** The mapping list of model 97006 (the user's last choice) with two mappings, more records, and the actions. */
    public static String run(String data, String actions) throws Exception {
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.mapping.DimMemberMappingListPlugin','formId':'bos_list',"
                + "'appId':'eb','billFormId':'eb_dimmembermapping',"
                + "'data':{'epm_model':[{'id':97006,'number':'M7','name':'M7','reporttype':'1'}],"
                + "'epm_userselect':[{'id':9,'modifier':1,'entity':'bos_list','model':97006}],"
                + "'eb_dimmembermapping':[{'id':71,'number':'MAP1','name':'Map 1','model':{'id':97006},'dimnumber':'Account'},"
                + "{'id':72,'number':'MAP2','name':'Map 2','model':{'id':97006},'dimnumber':'Entity',"
                + "'entryentity':[{'id':721,'businessnumber':'B1','businessname':'Biz 1'}]}]" + data + "},"
                + "'controls':{'toolbarap':'kd.bos.form.control.Toolbar','bussmodel':'kd.bos.list.ListColumn'},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void confirmedDeleteRemovesTheSelectedMappingOnly() throws Exception {
        // The first delete runs with nothing selected and only gives the tip. After 71 is
        // selected, the second delete asks for confirmation, which is answered Yes through
        // callback id del.
        String out = run("", "{'itemClick':['toolbarap','tbldel']},{'select':[71]},{'itemClick':['toolbarap','tbldel']},"
                + "{'confirm':{'callBackId':'del','result':'Yes'}}");
        assertTrue(out, out.contains("fields: {model=97006}"));
        assertTrue(out, out.contains("tip: 请选择要删除的数据。"));
        // The confirm prompt asks whether to delete the selected data, and the success message
        // reports the delete.
        assertTrue(out, out.contains("confirm [del]: 是否删除选择的数据？") && out.contains("success: 删除成功"));
        // Mapping 72 is left alone, even though it has an entry row, because only 71 was selected.
        assertTrue(out, out.contains("deleted: eb_dimmembermapping 71") && !out.contains("deleted: eb_dimmembermapping 72"));
    }

    @Test
    public void mappingUsedByAMatchingRuleIsKept() throws Exception {
        // Rule 81 refers to mapping 71 through entrydimsionmap, two entry levels down.
        String out = run(",'eb_dimmaterule':[{'id':81,'number':'R1','model':97006,'entryentity':[{'id':811,"
                + "'subentryentity':[{'id':8111,'entrydimsionmap':{'id':71}}]}]}]",
                "{'select':[71,72]},{'itemClick':['toolbarap','tbldel']},{'confirm':{'callBackId':'del','result':'Yes'}}");
        assertTrue(out, out.contains("deleted: eb_dimmembermapping 72"));
        // With both mappings selected, the referenced mapping 71 survives and 72 is deleted. A
        // reference therefore blocks only the mapping it names.
        assertFalse(out, out.contains("deleted: eb_dimmembermapping 71"));
    }
}
