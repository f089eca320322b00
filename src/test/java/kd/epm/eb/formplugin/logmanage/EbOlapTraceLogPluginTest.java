/*
 * Opens the trace log form in VIEW status on record 48001. It checks that the fields, including
 * both entry rows, come from that record and not from the second record 48002.
 */
package kd.epm.eb.formplugin.logmanage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EbOlapTraceLogPluginTest {
    @Test
    public void showsTheTraceRecordItIsOpenedOn() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.logmanage.EbOlapTraceLogPlugin','formId':'eb_olaptracelog',"
                + "'pkId':48001,'status':'VIEW','data':{'eb_olaptracelog':[{'id':48001,'number':'T1','opinfo':'TPL01','entryentity':["
                + "{'member':'Entity=E1|Account=A1','value':10},{'member':'Entity=E2|Account=A1','value':20}]},{'id':48002,'number':'T2','opinfo':'TPL02'}]}}");
        // The whole field map is matched as one string. Its field order (number, entryentity,
        // opinfo, id) is part of what is checked.
        assertTrue(out, out.contains("fields: {number=T1, entryentity=[{member=Entity=E1|Account=A1, value=10}, "
                + "{member=Entity=E2|Account=A1, value=20}], opinfo=TPL01, id=48001}"));
    }
}
