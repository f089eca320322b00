package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportFormPluginTest {
    /** The execution analysis report (licensed in eb) begun behind the gate: each of its operations is checked against the user's permission items. */
    @Test
    public void checksEachOperationAgainstTheUsersPermissionItems() throws Exception {
        String out = Jobs.behindGate("{'kind':'report','plugin':'kd.epm.eb.formplugin.executeanalyse.ReportFormPlugin','formId':'eb_executeanalyselist',"
                + "'parentFormId':'eb_model','operations':{'save':'save','delete':'delete'},'data':{'bos_permission':[{'user':1,'org':0,'permitem':'4715a0df000000ac'}]},"
                + "'actions':[{'operate':'save'},{'operate':'delete'}]}", "eb_executeanalyselist");
        assertTrue(out, out.contains("form opened: eb_executeanalyselist"));
        // modifying (save) is granted; deleting is not
        assertTrue(out, out.contains("operation: save\nerror: 暂无“eb_executeanalyselist”的“删除”操作权限。"));
        assertFalse(out, out.contains("“修改”操作权限"));
    }
}
