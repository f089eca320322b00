/*
 * Uploads an Excel book to the enumerated metric import form and checks either what the form hands
 * back to its parent or its error tip. Each test passes the whole sheet to run: a title row, a
 * note row, the starred header row, and then the number and name values. run then clicks btnok.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MetricEnumImportTest {
    /** The values of an enumerated metric of model 7723 uploaded as an Excel book (its rows given), then imported. */
    private static String run(String rows) throws Exception {
        // rows is spliced raw into a JSON array. It must therefore be comma-separated arrays with
        // single-quoted strings and no enclosing brackets.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.importplugin.MetricEnumImport','formId':'eb_metricenumimport','appId':'eb','parentFormId':'epm"
                + "_metricmembertree','params':{'model':7723,'dimensionNumber':'metric_enum','dimensionName':'度量枚举','memberKey':'epm_metricmembertree','viewId'"
                + ":0},'data':{'epm_model':[{'id':7723,'number':'M23','shownumber':'M23','reporttype':'1'}],'epm_dimension':[{'id':8,'number':'Metric','name':'"
                + "度量','model':7723,'membermodel':'epm_metricmembertree','dseq':1}]},'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','btn"
                + "ok':'kd.bos.form.control.Button'},'actions':[{'upload':['attachmentpanelap',[{'name':'e.xlsx','rows':" + "[" + rows + "]"
                + "}]]},{'click':'btnok'}]}");
    }

    @Test
    public void theValuesOfTheUploadedBookGoBackToTheMetric() throws Exception {
        String out = run("['度量枚举'],['说明'],['*编码','*名称'],['01','高'],['02','低']");
        // The returned list keeps the sheet's row order, and the line that closes the form must
        // follow it directly.
        assertTrue(out, out.contains("returned: [{number=01, name=高}, {number=02, name=低}]\nclosed"));
    }

    @Test
    public void aRepeatedNumberGivesTheErrorFile() throws Exception {
        String out = run("['度量枚举'],['说明'],['*编码','*名称'],['01','高'],['01','低']");
        assertTrue(out, out.contains("tip: 导入数据存在错误，请查看详情。"));
        // A repeated number 01 stops the whole return, not just the second row.
        assertFalse(out, out.contains("returned:"));
    }
}
