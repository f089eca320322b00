/*
 * Drives the range tree picker with three trees: members, custom properties and period variables.
 * The shared fixture is extended with one property, its two values and one variable. The test
 * checks a member and a property value, then searches the property tree. It checks the entry rows,
 * the nodes of the property and variable trees, the focus and the tip.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MemberTreeRangeF7Test {
    @Test
    public void checkedMembersAndPropertyValuesAreListedAndThePropertySearchStepsThroughTheValues() throws Exception {
        // Drops the closing brace of DATA so more tables can be added to its data object. The
        // brace is put back at the end of the added text. The property values North (51) and South
        // (52) both have names containing 区.
        String data = MemberTreeF7Test.DATA.substring(0, MemberTreeF7Test.DATA.length() - 1)
                + ",'eb_customproperty':[{'id':50,'number':'P1','name':'区域','model':7712,'dimension':3,'dseq':1}],"
                + "'eb_custompropertyvalue':[{'id':51,'number':'North','name':'北区','property':{'id':50,'number':'P1','dseq':1},'dseq':1},"
                + "{'id':52,'number':'South','name':'南区','property':{'id':50,'number':'P1','dseq':1},'dseq':2}],"
                + "'eb_periodvariable':[{'id':60,'number':'@CurYear','name':'当前年','model':7712,'dimension':3}]}";
        // showscope offers a single option, 10. Member 31 and property value 52 are checked, then
        // 区 is searched twice and 东 once.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.memberf7.newf7.MemberTreeRangeF7','formId':'eb_membertreerangef7','appId':'eb',"
                + "'params':{'Member_F7_Param':'{\\'modelId\\':7712,\\'dimensionId\\':3,\\'showLeaf\\':true,\\'multiSelect\\':true,"
                + "\\'showCustomProperty\\':true,\\'showVariable\\':true,\\'eb\\':true}'}," + data + ","
                + "'entries':{'entryentity':['memberid','name','number','scope','type','level','exclude','interior']},"
                + "'fields':{'eb_membertreerangef7':{'showscope':'combo:10=仅成员'}},"
                + "'controls':{'lefttree':'kd.bos.form.control.TreeView','treeproperty':'kd.bos.form.control.TreeView','vartree':'kd.bos.form.control.TreeView',"
                + "'treesearch':'kd.bos.form.control.Search','propertysearch':'kd.bos.form.control.Search','varsearch':'kd.bos.form.control.Search',"
                + "'showscope':'kd.bos.form.field.ComboEdit','selected':'kd.bos.form.control.Label','entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'actions':[{'treeNodeCheck':['lefttree','31',true]},{'treeNodeCheck':['treeproperty','52',true]},"
                + "{'search':['propertysearch','区']},{'search':['propertysearch','区']},{'search':['propertysearch','东']}]}");
        // Both checked items are listed with scope 10, the member first and then the property
        // value.
        assertTrue(out, out.contains("entryentity=[{memberid=31, name=一公司, number=E1, scope=10, interior=E1}, "
                + "{memberid=52, name=南区, number=South, scope=10, interior=South}]"));
        // The property tree is grouped under a root keyed customproperty, with property 50 over
        // its values.
        assertTrue(out, out.contains("state: treeproperty.nodes = [自定义属性(customproperty)[区域(50)[北区(51), 南区(52)]]]"));
        // The variable tree hangs under a root with id -1.
        assertTrue(out, out.contains("state: vartree.nodes = [变量(-1)[当前年(60)]]"));
        // Searching 区 again moves the focus on to the next value, 52. Searching 东 matches no value
        // and gives the tip.
        assertTrue(out, out.contains("state: treeproperty.focus = 52") && out.contains("tip: 未找到匹配项"));
    }
}
