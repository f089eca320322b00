/*
 * Runs the approval type list plugin on three stored approval types of model 9931, selects some of
 * them, clicks the enable button and checks the text the run returns. Before each run, SELECTED in
 * RUN is replaced with the ids to select. The third run also adds a fourth type to the data. The
 * cases are: types with an approval scope are enabled, a type with no entry rows is refused, and
 * two types covering the same template conflict.
 */
package kd.epm.eb.formplugin.approveType;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApprovalTypeListPluginNewTest {
    /**
     * ID and ROWS are tokens that each type fills in. Because ID also lands in the number, 'ATID'
     * with ID=1 becomes AT1, which is the number=AT1 the saved lines show.
     */
    private static final String TYPE = "{'id':ID,'number':'ATID','model':9931,'bizmodel':{'id':5,'number':'B'},'status':'0','versionstatus':'0',"
            + "'audit_type':'1','curdataversion':1,'entryentity':ROWS}";
    /**
     * Type 3 gets an empty entry array, so it has no approval scope. Each test puts the selected
     * ids in place of SELECTED.
     */
    private static final String RUN = "{'kind':'list','plugin':'kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew','formId':'eb_approvaltypelist',"
            + "'billFormId':'eb_approvaltypeentity','params':{'model':9931},'fields':{'eb_approvaltypelist':{'model':'ref:epm_model'}},"
            + "'data':{'epm_model':[{'id':9931,'number':'M993'}],'eb_approvaltypeentity':["
            + TYPE.replace("ID", "1").replace("ROWS", "[{'id':11,'template':{'id':99341,'number':'TP1'},'dataversion':1}]") + ","
            + TYPE.replace("ID", "2").replace("ROWS", "[{'id':12,'template':{'id':99342,'number':'TP2'},'dataversion':1}]") + ","
            + TYPE.replace("ID", "3").replace("ROWS", "[]") + "]},'actions':[{'select':SELECTED},{'itemClick':['toolbarap','btn_enable']}]}";

    @Test
    public void enablesTheSelectedApprovalTypes() throws Exception {
        String out = Jobs.run(RUN.replace("SELECTED", "[1,2]"));
        assertTrue(out, out.contains("success: 启用成功。"));
        // (?s) lets .* cross lines, while [^\n]* keeps number=AT1 and status=1 on the same saved
        // line.
        assertTrue(out, out.matches("(?s).*saved: eb_approvaltypeentity \\{number=AT1,[^\\n]*status=1.*"));
        assertTrue(out, out.matches("(?s).*saved: eb_approvaltypeentity \\{number=AT2,[^\\n]*status=1.*"));
        // A type without an approval scope is not enabled.
        out = Jobs.run(RUN.replace("SELECTED", "[1,3]"));
        assertTrue(out, out.contains("error: 启用的审批类型中，审批范围不允许为空。"));
        // One refused type stops the whole enable, so type 1 is not saved either.
        assertFalse(out, out.contains("saved: eb_approvaltypeentity"));
        // A fourth type covers the template of the second: the two are not enabled together.
        out = Jobs.run(RUN.replace("SELECTED", "[1,2,4]").replace("]},'actions'", ","
                + TYPE.replace("ID", "4").replace("ROWS", "[{'id':14,'template':{'id':99342,'number':'TP2'},'dataversion':1}]") + "]},'actions'"));
        // The replace puts type 4 just before "]},'actions'", where the approval type array
        // closes. Type 4's row uses template 99342, the same one type 2 uses.
        assertTrue(out, out.contains("error: 启用失败，待启用的记录存在冲突。"));
        assertFalse(out, out.contains("saved: eb_approvaltypeentity"));
    }
}
