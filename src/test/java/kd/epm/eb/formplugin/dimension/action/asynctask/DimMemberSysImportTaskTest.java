/*
 * Runs the system import task for user-defined dimension UD1 of model 7732, passing a target tree
 * whose new nodes, marked isNew "1", should be saved as members. The target root and P1 already
 * exist in storage. The test checks that new members take dseq values after P1's and get
 * membersource 4 and parent 30. Two new numbers that differ only in case must make the task fail.
 */
package kd.epm.eb.formplugin.dimension.action.asynctask;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.formplugin.Jobs;

public class DimMemberSysImportTaskTest {
    /**
     * Builds a tree node whose data map carries the member fields the task reads. The label is
     * number plus name, and isNew marks the node as one to save.
     */
    private static TreeNode node(String parentId, String id, String number, String name, int level, int dseq, String isNew) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("number", number);
        data.put("name", name);
        // A level 1 node's long number is its own number; a deeper one is prefixed with the
        // root's, e.g. P1 gives "UD1!P1".
        data.put("longnumber", level == 1 ? number : "UD1!" + number);
        data.put("level", level);
        data.put("dseq", dseq);
        data.put("isNew", isNew);
        return new TreeNode(parentId, id, number + " " + name, data);
    }

    /** The system import page of project dimension UD1 (model 7732, EB) saves the nodes added under its root. */
    private static String run(String... added) throws Exception {
        // The root (30) and P1 (31) match the stored members and are marked isNew "0".
        TreeNode root = node("0", "30", "UD1", "项目", 1, 1, "0");
        root.addChild(node("30", "31", "P1", "一号项目", 2, 1, "0"));
        for (int i = 0; i < added.length; i++) {
            // Added nodes get ids 901, 902 and so on, dseq 0 and name "新" plus their number, all
            // under root 30.
            root.addChild(node("30", String.valueOf(901 + i), added[i], "新" + added[i], 2, 0, "1"));
        }
        String page = SerializationUtils.serializeToBase64(new ViewPluginTaskParam("p1", "kd.epm.eb.formplugin.importplugin.UserDefinedSysImport"));
        // targetRoot carries the whole serialized tree. The 'page' block opens the import form as
        // p1 with the dimension's parameters, which the task reads through viewPluginTaskParam.
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.dimension.action.asynctask.DimMemberSysImportTask',"
                + "'page':{'formId':'eb_userdefinedsysimport','plugin':'kd.epm.eb.formplugin.importplugin.UserDefinedSysImport','pageId':'p1',"
                + "'params':{'model':7732,'dimensionId':3,'dimensionNumber':'UD1','dimensionName':'项目','memberKey':'epm_userdefinedmembertree','viewId':0}},"
                + "'params':{'viewPluginTaskParam':'" + page + "','targetRoot':'" + SerializationUtils.serializeToBase64(root) + "'},"
                + "'data':{'epm_model':[{'id':7732,'number':'M32','shownumber':'M32','reporttype':'1'}],"
                + "'epm_dimension':[{'id':3,'number':'UD1','name':'项目','model':7732,'membermodel':'epm_userdefinedmembertree','dseq':1}],"
                + "'epm_userdefinedmembertree':[{'id':30,'number':'UD1','name':'项目','model':7732,'dimension':3,'isleaf':false,'level':1,'longnumber':'UD1','dseq':1},"
                + "{'id':31,'number':'P1','name':'一号项目','model':7732,'dimension':3,'parent':30,'isleaf':true,'level':2,'longnumber':'UD1!P1','dseq':1}]},"
                + "'defaults':{'eb_userdefinedsysimport':{'source':'bd_country'}},"
                + "'fields':{'eb_userdefinedsysimport':{'allchildren':'bool','source':'combo:bd_country=国家'}},"
                + "'controls':{'treeleft':'kd.bos.form.control.TreeView','treeright':'kd.bos.form.control.TreeView','searchapleft':'kd.bos.form.control.Search',"
                + "'searchapright':'kd.bos.form.control.Search','billlistap':'kd.bos.list.BillList'}}");
    }

    @Test
    public void theNewNodesOfTheTargetTreeAreSavedAsMembersAfterTheOldOnes() throws Exception {
        String out = run("CN", "US");
        // Worked order: P1 already has dseq 1, so CN, which arrives with dseq 0, is saved with
        // dseq 2, and US with dseq 3.
        assertTrue(out, out.contains("name=新CN, membersource=4, longnumber=UD1!CN, level=2, parent=30") && out.contains("dseq=2,"));
        assertTrue(out, out.contains("name=新US, membersource=4, longnumber=UD1!US, level=2, parent=30") && out.contains("dseq=3,"));
    }

    @Test
    public void twoNewNodesOfOneNumberSaveNothing() throws Exception {
        // "CN" and "cn" count as the same number. The error names the second one, and the task
        // never reports done.
        String out = run("CN", "cn");
        assertTrue(out, out.contains("error: 存在重复编码cn。") && !out.contains("task done:"));
    }
}
