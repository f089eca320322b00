/*
 * Drives the rule function editor through FunctionEditForm.run for the range functions and
 * compares the text that FunctionEditForm.returned decodes from the saved function. Most tests go
 * through range(), which checks the refusal and the selector's opening parameters. Prior is
 * instead opened twice, once bare and once carrying a serialized function of the rule. Attribute
 * chains a refused nested function, a range and an attribute value picked from a look-up list.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The editors of the functions on a range of members (List, Count, Attribute, Prior): the range selector
 * hands back its conditions (East alone, West with all below it left out), shown in the function.
 */
public class RangeFunctionEditTest {
    /**
     * Two rows come back: East kept and West marked exclude; the returned text shows West with a
     * leading "-" and the scope's text after it.
     */
    private static final String RANGE = "{'closed':{'actionId':'dimemberrange','rows':[{'id':'1','number':'E1','name':'East','scope':'10','viewid':'0','exclude':'false'},"
            + "{'id':'2','number':'E2','name':'West','scope':'50','viewid':'0','exclude':'true'}]}}";

    private static String range(long m, String function) throws Exception {
        String out = FunctionEditForm.run(m, function, "", "{'click':'dimemberrange'},{'set':['dimensionlist','Entity']},{'click':'dimemberrange'},"
                + RANGE + ",{'click':'btnok'}");
        // The first click comes before any dimension is set, so it must be refused with this tip.
        assertTrue(out, out.contains("tip: 请先选择维度"));
        // The second click opens the range selector modally on the model and the chosen Entity,
        // with view 0.
        assertTrue(out, out.contains("opened: eb_memberrangef7 [Modal] {modelId=" + m + ", dimNumber=Entity, viewId=0"));
        return out;
    }

    /** ListFunctionEdit: the list of a range of two conditions. */
    @Test
    public void listOfTheRange() throws Exception {
        String out = range(95111000000L, "List");
        // Only the start of the stored range is compared, since the rest is serialized data.
        assertTrue(out, FunctionEditForm.returned(out).startsWith("List | List(组织,East;-West本成员及所有下级) | {dimemberrange=rO0AB"));
    }

    /** CTFunctionEdit: the count of a range of two conditions. */
    @Test
    public void countOfTheRange() throws Exception {
        String out = range(95112000000L, "Count");
        assertTrue(out, FunctionEditForm.returned(out).startsWith("Count | Count(组织,East;-West本成员及所有下级) | {dimemberrange=rO0AB"));
    }

    /** PRIORFunctionEdit: never reached, Prior is taken out of the editor's function list. */
    @Test
    public void priorIsNotOfferedSoItsRuleCannotBeEdited() throws Exception {
        long m = 95113000000L;
        String out = FunctionEditForm.run(m, "Prior", "", "");
        // With no function of the rule, Prior must not be listed among the editor's functions.
        assertFalse(out, out.contains("functionname=Prior"));
        // The quote after Prior closes functionType early, so functionKey and functionInfo become
        // params of their own; the closing quote comes from run().
        String edit = FunctionEditForm.run(m, "Prior'" + ",'functionKey':'F`Prior`1','functionInfo':'"
                + FunctionEditForm.function("Prior", "Prior(组织,-1,East)", "dimensionlist", "Entity") + "", "", "");
        // Opening on an existing Prior function fails because the editor finds no such function in
        // its list.
        assertTrue(edit, edit.contains("open failed: eb_rulefunctionedit\nerror: 请选择函数。"));
    }

    /** ABFunctionEdit: a range with an attribute value, after a nested Attribute on the same attribute refused. */
    @Test
    public void attributeOfTheRangeRefusesTheSameAttributeNested() throws Exception {
        long m = 95114000000L;
        // P1 and P2 are both attributes of Entity, but only P1 has a value (V1, id m + 31), which
        // the look-up later selects.
        String data = "'eb_customproperty':[{'id':" + (m + 21) + ",'model':" + m + ",'dimension':{'id':" + (m + 11) + ",'number':'Entity'},'number':'P1','name':'区域','dseq':1},"
                + "{'id':" + (m + 22) + ",'model':" + m + ",'dimension':{'id':" + (m + 11) + ",'number':'Entity'},'number':'P2','name':'规模','dseq':2}],"
                + "'eb_custompropertyvalue':[{'id':" + (m + 31) + ",'property':" + (m + 21) + ",'number':'V1','name':'华东'}]";
        String nested = FunctionEditForm.function("Attribute", "Attribute(组织,East,区域,华东)", "attribute", "P1");
        // Choice 2 takes a nested function, and saving that Attribute on the same P1 is refused;
        // choice 1 then takes the range, and the attribute value goes through its own choice and
        // the look-up list.
        String out = FunctionEditForm.run(m, "Attribute", data, "{'set':['dimensionlist','Entity']},{'set':['attribute','P1']},"
                + "{'click':'dimemberrange'},{'closed':{'actionId':'eb_rulechoce','returnData':'2'}},{'closed':{'actionId':'AntherRuleFun','returnData':'" + nested + "'}},"
                + "{'click':'btnok'},{'click':'dimemberrange'},{'closed':{'actionId':'eb_rulechoce','returnData':'1'}}," + RANGE + ","
                + "{'click':'attributeval'},{'closed':{'actionId':'close_callback_attributeval_fun','returnData':'1'}},"
                + "{'closed':{'actionId':'close_callback_attributeval_mem','selected':[" + (m + 31) + "]}},{'click':'btnok'}");
        assertTrue(out, out.contains("attribute.items = [P1 区域, P2 规模]"));
        assertTrue(out, out.contains("tip: Attribute的属性与嵌套的属性不能相同，请检查。"));
        assertTrue(out, out.contains("opened: bos_listf7 [Modal size 960 x 580, callback close_callback_attributeval_mem"));
        String returned = FunctionEditForm.returned(out);
        assertTrue(out, returned.startsWith("Attribute | Attribute(组织,East;-West本成员及所有下级,区域,华东) | {attribute=P1, attributeval=V1, dimemberrange=rO0AB"));
        assertTrue(returned, returned.endsWith(", dimensionlist=Entity}"));
    }
}
