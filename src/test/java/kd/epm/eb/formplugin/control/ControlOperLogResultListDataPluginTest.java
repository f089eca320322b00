/*
 * Runs the control log's result form with its list query as a report job and checks which rows the
 * query returns for the detail entry that the dimmaterule combo holds.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The query of the control log's report: the rows of the detail entry that the report's form chose. */
public class ControlOperLogResultListDataPluginTest {
    /**
     * Both entries r1 and r2 share these two columns, index and budget, both of column type 1, so
     * only their data rows tell them apart.
     */
    private static final String COLUMNS = "\\'columns\\':[{\\'columnKey\\':\\'index\\',\\'columnType\\':\\'1\\'},{\\'columnKey\\':\\'budget\\',\\'columnType\\':\\'1\\'}]";

    private static String report(String actions) throws Exception {
        // The log's JSON uses escaped single quotes because it sits inside the single-quoted log
        // parameter of the job's own JSON. Entry r1 has two data rows and r2 has one.
        String log = "{\\'showMessage\\':\\'over budget\\',\\'detailMap\\':{\\'detailbalance\\':{\\'entryMap\\':{"
                + "\\'r1\\':{" + COLUMNS + ",\\'datas\\':[[\\'1\\',\\'100\\'],[\\'2\\',\\'50\\']]},"
                + "\\'r2\\':{" + COLUMNS + ",\\'datas\\':[[\\'x\\',\\'7\\']]}},\\'aliasMap\\':{\\'r1\\':\\'Rule one\\',\\'r2\\':\\'Rule two\\'}}}}";
        return Jobs.run("{'kind':'report','plugin':'kd.epm.eb.formplugin.control.ControlOperLogResultPlugin',"
                + "'query':'kd.epm.eb.formplugin.control.ControlOperLogResultListDataPlugin','formId':'eb_controlresult',"
                + "'params':{'log':'" + log + "'},'controls':{'dimmaterule':'kd.bos.form.field.ComboEdit'},'actions':[" + actions + "]}");
    }

    @Test
    public void listsTheRowsOfTheChosenEntryWithWholeNumberIndexes() throws Exception {
        String out = report("");
        // With no action the combo stays on r1, so both of r1's rows come back.
        assertTrue(out, out.contains("rows: [{index=1, budget=100}, {index=2, budget=50}]"));
        out = report("{'set':['dimmaterule','r2']}");
        // Once r2 is chosen, its single row shows index 1 rather than its stored 'x'.
        assertTrue(out, out.contains("rows: [{index=1, budget=7}]"));
    }
}
