package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The editors of the functions on strings (Member, Concat, Left, Right, GetAttribute): a string function, a
 * dimension group or a fixed string; an empty choice or a fixed string with a special character is refused.
 */
public class StringFunctionEditTest {
    /** The dimension group selector handing back East of Entity and Sales of Account. */
    private static String group(String actionId) {
        return "{'closed':{'actionId':'" + actionId + "','returnData':'{\\\"refDimMembers\\\":[{\\\"dimNumber\\\":\\\"Entity\\\",\\\"id\\\":1,\\\"number\\\":\\\"E1\\\",\\\"name\\\":\\\"East\\\"},"
                + "{\\\"dimNumber\\\":\\\"Account\\\",\\\"id\\\":2,\\\"number\\\":\\\"A1\\\",\\\"name\\\":\\\"Sales\\\"}]}'}}";
    }

    /** MEMFunctionEdit: a dimension group of two members, after an empty choice and a fixed string with a special character. */
    @Test
    public void memberOfADimensionGroupAfterAnEmptyAndABadFixedString() throws Exception {
        String out = FunctionEditForm.run(95121000000L, "Member", "", "{'click':'btnok'},{'set':['dimensionlist','Entity']},"
                + "{'set':['singleselectmemfun','BTN_FIXSTRING']},{'set':['fixstring','a+b']},{'click':'btnok'},"
                + "{'set':['singleselectmemfun','BTN_DIMGROUP']},{'click':'dimgroup'}," + group("dimgroup") + ",{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 字符串函数不能为空"));
        assertTrue(out, out.contains("error: 固定字符串中不能包含特殊字符：+"));
        assertTrue(out, out.contains("opened: eb_rulemanagememberedit [Modal, caption 函数成员选择, callback dimgroup"));
        String returned = FunctionEditForm.returned(out);
        assertTrue(returned, returned.startsWith("Member | Member(组织,East|Sales) | {dimensionlist=Entity, dimgroup={\"refDimMembers\":[{\"dimNumber\":\"Entity\""));
        assertTrue(returned, returned.contains("\"mainDimMemberId\":1}"));
    }

    /** CCFunctionEdit: a fixed string and a dimension group of two members, after an empty second part. */
    @Test
    public void concatOfAFixedStringAndADimensionGroup() throws Exception {
        String out = FunctionEditForm.run(95122000000L, "Concat", "", "{'set':['singleselectmemfun','BTN_FIXSTRING']},{'set':['fixstring','ab']},{'click':'btnok'},"
                + "{'set':['singleselectmemfun2','BTN_DIMGROUP2']},{'click':'dimgroup2'}," + group("dimgroup2") + ",{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 字符串函数不能为空"));
        String returned = FunctionEditForm.returned(out);
        assertTrue(returned, returned.startsWith("Concat | Concat(ab,East|Sales) | {dimgroup2={\"refDimMembers\":"));
        assertTrue(returned, returned.endsWith(", fixstring=ab}"));
    }

    /** LEFTFunctionEdit: the left part of a fixed string, after an empty one. */
    @Test
    public void leftOfAFixedString() throws Exception {
        String out = FunctionEditForm.run(95123000000L, "Left", "", "{'click':'btnok'},{'set':['singleselectmemfun','BTN_FIXSTRING']},"
                + "{'set':['fixstring','abcd']},{'set':['numlength',2]},{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 字符串函数不能为空"));
        assertEquals("Left | Left(abcd,2) | {fixstring=abcd, numlength=2}", FunctionEditForm.returned(out));
    }

    /** RIGHTFunctionEdit: the right part of a fixed string, after an empty one. */
    @Test
    public void rightOfAFixedString() throws Exception {
        String out = FunctionEditForm.run(95124000000L, "Right", "", "{'click':'btnok'},{'set':['singleselectmemfun','BTN_FIXSTRING']},"
                + "{'set':['fixstring','abcd']},{'set':['numlength',3]},{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 字符串函数不能为空"));
        assertEquals("Right | Right(abcd,3) | {fixstring=abcd, numlength=3}", FunctionEditForm.returned(out));
    }

    /** GABFunctionEdit: the second of two attributes of a member picked, after a click before a dimension. */
    @Test
    public void attributeOfThePickedMember() throws Exception {
        long m = 95125000000L;
        String data = "'eb_customproperty':[{'id':" + (m + 21) + ",'model':" + m + ",'dimension':{'id':" + (m + 11) + ",'number':'Entity'},'number':'P1','name':'区域','dseq':1},"
                + "{'id':" + (m + 22) + ",'model':" + m + ",'dimension':{'id':" + (m + 11) + ",'number':'Entity'},'number':'P2','name':'规模','dseq':2}]";
        String out = FunctionEditForm.run(m, "GetAttribute", data, "{'click':'dimember'},{'set':['dimensionlist','Entity']},{'click':'dimember'},"
                + "{'closed':{'actionId':'eb_rulechoce2','returnData':'1'}}," + FunctionEditForm.members("dimember", "E1", "East") + ","
                + "{'set':['attribute','P2']},{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 请先选择维度"));
        assertTrue(out, out.contains("attribute.items = [P1 区域, P2 规模]"));
        assertEquals("GetAttribute | GetAttribute(组织,East,规模) | {attribute=P2, dimember=E1, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }
}
