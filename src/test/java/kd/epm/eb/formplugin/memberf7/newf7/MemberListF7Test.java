/*
 * Tests the member list picker on the Entity tree by clicking the tree, searching, selecting rows
 * and clicking OK. Every run goes through MemberTreeF7Test.run with mustSelected set to true.
 * Extra parameters are spliced into the same escaped JSON object.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemberListF7Test {
    private static String run(String actions) throws Exception {
        return run("", actions);
    }

    private static String run(String param, String actions) throws Exception {
        // The extra param text is placed right after mustSelected, so any non-empty value must
        // start with a comma, as the one in okGivesBack does.
        return MemberTreeF7Test.run("MemberListF7", "eb_memberlistf7", "{\\'modelId\\':7712,\\'dimensionId\\':3,\\'mustSelected\\':true" + param + "}",
                "'controls':{'lefttree':'kd.bos.form.control.TreeView','basemembers':'kd.bos.list.BillList','billlistap':'kd.bos.list.BillList',"
                        + "'searchlist':'kd.bos.form.control.Search','caption':'kd.bos.form.control.Label'}", actions);
    }

    @Test
    public void aNodeOfTheTreeListsItselfAndItsChildrenAndTheSearchNarrowsThem() throws Exception {
        // Clicking node 30, the Entity root, lists that node and its children. OK with no row
        // chosen then gives the tip, because mustSelected is on.
        String out = run("{'treeNodeClick':['lefttree','30']},{'click':'btn_sure'}");
        assertTrue(out, out.contains("state: caption.text = 组织维度成员"));
        // [^]]* keeps each match within one bracketed rows list, so ids 30, 31 and 32 must all
        // appear in the same listing.
        assertTrue(out, out.matches("(?s).*rows basemembers: \\[\\{[^]]*id=30,[^]]*id=31,[^]]*id=32,.*"));
        assertTrue(out, out.contains("tip: 请选择数据。"));
        // The search for E2 runs after the same node click.
        out = run("{'treeNodeClick':['lefttree','30']},{'search':['searchlist','E2']}");
        // The list must close right after the one row with id 32, and id 31 must not appear
        // anywhere.
        assertTrue(out, out.matches("(?s).*rows basemembers: \\[\\{[^]]*id=32,[^]]*\\}\\]\n.*") && !out.contains("id=31,"));
    }

    @Test
    public void okGivesBackTheRowsChosenInTheList() throws Exception {
        // selectIds preselects 31 and 32. They come back in that order with scope null, because no
        // range is given.
        String out = run(",\\'multiSelect\\':true,\\'selectIds\\':[\\'31\\',\\'32\\']", "{'treeNodeClick':['lefttree','30']},{'click':'btn_sure'}");
        assertTrue(out, out.contains("returned: [31 E1 一公司 {scope=null, exclude=false}, 32 E2 二公司 {scope=null, exclude=false}]\nclosed"));
    }

    @Test
    public void aSingleSelectListKeepsTheFirstOfTheRowsSelected() throws Exception {
        // A single-select F7: of the rows selected, the list keeps the first, and OK gives it back.
        String out = run("{'treeNodeClick':['lefttree','30']},{'selectRows':['basemembers',[0,2]]},{'click':'btn_sure'}");
        // Rows 0 and 2 are selected, but only row 0 (id 30, the root) is kept and returned as a
        // single value with no error.
        assertTrue(out, out.contains("selected basemembers: [30]") && out.contains("returned: 30 Entity 组织 {scope=null, exclude=false}\nclosed") && !out.contains("error:"));
    }
}
