package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The editors of the functions on members picked from one dimension (Children, Parent, Ancestor, Sibling,
 * Relative, XRange, GetNumber, GetName, IsChild): a member clicked before its dimension is refused, then the
 * picked members show in the function and go back to the rule editor by number. Children and Relative take
 * several members, the others one.
 */
public class MemberPickFunctionEditTest {
    /** Clicks the member before and after choosing Entity, picks East (and West where several are taken) through the chooser of member or function when asked, saves. */
    private static String pick(long m, String function, boolean chooser, boolean several, String more) throws Exception {
        String out = FunctionEditForm.run(m, function, "", "{'click':'dimember'},{'set':['dimensionlist','Entity']}," + more + "{'click':'dimember'},"
                + (chooser ? "{'closed':{'actionId':'eb_rulechoce2','returnData':'1'}}," : "")
                + (several ? FunctionEditForm.members("dimember", "E1", "East", "E2", "West") : FunctionEditForm.members("dimember", "E1", "East")) + ",{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 请先选择维度"));
        assertTrue(out, out.contains("opened: eb_memberf7_view [Modal, callback dimember"));
        assertTrue(out, out.contains("\"dimensionNumber\":\"Entity\"") && out.contains("\"multiSelect\":" + several));
        return out;
    }

    /** CHDFunctionEdit: the children of two members. */
    @Test
    public void childrenOfThePickedMembers() throws Exception {
        String out = pick(95101000000L, "Children", true, true, "");
        assertEquals("Children | Children(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    /** PARFunctionEdit: the parent of a member. */
    @Test
    public void parentOfThePickedMember() throws Exception {
        String out = pick(95102000000L, "Parent", true, false, "");
        assertEquals("Parent | Parent(组织,East) | {dimember=E1, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    /** ACTFunctionEdit: the ancestor of a member on the level given. */
    @Test
    public void ancestorOnTheLevelGiven() throws Exception {
        String out = pick(95103000000L, "Ancestor", true, false, "{'set':['level',2]},");
        assertEquals("Ancestor | Ancestor(组织,East,2) | {dimember=E1, dimensionlist=Entity, level=2}", FunctionEditForm.returned(out));
    }

    /** SLFunctionEdit: the siblings of a member. */
    @Test
    public void siblingOfThePickedMember() throws Exception {
        String out = pick(95104000000L, "Sibling", true, false, "");
        assertEquals("Sibling | Sibling(组织,East) | {dimember=E1, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    /** REFunctionEdit: the relatives of two members. */
    @Test
    public void relativeOfThePickedMembers() throws Exception {
        String out = pick(95105000000L, "Relative", true, true, "");
        assertEquals("Relative | Relative(组织,East,West) | {dimember=E1,E2, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    /** GNUMFunctionEdit: the number of a member. */
    @Test
    public void numberOfThePickedMember() throws Exception {
        String out = pick(95106000000L, "GetNumber", true, false, "");
        assertEquals("GetNumber | GetNumber(组织,East) | {dimember=E1, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    /** GNAMEFunctionEdit: the name of a member. */
    @Test
    public void nameOfThePickedMember() throws Exception {
        String out = pick(95107000000L, "GetName", true, false, "");
        assertEquals("GetName | GetName(组织,East) | {dimember=E1, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    /** ICFunctionEdit: whether the current member is a child of a member; its selector opens at once. */
    @Test
    public void isChildOpensTheMemberSelectorAtOnce() throws Exception {
        String out = pick(95108000000L, "IsChild", false, false, "");
        assertEquals("IsChild | IsChild(组织,East) | {dimember=E1, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }

    /** XRFunctionEdit: a member of each of two dimensions. */
    @Test
    public void xRangeTakesAMemberOfEachOfTwoDimensions() throws Exception {
        String out = pick(95109000000L, "XRange", true, false, "{'set':['dimensionlist2','BudgetPeriod']},{'click':'dimember2'},"
                + "{'closed':{'actionId':'eb_rulechoce3','returnData':'1'}}," + FunctionEditForm.members("dimember2", "FY2026", "2026年") + ",");
        assertTrue(out, out.contains("\"dimensionNumber\":\"BudgetPeriod\""));
        assertEquals("XRange | XRange(组织,East,预算期间,2026年) | {dimember=E1, dimember2=FY2026, dimensionlist=Entity, dimensionlist2=BudgetPeriod}",
                FunctionEditForm.returned(out));
    }
}
