/*
 * Checks the scheme's examine list. The tree holds the examine categories under a root whose id is
 * the scheme's bizModelId. The list shows the examines of the clicked category whose template is
 * among the scheme's chosen templates. clickNode rebuilds the context and data on every call and
 * replays one node click.
 */
package kd.epm.eb.formplugin.erp.scheme.examine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/** A page of the distribution scheme (the jobs list's kind "task" does not fit: it is a list plug-in). */
public class ErpExamineDisListPluginTest {
    private static String clickNode(String node) throws Exception {
        // The scheme bean gives the model 9020000010501, whose examines are read, and the
        // bizModelId 9020000010502, which is the tree root's id.
        McSchemeBean scheme = new McSchemeBean();
        scheme.setModelId(9020000010501L);
        scheme.setBizModelId(9020000010502L);
        DisSchemeContext context = new DisSchemeContext();
        context.setSchemeBean(scheme);
        // Only template 9020000010511 is chosen, so X3, whose template is 9020000010599, stays out
        // in both tests.
        context.setSelectedTemplateIds(Collections.singleton(9020000010511L));
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.erp.scheme.examine.ErpExamineDisListPlugin',"
                + "'formId':'eb_disscheme_examine','billFormId':'eb_examine',"
                + "'params':{'schemeContext':'" + SerializationUtils.serializeToBase64(context) + "'},"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search'},"
                + "'data':{'epm_model':[{'id':9020000010501,'number':'M10501','name':'M','reporttype':'7'}],"
                + "'eb_examinecategory':[{'id':9020000010521,'number':'C1','name':'Cat1'},{'id':9020000010522,'number':'C2','name':'Cat2'}],"
                + "'eb_examine':[{'id':9020000010531,'model':9020000010501,'template':9020000010511,'category':9020000010521,'number':'X1','name':'Ex1'},"
                + "{'id':9020000010532,'model':9020000010501,'template':9020000010511,'category':9020000010522,'number':'X2','name':'Ex2'},"
                + "{'id':9020000010533,'model':9020000010501,'template':9020000010599,'category':9020000010521,'number':'X3','name':'Ex3'}]},"
                + "'actions':[{'treeNodeClick':['treeviewap','" + node + "']}]}");
    }

    @Test
    public void listsTheExaminesOfTheClickedCategoryThatCheckTheSchemesTemplates() throws Exception {
        String out = clickNode("9020000010521");
        // Category 9020000010521 holds X1 and X3. The template filter removes X3, leaving X1 with
        // the category name Cat1 added to its row.
        assertTrue(out, out.contains("rows: [{template=9020000010511, number=X1, name=Ex1, model=9020000010501, id=9020000010531, "
                + "category=9020000010521, categoryname=Cat1}]"));
        // The root node carries id 9020000010502 and has both categories as children.
        assertTrue(out, out.contains("全部(9020000010502)[Cat1(9020000010521), Cat2(9020000010522)]"));
    }

    @Test
    public void theRootListsTheExaminesOfEveryCategory() throws Exception {
        // Clicking the root drops the category filter, so X1 of Cat1 and X2 of Cat2 both show,
        // while the template filter still keeps X3 out.
        String out = clickNode("9020000010502");
        assertTrue(out, out.contains("number=X1") && out.contains("number=X2"));
        assertFalse(out, out.contains("number=X3"));
    }
}
