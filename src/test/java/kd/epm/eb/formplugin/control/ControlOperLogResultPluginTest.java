/*
 * Opens the control log's result form through Jobs, first as a plain form and then as a report.
 * The checks cover the log message, the detail entries offered in the dimmaterule combo, and the
 * report columns built for the chosen entry.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ControlOperLogResultPluginTest {
    @Test
    public void showsTheLogMessageAndOffersEachDetailEntryFirstChosen() throws Exception {
        // Both entries are empty here, because only their keys and aliases feed the combo.
        String log = "{\\'showMessage\\':\\'over budget\\',\\'detailMap\\':{\\'detailbalance\\':{\\'entryMap\\':{\\'r1\\':{},\\'r2\\':{}},"
                + "\\'aliasMap\\':{\\'r1\\':\\'Rule one\\',\\'r2\\':\\'Rule two\\'}}}}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.control.ControlOperLogResultPlugin','formId':'eb_controlresult',"
                + "'params':{'log':'" + log + "'},'controls':{'dimmaterule':'kd.bos.form.field.ComboEdit'}}");
        // The log's showMessage lands in the result field, and the combo starts on r1, the first
        // key of entryMap.
        assertTrue(out, out.contains("fields: {result=over budget, dimmaterule=r1}"));
        // Each combo item pairs an entry key with its alias from aliasMap.
        assertTrue(out, out.contains("state: dimmaterule.items = [r1 Rule one, r2 Rule two]"));
    }

    @Test
    public void buildsTheChosenEntrysColumnsInTheLayoutsGroupsWithTheCurrencyHidden() throws Exception {
        // The alias becomes the column caption. In the expected output, index (type 1) goes to
        // billfield and the two type-3 columns go to dimmember. Budget (type 2) appears in neither
        // group.
        String columns = "\\'columns\\':[{\\'columnKey\\':\\'index\\',\\'columnAlias\\':\\'序号\\',\\'columnType\\':\\'1\\'},"
                + "{\\'columnKey\\':\\'budget\\',\\'columnAlias\\':\\'预算\\',\\'columnType\\':\\'2\\'},"
                + "{\\'columnKey\\':\\'entity\\',\\'columnAlias\\':\\'组织\\',\\'columnType\\':\\'3\\',\\'columnField\\':\\'Entity\\'},"
                + "{\\'columnKey\\':\\'currency\\',\\'columnAlias\\':\\'币种\\',\\'columnType\\':\\'3\\',\\'columnField\\':\\'Currency\\'}]";
        // Entry r2 has an empty columns list, and r1 is chosen by default, so r1's columns are the
        // ones built.
        String log = "{\\'showMessage\\':\\'over budget\\',\\'detailMap\\':{\\'detailbalance\\':{\\'entryMap\\':{"
                + "\\'r1\\':{" + columns + ",\\'datas\\':[[\\'1\\',\\'100\\',\\'E1\\',\\'CNY\\']]},\\'r2\\':{\\'columns\\':[]}},\\'aliasMap\\':{\\'r1\\':\\'Rule one\\',\\'r2\\':\\'Rule two\\'}}}}";
        // The columns key gives the reportlistap layout its two groups, billfield and dimmember,
        // which the built columns are placed under.
        String out = Jobs.run("{'kind':'report','plugin':'kd.epm.eb.formplugin.control.ControlOperLogResultPlugin',"
                + "'query':'kd.epm.eb.formplugin.control.ControlOperLogResultListDataPlugin','formId':'eb_controlresult',"
                + "'params':{'log':'" + log + "'},'controls':{'dimmaterule':'kd.bos.form.field.ComboEdit'},'columns':{'reportlistap':['billfield','dimmember']}}");
        // Every column comes out as centred text, and both index and currency are hidden.
        assertTrue(out, out.contains("columns: [billfield[index(序号, text, align center, hidden)], "
                + "dimmember[entity(组织, text, align center), currency(币种, text, align center, hidden)]]"));
    }
}
