/*
 * Drives the execution analysis column dialog through Jobs.run with a stored column, pk 81, whose
 * jsondata maps Entity to E01 and Account to A01, and then searches the returned transcript. One
 * test accepts the dialog as it opens and expects one grid row per dimension, plus the stored name
 * and members handed back. The other test blanks the name first and expects a refusal, with the
 * dialog left open.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExecAnalyseNumColSettingPluginTest {
    /**
     * Every call seeds the same two dimensions and the same stored column, and only the action
     * list changes, so each test's result comes from its actions alone.
     */
    private static String run(String actions) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.executeanalyse.ExecAnalyseNumColSettingPlugin','formId':'eb_execnumcol',"
                + "'params':{'pkId':81,'modelId':93800000001,'bizModelId':0},'entries':{'entryentity':['dimension','dimtype','dimmember']},"
                + "'fields':{'eb_execnumcol':{'dimension':'ref:epm_dimension','dimmember':'ref:epm_entitymembertree'}},"
                + "'data':{'epm_dimension':[{'id':1,'model':93800000001,'number':'Entity','name':'组织','dseq':1},"
                + "{'id':2,'model':93800000001,'number':'Account','name':'科目','dseq':2,'membermodel':'epm_accountmembertree'}],"
                + "'epm_entitymembertree':[{'id':11,'model':93800000001,'dimension':1,'number':'E01','name':'East','isleaf':true,'dseq':1}],"
                + "'epm_accountmembertree':[{'id':21,'model':93800000001,'dimension':2,'number':'A01','name':'收入','isleaf':true,'dseq':1}],"
                + "'eb_execcolentity':[{'id':81,'name':'东部收入','jsondata':'{\\'Entity\\':\\'E01\\',\\'Account\\':\\'A01\\'}'}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void theStoredColumnFillsARowADimensionAndOkReturnsTheChosenMembers() throws Exception {
        // No action sets colname, so the returned name 东部收入 can only come from stored row 81.
        String out = run("{'click':'btnok'}");
        assertTrue(out, out.contains("entryentity=[{dimension={number=Entity,"));
        assertTrue(out, out.contains("dimtype=Entity, dimmember={number=E01,"));
        assertTrue(out, out.contains("{dimension={number=Account, dseq=2, name=科目, model=93800000001, id=2, membermodel=epm_accountmembertree}, dimtype=Account}"));
        // Once a stored column is loaded, the name field is expected to be disabled.
        assertTrue(out, out.contains("state: colname.enable = false"));
        // the member field here takes organisations only: the Account row has none and is left out
        assertTrue(out, out.contains("returned: {colname=东部收入, members={Entity=E01}}\nclosed"));
    }

    @Test
    public void okWithoutAColumnNameIsRefused() throws Exception {
        // Setting colname to an empty string before the click must stop the OK handler at the tip,
        // and the missing "closed" shows that it returns before closing the dialog.
        String out = run("{'set':['colname','']},{'click':'btnok'}");
        assertTrue(out, out.contains("tip: 请输入列名称。"));
        assertFalse(out, out.contains("closed"));
    }
}
