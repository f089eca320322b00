package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class RelQueryExecuteRecordPluginTest {
    private static final long MODEL = 94100000002L;

    private static String dim(long id, String number, String tree) {
        return "{'id':" + id + ",'model':" + MODEL + ",'number':'" + number + "','name':'" + number + "','dseq':" + id + ",'membermodel':'" + tree + "'}";
    }

    private static String member(long id, long dim, String number, String name, long parent, boolean leaf) {
        return "{'id':" + id + ",'model':" + MODEL + ",'dimension':" + dim + ",'number':'" + number + "','name':'" + name
                + "','parent':" + parent + ",'isleaf':" + leaf + ",'dseq':" + id + "}";
    }

    private static String fact(String key, int value) {
        return "'insert into t_eb_olapfact values (" + MODEL + ", 62, \\u0027" + key + "\\u0027, " + value + ", null)'";
    }

    private static String run(List<Long> entities) throws Exception {
        Map<String, List<Long>> members = new LinkedHashMap<>();
        members.put("Entity", entities);
        members.put("Account", Arrays.asList(21L));
        members.put("BudgetPeriod", Arrays.asList(31L));
        members.put("Version", Arrays.asList(41L));
        members.put("DataType", Arrays.asList(51L));
        members.put("ChangeType", Arrays.asList(61L));
        String refs = "'entity':'refs:epm_entitymembertree','account':'refs:epm_accountmembertree','budgetperiod':'refs:epm_bperiodmembertree',"
                + "'version':'refs:epm_versionmembertree','datatype':'refs:epm_datatypemembertree','changetype':'refs:epm_changetypemembertree','model':'ref:epm_model','dataset':'ref:eb_dataset'";
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin','formId':'eb_relqueryexecuterecord',"
                + "'params':{'model':" + MODEL + ",'dataset':62,'dimKeyValueMap':'" + SerializationUtils.serializeToBase64(members) + "'},"
                + "'fields':{'eb_relqueryexecuterecord':{" + refs + ",'billshowfield':'mulcombo:billno=单据编号,description=说明|,billno,'}},"
                + "'controls':{'f_billshowfiled0':'kd.bos.form.field.TextEdit','entryentity1':'kd.bos.form.control.EntryGrid','entryentity2':'kd.bos.form.control.TreeEntryGrid','reportfilterap':'kd.bos.report.filter.ReportFilter'},"
                + "'entries':{'entryentity1':['dimkeyvaluemap','e_entity','e_account','e_budgetperiod','e_budget','e_occupy','e_execute','e_initactual','e_budoccupy','e_balance']},"
                + "'data':{'epm_model':[{'id':" + MODEL + ",'number':'M2','reporttype':'7'}],'eb_dataset':[{'id':62,'number':'DS2','model':" + MODEL + ",'businessmodel':52,"
                + "'entryentity':[{'datasetdim':1},{'datasetdim':2},{'datasetdim':3},{'datasetdim':4},{'datasetdim':5},{'datasetdim':6},{'datasetdim':7}]}],"
                + "'eb_bgmcontroldimension':[{'id':2,'model':" + MODEL + ",'businessmodel':52,'entryentity':[{'dimensionid':1},{'dimensionid':2},{'dimensionid':3},{'dimensionid':4},{'dimensionid':5},{'dimensionid':6}]}],"
                + "'epm_dimension':[" + dim(1, "Entity", "epm_entitymembertree") + "," + dim(2, "Account", "epm_accountmembertree") + ","
                + dim(3, "BudgetPeriod", "epm_bperiodmembertree") + "," + dim(4, "Version", "epm_versionmembertree") + ","
                + dim(5, "DataType", "epm_datatypemembertree") + "," + dim(6, "ChangeType", "epm_changetypemembertree") + ","
                + dim(7, "AuditTrail", "epm_audittrialmembertree") + "],"
                + "'epm_entitymembertree':[" + member(11, 1, "Entity", "组织", 0, false) + "," + member(12, 1, "E1", "华东", 11, true) + ","
                + member(13, 1, "E2", "华南", 11, true) + "],'epm_accountmembertree':[" + member(20, 2, "Account", "科目", 0, false) + ","
                + member(21, 2, "A1", "差旅费", 20, true) + "],"
                + "'epm_bperiodmembertree':[" + member(30, 3, "BudgetPeriod", "预算期间", 0, false) + "," + member(31, 3, "P1", "一月", 30, true) + "],"
                + "'epm_versionmembertree':[" + member(40, 4, "Version", "版本", 0, false) + "," + member(41, 4, "V1", "预算版", 40, true) + ","
                + member(42, 4, "ACTUAL", "实际版", 40, true) + "],"
                + "'epm_datatypemembertree':[" + member(50, 5, "DataType", "数据类型", 0, false) + "," + member(51, 5, "Budget", "预算", 50, true) + ","
                + member(52, 5, "Actual", "实际", 50, true) + "],"
                + "'epm_changetypemembertree':[" + member(60, 6, "ChangeType", "变动类型", 0, false) + "," + member(61, 6, "Budget", "预算", 60, true) + ","
                + member(62, 6, "Execute", "执行", 60, true) + "," + member(63, 6, "Occupation", "占用", 60, true) + "],"
                + "'epm_audittrialmembertree':[" + member(70, 7, "AuditTrail", "审计线索", 0, false) + "," + member(71, 7, "EntityInput", "组织录入", 70, true) + "]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null,"
                + " fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))','delete from t_eb_olapfact where fmodelid = " + MODEL + "',"
                + fact("Account=A1|AuditTrail=EntityInput|BudgetPeriod=P1|ChangeType=Budget|DataType=Budget|Entity=E1|Version=V1", 1000) + ","
                + fact("Account=A1|AuditTrail=EntityInput|BudgetPeriod=P1|ChangeType=Budget|DataType=Budget|Entity=E2|Version=V1", 500) + ","
                + fact("Account=A1|AuditTrail=EntityInput|BudgetPeriod=P1|ChangeType=Execute|DataType=Actual|Entity=E1|Version=ACTUAL", 300) + ","
                + fact("Account=A1|AuditTrail=EntityInput|BudgetPeriod=P1|ChangeType=Occupation|DataType=Actual|Entity=E2|Version=ACTUAL", 120) + "]}");
    }

    @Test
    public void showsTheBudgetExecutionAndBalanceOfEachOrg() throws Exception {
        String out = run(Arrays.asList(12L, 13L));
        assertTrue(out, Jobs.shown(out).contains("e_entity=华东, e_account=差旅费, e_budgetperiod=一月, e_budget=1E+3, e_execute=3E+2, e_balance=700}"));
        assertTrue(out, Jobs.shown(out).contains("e_entity=华南, e_account=差旅费, e_budgetperiod=一月, e_budget=5E+2, e_occupy=1.2E+2, e_balance=380}"));
    }

    @Test
    public void theRootOfADimensionIsRefused() throws Exception {
        String out = run(Arrays.asList(11L));
        assertTrue(out, out.contains("tip: 维度“Entity”不允许选择根节点。"));
        assertTrue(out, out.contains("entryentity1=[]"));
    }
}
