package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustEntryImportHandlerTest;

public class OverallBudgetAdjustPluginTest {
    /** The page's layout: its grid, panel and labels, and the editors of its fields (the 50 user-defined dimensions' columns too). */
    static String layout() {
        StringBuilder controls = new StringBuilder("'controls':{'entryentity':'kd.bos.form.control.EntryGrid',"
                + "'splitcontainerap':'kd.bos.form.control.SplitContainer','userpic':'kd.bos.form.control.Image'");
        for (String label : new String[]{"appliertag", "userphone", "positiontag", "companytag", "departmenttag"}) {
            controls.append(",'").append(label).append("':'kd.bos.form.control.Label'");
        }
        for (int i = 1; i <= 50; i++) {
            controls.append(",'adjcustomdim").append(i).append("':'kd.bos.form.field.BasedataEdit'");
        }
        for (String field : new String[]{"model", "multperiod", "changetype", "year", "currency", "version", "datatype", "adjaccount",
            "adjentity", "adjmetric", "adjinternalcompany", "budgetperiods", "bizmodel", "adjustrule"}) {
            controls.append(",'").append(field).append("':'kd.bos.form.field.BasedataEdit'");
        }
        return controls.append("},").toString();
    }

    /** The bill's fields as its metadata types them: the header, the detail (adjdetailentity) and the grid's two period columns. */
    static final String FIELDS = "'fields':{'bgm_adjustbill':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel','version':'ref:epm_versionmembertree',"
            + "'datatype':'ref:epm_datatypemembertree','currency':'ref:epm_currencymembertree','changetype':'ref:epm_changetypemembertree',"
            + "'budgetperiods':'refs:epm_bperiodmembertree','multperiod':'refs:epm_periodmembertree','applier':'ref:bos_user',"
            + "'entity':'ref:epm_entitymembertree','account':'ref:epm_accountmembertree','metric':'ref:epm_metricmembertree',"
            + "'budgetperiod':'ref:epm_bperiodmembertree','adjustdata':'decimal','adjentity':'ref:epm_entitymembertree',"
            + "'adjaccount':'ref:epm_accountmembertree','adjmetric':'ref:epm_metricmembertree','adjbudgetperiod1':'ref:epm_bperiodmembertree',"
            + "'adjbudgetperiod2':'ref:epm_bperiodmembertree','adjbudgetdata1':'decimal','adjbudgetdata2':'decimal','adjadjustdata1':'decimal',"
            + "'adjadjustdata2':'decimal','adjfinaldata1':'decimal','adjfinaldata2':'decimal','adjadjustdatasum':'decimal'}},"
            + "'entries':{'adjdetailentity':['entity','account','metric','budgetperiod','adjustdata'],'entryentity':['adjentity','adjaccount',"
            + "'adjmetric','adjbudgetperiod1','adjbudgetperiod2','adjbudgetdata1','adjbudgetdata2','adjadjustdata1','adjadjustdata2','adjfinaldata1',"
            + "'adjfinaldata2','adjadjustdatasum']},";

    /** The cube's budget (organisation, account, period, amount) of the model 20101, and its default control rule (the budget may not be exceeded). */
    static final String BUDGET = "'sql':['create table if not exists t_eb_olapfact (fmodelid BIGINT NOT NULL, fdatasetid BIGINT NOT NULL,"
            + " fmemberkey VARCHAR(4000) NOT NULL, fvalue DECIMAL(38,10), ftext VARCHAR(4000), PRIMARY KEY (fmodelid, fdatasetid, fmemberkey))',"
            + "'delete from t_eb_olapfact where fmodelid = 20101'," + fact("E1", "A1", "P1", 500) + "," + fact("E1", "A1", "P2", 10) + ","
            + fact("E2", "A2", "P1", 200) + "],";

    private static String fact(String entity, String account, String period, int value) {
        return "'insert into t_eb_olapfact (fmodelid,fdatasetid,fmemberkey,fvalue) values (20101,20121,\\u0027Account=" + account + "|BudgetPeriod="
                + period + "|Currency=CNY|DataType=Budget|Entity=" + entity + "|Metric=Amount|Version=V1\\u0027," + value + ")'";
    }

    /** A row of the bill's detail: its organisation and account (E1/A1 or E2/A2), its period (1 or 2), its adjustment, its grid row and column. */
    private static String row(int member, int period, int adjust, String sign) {
        return "{'entity':{'id':2013" + member + ",'number':'E" + member + "','name':'Org " + member + "'},'account':{'id':2014" + member + ",'number':'A" + member
                + "'},'metric':{'id':20151,'number':'Amount'},'budgetperiod':{'id':2016" + period + ",'number':'P" + period + "'},'adjustdata':"
                + adjust + ",'ordersign':'" + sign + "','adjexplain':'R'}";
    }

    /** The data of the model with the stored bills (bgm_adjustbill records) and the control rule. */
    static String data(String bills) {
        String data = OverallBudgetAdjustEntryImportHandlerTest.DATA;
        return data.substring(0, data.length() - 1) + ",'eb_bgcontrolrulemain':[{'id':20601,'model':20101,'number':'R0','status':true,"
                + "'isdefault':true,'controltype':'3','coefficient':1,'isbeyond':false}],'bgm_adjustbill':[" + bills + "]}";
    }

    /** A saved adjustment bill of the model: E1/A1 raised by 100 in P1 and lowered by 20 in P2, E2/A2 raised by 50 in P1. */
    static String bill(int id, String billNo, String head) {
        return "{'id':" + id + ",'billno':'" + billNo + "','billstatus':'A','billtype':'1','model':{'id':20101},'bizmodel':{'id':20102},"
                + head + "'applier':{'id':1},'budgetperiods':[{'fbasedataid':{'id':20161}},{'fbasedataid':{'id':20162}}],'adjdetailentity':["
                + row(1, 1, 100, "0:1") + "," + row(1, 2, -20, "0:2") + "," + row(2, 1, 50, "1:1") + "," + row(2, 2, 0, "1:2") + "]}";
    }

    static final String HEAD = "'version':{'id':20171,'number':'V1','name':'V1'},'datatype':{'id':20172,'number':'Budget'},'currency':{'id':20173,'number':'CNY'},"
            + "'changetype':{'id':20174,'number':'Adjust'},";

    /**
     * Behind the licence gate: a stored bill saved with the cube's budget in its grid; a submit lowering a cell beyond its balance opens the
     * check; one with no periods asks for them.
     */
    @Test
    public void savesTheBillWithItsBudgetAndStopsWhatGoesBeyondTheBalance() throws Exception {
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustPlugin','formId':'bgm_adjustbill','pkId':20501,"
                + layout() + FIELDS + BUDGET + data(bill(20501, "TZ-1", HEAD)) + ",'actions':[{'operate':'save'}]}";
        String out = Jobs.behindGate(run, "bgm_adjustbill");
        // the grid: a row each of the detail's row numbers, its periods in columns, the budget read from the cube
        assertTrue(out, out.contains("entity.number=E1") && out.contains("budgetperiod.number=P1")
                && out.contains("budgetdata=500, adjustdata=100, finaldata=600, adjexplain=R"));
        assertTrue(out, out.contains("budgetdata=10, adjustdata=-20, finaldata=-10") && out.contains("budgetdata=200, adjustdata=50, finaldata=250"));
        assertTrue(out, out.contains("operation: save") && out.contains("saved: bgm_adjustbill") && out.contains("adjadjustdatasum=80"));
        // a submit: the cell E1/A1/P2 has 10 left, lowering it by 20 goes beyond it
        out = Jobs.behindGate(run.replace("{'operate':'save'}", "{'operate':'submit'}"), "bgm_adjustbill");
        assertTrue(out, out.contains("operation cancelled: submit") && out.contains("opened: eb_adjustcheck [Modal, caption 调整检查]")
                && out.contains("\"adjustCheckBalance\":-10") && out.contains("\"periodNumber\":\"P2\""));
        // a submit of the bill with no periods: asked for them
        out = Jobs.behindGate(run.replace("{'operate':'save'}", "{'operate':'submit'}")
                .replace("'budgetperiods':[{'fbasedataid':{'id':20161}},{'fbasedataid':{'id':20162}}]", "'budgetperiods':[]"), "bgm_adjustbill");
        assertTrue(out, out.contains("error: 请选择期间。") && out.contains("operation cancelled: submit"));
    }
}
