/*
 * Checks the single-member picker SingleMemberF74loatPlugin by setting a scope and a member,
 * pressing OK through Jobs.run, and reading either the tip or the returned map. pick covers scope
 * 1 on a flat user-defined tree of two members. The third test builds a root with one child and
 * uses scope 2.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class SingleMemberF74loatPluginTest {
    /** Members 9971 and 9972: ids below 2^31, which the member field holds as Long, as the host's ids. */
    private static String pick(long memberId) throws Exception {
        // The scope parameter starts as int 0, then the actions set scope to "1", set memberid and
        // click OK, in that order.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.SingleMemberF74loatPlugin','formId':'eb_singlememberf7',"
                + "'params':{'scope':{'int':0},'entity':'epm_userdefinedmembertree'},"
                + "'data':{'epm_userdefinedmembertree':[{'id':9971,'number':'P9None','name':'None'},"
                + "{'id':9972,'number':'P9A','name':'A'}]},'controls':{'btnok':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['scope','1']},{'set':['memberid'," + memberId + "]},{'click':'btnok'}]}");
    }

    @Test
    public void childOfAPlainMemberIsReturned() throws Exception {
        String out = pick(9972);
        // After the run the dimension combo must be disabled, and member 9972 (number P9A) comes
        // back with scope 1 before the form closes.
        assertTrue(out, out.contains("state: dimensioncombo.enable = false"));
        assertTrue(out, out.contains("returned: {memberid=9972, scope=1}") && out.contains("closed"));
    }

    @Test
    public void childOfANoneMemberIsRefused() throws Exception {
        // Member 9971, numbered P9None, is refused as a parent: a tip is shown and nothing is
        // returned.
        String out = pick(9971);
        assertTrue(out, out.contains("tip: 该成员不可新增成员作为下级。"));
        assertFalse(out, out.contains("returned:"));
    }

    @Test
    public void aMemberBesideTheRootIsRefused() throws Exception {
        // the tree of dimension 99702: the root Product, then P1 below it
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.SingleMemberF74loatPlugin','formId':'eb_singlememberf7',"
                + "'params':{'scope':{'int':2},'entity':'epm_userdefinedmembertree','model':99701,'dimension':99702},'fields':{'eb_singlememberf7':{'scope':'combo:1=下级,2=平级'}},'entries':{'treeentryentity':['pid','number','name','isgroupnode']},"
                + "'data':{'epm_userdefinedmembertree':[{'id':9970000000104,'model':99701,'dimension':99702,'number':'P1','name':'产品一','parent':9970000000103,'isleaf':true},"
                + "{'id':9970000000103,'model':99701,'dimension':99702,'number':'Product','name':'产品','parent':0}]},'controls':{'btnok':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['memberid',9970000000103]},{'click':'btnok'},{'set':['memberid',9970000000104]},{'click':'btnok'}]}");
        // The first OK, on root Product (9970000000103, parent 0), is refused with a tip. The
        // second OK, on its child P1, returns the full long id with scope 2.
        assertTrue(out, out.contains("tip: 不可新增成员作为根成员的平级。"));
        assertTrue(out, out.contains("returned: {memberid=9970000000104, scope=2}"));
    }
}
