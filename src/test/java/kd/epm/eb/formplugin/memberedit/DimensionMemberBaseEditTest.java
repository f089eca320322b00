/*
 * Opens the generic member-edit form on a new version member, with id 0 under the given parent,
 * and checks what the save does. addVersion builds every job: a model, a Version dimension, and a
 * tree holding the root 30 and one leaf V1 (31). Each test's actions run before a fixed name of V
 * 2 is set and the save operation runs. The output is then checked for the saved record, the field
 * states or the refusal tip.
 */
package kd.epm.eb.formplugin.memberedit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimensionMemberBaseEditTest {
    /** A new version member under the parent given (the dimension's further fields given), after the actions given, saved. */
    private static String addVersion(long parentId, String dimension, String actions) throws Exception {
        // dimension is appended inside the epm_dimension object right after dseq, so it must be
        // empty or begin with a comma. actions comes before the fixed name-and-save actions, so it
        // must be empty or end with a comma. parentId goes into params.parentId, which decides the
        // parent tested.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.memberedit.DimensionMemberBaseEdit','formId':'epm_versionmembertree',"
                + "'appId':'bgmd','params':{'model':7101,'dimensionId':3,'dimensionNumber':'Version','memberKey':'epm_versionmembertree',"
                + "'parentId':" + parentId + ",'level':'2','id':0},"
                + "'data':{'epm_model':[{'id':7101,'number':'M7','shownumber':'M7','reporttype':'2'}],"
                + "'epm_dimension':[{'id':3,'number':'Version','name':'版本','model':7101,'membermodel':'epm_versionmembertree','dseq':1" + dimension + "}],"
                + "'epm_versionmembertree':[{'id':30,'number':'Version','name':'版本','model':7101,'dimension':3,'isleaf':false,'level':1,'dseq':1},"
                + "{'id':31,'number':'V1','name':'V 1','model':7101,'dimension':3,'parent':30,'isleaf':true,'level':2,'dseq':1}]},"
                + "'fields':{'epm_versionmembertree':{'model':'ref:epm_model','dimension':'ref:epm_dimension',"
                + "'parent':'ref:epm_versionmembertree','name':'lang','disable':'bool'}},'operations':{'save':'save'},"
                + "'actions':[" + actions + "{'set':['name','V 2']},{'operate':'save'}]}");
    }

    @Test
    public void newMemberIsSavedAfterItsSiblings() throws Exception {
        // Parent 30 already holds V1 with dseq 1, so the new member is expected to get dseq 2.
        String out = addVersion(30, "", "{'set':['number','V2']},");
        assertTrue(out, out.contains("saved: epm_versionmembertree {") && out.contains("parent=30,") && out.contains("number=V2,") && out.contains("dseq=2,"));
        // After the save the number field is locked and the form's status reads EDIT.
        assertTrue(out, out.contains("state: number.enable = false") && out.contains("state: status = EDIT"));
    }

    @Test
    public void codingRuleOfTheMembersNumbersTheNewMember() throws Exception {
        // No number is set here. With coderule true on the dimension, the number is expected to
        // begin with the member form id in upper case followed by a dash.
        String out = addVersion(30, ",'coderule':true", "");
        assertTrue(out, out.contains("state: number.enable = false"));
        assertTrue(out, out.contains("number=EPM_VERSIONMEMBERTREE-"));
    }

    @Test
    public void missingParentIsRefused() throws Exception {
        // 99 names no member in the fixture, so the save is cancelled right after the tip and
        // nothing is saved.
        String out = addVersion(99, "", "{'set':['number','V2']},");
        assertTrue(out, out.contains("tip: 上级成员不存在，请检查。\noperation cancelled: save"));
        assertFalse(out, out.contains("saved: epm_versionmembertree"));
    }
}
