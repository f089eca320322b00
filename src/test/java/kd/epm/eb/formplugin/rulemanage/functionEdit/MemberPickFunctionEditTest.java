package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The editors of the functions on members picked from one dimension (Children, Parent, Ancestor, Sibling,
 * Relative, XRange, GetNumber, GetName, IsChild): a member clicked before its dimension is refused, then the
 * picked members show in the function and go back to the rule editor by number.
 */
public class MemberPickFunctionEditTest {
    /** Clicks the member before and after choosing Entity, picks East and West (through the chooser of member or function when asked), saves. */
    private static String pick(long m, String function, boolean chooser, String more) throws Exception {
        String out = FunctionEditForm.run(m, function, "", "{'click':'dimember'},{'set':['dimensionlist','Entity']}," + more + "{'click':'dimember'},"
                + (chooser ? "{'closed':{'actionId':'eb_rulechoce2','returnData':'1'}}," : "")
                + FunctionEditForm.members("dimember", "E1", "East", "E2", "West") + ",{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 请先选择维度"));
        assertTrue(out, out.contains("opened: eb_memberf7_view [Modal, callback dimember"));
        return out;
    }

    @Test
    public void childrenOfThePickedMembers() throws Exception {
        String out = pick(95101000000L, "Children", true, "");
        assertEquals("Children | Children(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    @Test
    public void parentOfThePickedMembers() throws Exception {
        String out = pick(95102000000L, "Parent", true, "");
        assertEquals("Parent | Parent(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    @Test
    public void ancestorOnTheLevelGiven() throws Exception {
        String out = pick(95103000000L, "Ancestor", true, "{'set':['level',2]},");
        assertEquals("Ancestor | Ancestor(组织,East,West,2) | {dimember=E1,E2, dimensionlist=Entity, level=2}", FunctionEditForm.returned(out));
    }

    @Test
    public void siblingOfThePickedMembers() throws Exception {
        String out = pick(95104000000L, "Sibling", true, "");
        assertEquals("Sibling | Sibling(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    @Test
    public void relativeOfThePickedMembers() throws Exception {
        String out = pick(95105000000L, "Relative", true, "");
        assertEquals("Relative | Relative(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    @Test
    public void numberOfThePickedMembers() throws Exception {
        String out = pick(95106000000L, "GetNumber", true, "");
        assertEquals("GetNumber | GetNumber(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    @Test
    public void nameOfThePickedMembers() throws Exception {
        String out = pick(95107000000L, "GetName", true, "");
        assertEquals("GetName | GetName(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    @Test
    public void isChildOpensTheMemberSelectorAtOnce() throws Exception {
        String out = pick(95108000000L, "IsChild", false, "");
        assertEquals("IsChild | IsChild(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    @Test
    public void xRangeTakesAMemberOfEachOfTwoDimensions() throws Exception {
        String out = pick(95109000000L, "XRange", true, "{'set':['dimensionlist2','BudgetPeriod']},{'click':'dimember2'},"
                + "{'closed':{'actionId':'eb_rulechoce3','returnData':'1'}}," + FunctionEditForm.members("dimember2", "FY2026", "2026年") + ",");
        assertEquals("XRange | XRange(组织,East,West,预算期间,2026年) | {dimember=E1,E2, dimember2=FY2026, dimensionlist=Entity, dimensionlist2=BudgetPeriod}",
                FunctionEditForm.returned(out));
    }
}
