/*
 * Tests for the column-setting form of an execution-analysis scheme. Each case builds a spec
 * naming the plugin, the form, the scheme id 71, the stored column rows and a list of user
 * actions, and passes it to Jobs.run. It then checks lines of the transcript that comes back. The
 * first case checks that OK refuses a display where only the total column is shown, and then saves
 * later edits. The second case renames a number column through its editing dialog.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExecColSettingPluginTest {
    @Test
    public void okSavesTheEditedColumnsOnceMoreThanTheTotalIsShown() throws Exception {
        // Row index 1 is col2, so hiding it leaves only the preset total amount_total shown and
        // the first OK must be refused. The later actions show col2 again and rename it before the
        // second OK.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.executeanalyse.ExecColSettingPlugin','formId':'eb_execcolsetting',"
                + "'params':{'schemeId':71},'entries':{'entryentity':['number','analyseinfo','showname','isshow','desc']},"
                + "'data':{'eb_execcolentity':[{'id':81,'scheme':71,'number':'amount_total','name':'合计','isshow':true,'analyseinfo':'累计数','seq':1,'coltype':'PRESET'},"
                + "{'id':82,'scheme':71,'number':'col2','name':'预算数','isshow':true,'analyseinfo':'预算','seq':2,'coltype':'DEFCol'}]},"
                + "'actions':[{'set':['isshow',false,1]},{'click':'btn_ok'},{'set':['isshow',true,1]},{'set':['showname','年度预算',1]},{'click':'btn_ok'}]}");
        assertTrue(out, out.contains("tip: 不允许只设置累计数列展示。"));
        // These lines must come in this order with nothing between them: the first row's desc and
        // analyseinfo cells are disabled, then the form returns success and closes.
        assertTrue(out, out.contains("state: desc[0].enable = false\nstate: analyseinfo[0].enable = false\nreturned: success\nclosed"));
        // The total row is saved unchanged; the next assertion shows row 82 carrying the new show
        // name as its name.
        assertTrue(out, Jobs.shown(out).contains("saved: eb_execcolentity {id=81, number=amount_total, name=合计, isshow=true, analyseinfo=累计数, seq=1, scheme=71"));
        assertTrue(out, Jobs.shown(out).contains("saved: eb_execcolentity {id=82, number=col2, name=年度预算, isshow=true, analyseinfo=预算, seq=2, scheme=71"));
    }

    @Test
    public void aNumberColumnRenamedInItsDialogIsSavedUnderTheNewName() throws Exception {
        // The editcol operation is mapped to donothing, and the dialog's result arrives through a
        // closed action with actionId modifyNumCol. This way only the plugin's handling of the
        // returned colname is exercised, after row 1 is clicked so the edit targets numcol83.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.executeanalyse.ExecColSettingPlugin','formId':'eb_execcolsetting',"
                + "'params':{'schemeId':71},'entries':{'entryentity':['number','analyseinfo','showname','isshow','desc']},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},'operations':{'editcol':'donothing'},"
                + "'data':{'eb_execcolentity':[{'id':81,'scheme':71,'number':'amount_total','name':'合计','isshow':true,'analyseinfo':'累计数','seq':1,'coltype':'PRESET'},"
                + "{'id':83,'scheme':71,'number':'numcol83','name':'预算数','isshow':true,'analyseinfo':'预算数','seq':2,'coltype':'NUMCOL'}]},"
                + "'actions':[{'rowClick':['entryentity',1]},{'operate':'editcol'},{'closed':{'actionId':'modifyNumCol','returnData':{'colname':'年度预算','members':{}}}},{'click':'btn_ok'}]}");
        // The returned colname replaces both the name and the analyseinfo of row 83, while
        // description stays null.
        assertTrue(out, out.contains("saved: eb_execcolentity {id=83, number=numcol83, name=年度预算, description=null, isshow=true, analyseinfo=年度预算,"));
    }
}
