package kd.epm.eb.formplugin.materule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AddDimmateRuleNewTest {
    /** The match rule page of budget control is behind the licence gate: the open is refused. */
    @Test
    public void matchRulePageIsRefusedBehindTheLicenceGate() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.materule.AddDimmateRuleNew',"
                + "'formId':'eb_adddimmaterule','appId':'bgc',"
                + "'data':{'eb_adddimmaterule':[{'id':1,'number':'R1','status':true},{'id':2,'number':'R2','status':false}]},"
                + "'controls':{'showcard':'kd.bos.form.control.EntryGrid'," + edits() + "},'pkId':1}").replace("\r", "");
        assertEquals("open cancelled: eb_adddimmaterule\nmessage: No licence is available on this host.\n", out);
    }

    private static String edits() {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[] {"showmodel", "showbusinessmodel", "bill", "servicecol", "extservicecol",
                "membermapping", "controlprocess", "showwriteoffscheme", "sourcegroup"}) {
            sb.append(sb.length() == 0 ? "" : ",").append('\'').append(key).append("':'kd.bos.form.field.BasedataEdit'");
        }
        return sb.toString();
    }
}
