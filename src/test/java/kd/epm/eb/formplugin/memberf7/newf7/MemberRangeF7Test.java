/*
 * Tests the range member picker for members 31 and 32 with ranges 20 and 10. The test clicks
 * remove, sets exclude on one row and clicks OK. The job is run twice, changing only
 * returnClassName, which switches the return between maps and list rows.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MemberRangeF7Test {
    @Test
    public void theSelectedMembersAreListedWithTheirRangesAndGoBackToTheParent() throws Exception {
        // The job is kept as a string so the second run can reuse it with only the class name
        // replaced.
        String job = "{'kind':'form','plugin':'kd.epm.eb.formplugin.memberf7.newf7.MemberRangeF7','formId':'eb_memberrangef7','appId':'eb',"
                + "'parentFormId':'eb_parent','params':{'Member_F7_Param':'{\\'modelId\\':7713,\\'dimensionId\\':3,\\'eb\\':true,\\'multiSelect\\':true,"
                + "\\'selectIds\\':[31,32],\\'returnClassName\\':\\'kd.bos.dataentity.entity.DynamicObject\\',\\'selectRange\\':{\\'31\\':10,\\'32\\':20}}'},"
                + MemberTreeF7Test.DATA.replace("7712", "7713") + ","
                + "'entries':{'entryentity':['memberid','name','number','scope','type','level','exclude']},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid','scope':'kd.bos.form.field.ComboEdit','caption':'kd.bos.form.control.Label'},"
                + "'actions':[{'click':'btn_remove'},{'set':['exclude',true,1]},{'click':'btn_sure'}]}";
        String out = Jobs.run(job);
        // The rows list 32 first, so row index 1 is member 31, and that is where exclude=true
        // lands.
        assertTrue(out, out.contains("{memberid=32, name=二公司, number=E2, scope=20, interior=E2}")
                && out.contains("{memberid=31, name=一公司, number=E1, scope=10, interior=E1, exclude=true}"));
        // The tip comes from the remove click, made without any row chosen.
        assertTrue(out, out.contains("tip: 请选择维度成员。"));
        // With DynamicObject as the return class, each member comes back as a map with id, mid,
        // type A and its range, in the order of the grid rows.
        assertTrue(out, out.contains("returned: [{id=32, mid=32, number=E2, name=二公司, scope=20, type=A, exclude=false}, "
                + "{id=31, mid=31, number=E1, name=一公司, scope=10, type=A, exclude=true}]\nclosed"));
        // as list rows: their ranges in their data
        out = Jobs.run(job.replace("kd.bos.dataentity.entity.DynamicObject", "kd.bos.entity.datamodel.ListSelectedRowCollection"));
        assertTrue(out, out.contains("returned: [32 E2 二公司 {scope=20, exclude=false}, 31 E1 一公司 {scope=10, exclude=true}]"));
    }
}
