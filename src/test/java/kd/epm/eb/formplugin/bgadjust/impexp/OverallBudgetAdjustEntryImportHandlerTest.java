/*
 * Runs the bill import page with the adjustment-entry import handler over a sheet of four detail
 * rows, and checks that it hands back the two rows it could read and counts the two it refused.
 * DATA (the model, its dimensions, members and data set) and FIELDS (the field types of the
 * detail) are public because other tests reuse them. OverallBudgetAdjustPluginTest.data cuts the
 * last character off DATA and appends more tables, so DATA must keep ending with the closing brace
 * of its data object. OverallBudgetAdjustImportPluginTest replaces the 'BILL' key of FIELDS, so
 * that key must stay as written.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/**
 * The test form names the entity of the import page through the entityKey parameter, and FIELDS'
 * 'BILL' key is renamed to match it.
 */
public class OverallBudgetAdjustEntryImportHandlerTest {
    /**
     * A model of budget management (20101) with its business model BM (20102), whose data set holds
     * the organisations, accounts and metrics; the organisations E1, E2 (and their parent E0), the
     * accounts A1, A2, the metric Amount, the periods P1, P2; the version V1, data type Budget, currency
     * CNY and change type Adjust.
     */
    public static final String DATA = "'data':{'epm_model':[{'id':20101,'number':'M2','shownumber':'M2','reporttype':'3'}],"
            + "'eb_businessmodel':[{'id':20102,'model':20101,'number':'BM','name':'BM'}],"
            + "'epm_dimension':[{'id':20111,'model':20101,'number':'Entity','name':'组织','issysdimension':true,'membermodel':'epm_entitymembertree','dseq':1},"
            + "{'id':20112,'model':20101,'number':'Account','name':'科目','issysdimension':true,'membermodel':'epm_accountmembertree','dseq':2},"
            + "{'id':20113,'model':20101,'number':'Metric','name':'度量','issysdimension':true,'membermodel':'epm_metricmembertree','dseq':3},"
            + "{'id':20114,'model':20101,'number':'BudgetPeriod','name':'预算期间','issysdimension':true,'membermodel':'epm_bperiodmembertree','dseq':4},"
            + "{'id':20115,'model':20101,'number':'Version','name':'版本','issysdimension':true,'membermodel':'epm_versionmembertree','dseq':5},"
            + "{'id':20116,'model':20101,'number':'DataType','name':'数据类型','issysdimension':true,'membermodel':'epm_datatypemembertree','dseq':6},"
            + "{'id':20117,'model':20101,'number':'Currency','name':'币种','issysdimension':true,'membermodel':'epm_currencymembertree','dseq':7},"
            + "{'id':20118,'model':20101,'number':'ChangeType','name':'变动类型','issysdimension':true,'membermodel':'epm_changetypemembertree','dseq':8}],"
            + "'epm_versionmembertree':[{'id':20171,'model':20101,'dimension':20115,'number':'V1','name':'V1','isleaf':true,'level':2,'isactual':'0'}],"
            + "'epm_datatypemembertree':[{'id':20172,'model':20101,'dimension':20116,'number':'Budget','name':'预算数','isleaf':true,'level':2,'longnumber':'DataType!Budget'}],"
            + "'epm_currencymembertree':[{'id':20173,'model':20101,'dimension':20117,'number':'CNY','name':'人民币','isleaf':true,'level':2}],"
            + "'epm_changetypemembertree':[{'id':20174,'model':20101,'dimension':20118,'number':'Adjust','name':'调整','isleaf':true,'level':2}],"
            + "'bos_user':[{'id':1,'number':'u1','name':'User 1'}],"
            + "'eb_dataset':[{'id':20121,'model':20101,'businessmodel':20102,'number':'DS','name':'DS',"
            + "'entryentity':[{'datasetdim':{'id':20111}},{'datasetdim':{'id':20112}},{'datasetdim':{'id':20113}},{'datasetdim':{'id':20114}}]}],"
            + "'epm_entitymembertree':[{'id':20130,'model':20101,'dimension':20111,'number':'E0','name':'Group','isleaf':false,'level':2},"
            + "{'id':20131,'model':20101,'dimension':20111,'number':'E1','name':'Org 1','isleaf':true,'level':3,'parent':20130},"
            + "{'id':20132,'model':20101,'dimension':20111,'number':'E2','name':'Org 2','isleaf':true,'level':3,'parent':20130}],"
            + "'epm_accountmembertree':[{'id':20141,'model':20101,'dimension':20112,'number':'A1','name':'差旅费','isleaf':true,'level':2,'dataset':20121},"
            + "{'id':20142,'model':20101,'dimension':20112,'number':'A2','name':'办公费','isleaf':true,'level':2,'dataset':20121}],"
            + "'epm_metricmembertree':[{'id':20151,'model':20101,'dimension':20113,'number':'Amount','name':'金额','isleaf':true,'level':2,'datatype':'1'}],"
            + "'epm_bperiodmembertree':[{'id':20161,'model':20101,'dimension':20114,'number':'P1','name':'一月','isleaf':true,'level':2},"
            + "{'id':20162,'model':20101,'dimension':20114,'number':'P2','name':'二月','isleaf':true,'level':2}]}";
    /** The adjustment bill's rows as its metadata types them. */
    public static final String FIELDS = "'fields':{'BILL':{'bizmodel':'ref:eb_businessmodel','entity':'ref:epm_entitymembertree','account':'ref:epm_accountmembertree',"
            + "'metric':'ref:epm_metricmembertree','budgetperiod':'ref:epm_bperiodmembertree','adjustdata':'decimal'}},"
            + "'entries':{'adjdetailentity':['entity','account','metric','budgetperiod','adjustdata','groupnum']}";

    /**
     * One upload and a click on btnok: the page reads the sheet, validates each row and closes
     * with the handler's result as its return value.
     */
    @Test
    public void handsBackTheRowsReadAndTheRowsInError() throws Exception {
        // Three header rows: the entity each column belongs to, the field key it fills (references
        // by number), and the column titles the sheet shows.
        String head = "['adjdetailentity','adjdetailentity','adjdetailentity','adjdetailentity','adjdetailentity','adjdetailentity'],"
                + "['entity.number','account.number','metric.number','budgetperiod.number','adjustdata','groupnum'],"
                + "['组织','科目','度量','预算期间','调整金额','调剂组号']";
        // The entityKey bgm_adjpstbill, billtype '2' and importCategory 'adjustEntryEntity' select
        // the entry import; FIELDS gets that entity name in place of 'BILL' so the parser can type
        // each column.
        String out = Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.billimpexp.BillImportPlugin','formId':'eb_billimport','appId':'bgm',"
                + "'params':{'IMPORTHANDLERCLASSNAME':'kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustEntryImportHandler','entityKey':'bgm_adjpstbill',"
                + "'model':20101,'bizModel':20102,'billtype':'2','importCategory':'adjustEntryEntity'},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'}," + DATA + "," + FIELDS.replace("BILL", "bgm_adjpstbill") + ","
                + "'actions':[{'upload':['attachmentpanelap',[{'name':'rows.xlsx','rows':[" + head + ","
                + "['E1','A1','Amount','P1','100.5','G1'],['E2','A2','Amount','P2','-20','G1'],['E0','A1','Amount','P1','5','G2'],['E1','A2','Amount','P1','3','G-1']]}]]},"
                + "{'click':'btnok'}]}");
        // Of the four data rows the first two pass and the last two fail, so the result carries
        // both counts and hasError is true.
        assertTrue(out, out.contains("returned: {") && out.contains("hasError=true") && out.contains("fail=2") && out.contains("success=2"));
        // A read row comes back keyed by its index among the rows read, each number resolved to
        // the member's id, number and name; the decimal text 100.5 stays 100.5.
        assertTrue(out, out.contains("0={entity={id=20131, number=E1, name=Org 1}, account={id=20141, number=A1, name=差旅费}, metric={id=20151, number=Amount, name=金额}, "
                + "budgetperiod={id=20161, number=P1, name=一月}, adjustdata=100.5, groupnum=G1}"));
        // E0 is no leaf, G-1 no group number: both rows refused
        assertTrue(out, out.contains("1={entity={id=20132, number=E2") && out.contains("adjustdata=-20, groupnum=G1}") && !out.contains("2={entity") && !out.contains("3={entity"));
        // The page closes after handing back its result.
        assertTrue(out, out.contains("closed"));
    }
}
