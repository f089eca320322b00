/*
 * Opens the float member page with the range F7's plug-in added through 'forms', with members 31
 * and 32 preselected and ranges 10 and 20. It clicks OK under two different parent forms and
 * compares the results. Under the float setting the two fixed members are refused; elsewhere they
 * are returned with their ranges.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MemberFloatF7Test {
    /** The float page (with the range F7's plug-in) opened from the parent form, two members chosen; OK clicked. */
    private static String run(String parentFormId) throws Exception {
        // The parent form id is the only thing that changes between runs. The shared tree data is
        // reused with its model id changed from 7712 to 7714.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.memberf7.newf7.MemberFloatF7','formId':'eb_memberfloatf7','appId':'eb',"
                + "'parentFormId':'" + parentFormId + "','forms':{'eb_memberfloatf7':['kd.epm.eb.formplugin.memberf7.newf7.MemberRangeF7']},"
                + "'params':{'Member_F7_Param':'{\\'modelId\\':7714,\\'dimensionId\\':3,\\'eb\\':true,\\'multiSelect\\':true,"
                + "\\'selectIds\\':[31,32],\\'selectRange\\':{\\'31\\':10,\\'32\\':20}}'},"
                + MemberTreeF7Test.DATA.replace("7712", "7714") + ","
                + "'entries':{'entryentity':['memberid','name','number','scope','type','level','exclude']},"
                + "'fields':{'eb_memberfloatf7':{'chkfloat':'bool','chkaddnew':'bool','parent':'ref:epm_entitymembertree'}},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid','scope':'kd.bos.form.field.ComboEdit','btn_sure':'kd.bos.form.control.Button','caption':'kd.bos.form.control.Label'},"
                + "'actions':[{'click':'btn_sure'}]}");
    }

    @Test
    public void twoFixedMembersAreRefusedInTheFloatSettingAndReturnedElsewhere() throws Exception {
        String out = run("eb_floatsetting");
        // The tip comes before any return, and no 'returned:' line follows it.
        assertTrue(out, out.contains("tip: 分区已设置浮动成员，不允许选择多个固定成员。"));
        assertFalse(out, out.contains("returned:"));
        // The same two members, now opened from the template F7 parent.
        out = run("eb_templatef7");
        // The scope column is hidden here, yet each returned member keeps its range from
        // selectRange. Member 32 comes before 31.
        assertTrue(out, out.contains("state: scope.visible = false") && out.contains("returned: [32 E2 二公司 {scope=20, exclude=false}, 31 E1 一公司 {scope=10, exclude=false}]\nclosed"));
    }
}
