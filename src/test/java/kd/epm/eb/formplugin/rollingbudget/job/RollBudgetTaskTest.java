package kd.epm.eb.formplugin.rollingbudget.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.olap.impl.store.OlapFactTable;

public class RollBudgetTaskTest {
    private static String member(long id, long dimId, String number, Long parent, int level, boolean leaf, String more) {
        return "{'id':" + id + ",'model':6601,'dimension':" + dimId + ",'number':'" + number + "','name':'" + number + "'" + (more.contains("'longnumber'") ? "" : ",'longnumber':'" + number + "'")
                + ",'level':" + level + ",'isleaf':" + leaf + (parent == null ? "" : ",'parent':" + parent) + more + "}";
    }

    private static String fact(String entity, String account, String period, String version, String dataType, int value) {
        return "'insert into t_eb_olapfact values (6601, 6651, \\u0027Account=" + account + "|AuditTrail=EntityInput|BudgetPeriod=" + period
                + "|DataType=" + dataType + "|Entity=" + entity + "|Version=" + version + "\\u0027, " + value + ", null)'";
    }

    private static String run(String params) throws Exception {
        return run(params, "1");
    }

    private static String run(String params, String basisType) throws Exception {
        String[][] dims = {{"Entity", "epm_entitymembertree"}, {"Account", "epm_accountmembertree"}, {"BudgetPeriod", "epm_bperiodmembertree"},
                {"Version", "epm_versionmembertree"}, {"DataType", "epm_datatypemembertree"}, {"AuditTrail", "epm_audittrialmembertree"}};
        StringBuilder dimensions = new StringBuilder();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < dims.length; i++) {
            dimensions.append(i > 0 ? "," : "").append("{'id':" + (6611 + i) + ",'model':6601,'number':'" + dims[i][0] + "','name':'" + dims[i][0]
                    + "','membermodel':'" + dims[i][1] + "','dseq':" + (i + 1) + ",'issysdimension':true}");
            entries.append(i > 0 ? "," : "").append("{'datasetdim':{'id':" + (6611 + i) + ",'number':'" + dims[i][0] + "'}}");
        }
        StringBuilder periods = new StringBuilder(member(6630, 6613, "BudgetPeriod", null, 1, false, ""));
        for (int m = 1; m <= 4; m++) {
            periods.append(",").append(member(6630 + m, 6613, "FY2026.M0" + m, 6630L, 2, true, ""));
        }
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.rollingbudget.job.RollBudgetTask','params':" + params + ","
                + "'data':{'epm_model':[{'id':6601,'number':'M66','name':'M66','shownumber':'M66'}],"
                + "'eb_dataset':[{'id':6651,'model':6601,'number':'DS66','businessmodel':6652,'entryentity':[" + entries + "]}],"
                + "'epm_dimension':[" + dimensions + "],"
                + "'epm_entitymembertree':[" + member(6621, 6611, "Entity", null, 1, false, "") + "," + member(6622, 6611, "E1", 6621L, 2, true, "")
                + "," + member(6623, 6611, "E2", 6621L, 2, true, "") + "],"
                + "'epm_accountmembertree':[" + member(6624, 6612, "Account", null, 1, false, "") + "," + member(6625, 6612, "A1", 6624L, 2, true, ",'dataset':6651") + "],"
                + "'epm_bperiodmembertree':[" + periods + "],"
                + "'epm_versionmembertree':[" + member(6640, 6614, "Version", null, 1, false, "") + "," + member(6641, 6614, "V1", 6640L, 2, true, "")
                + "," + member(6642, 6614, "V2", 6640L, 2, true, "") + "],"
                + "'epm_datatypemembertree':[" + member(6643, 6615, "DataType", null, 1, false, "") + "," + member(6644, 6615, "Budget", 6643L, 2, true, "")
                + "," + member(6645, 6615, "Actual", 6643L, 2, true, "") + "," + member(6649, 6615, "FY2026.M03A", 6643L, 2, true, "")
                + "," + member(6650, 6615, "RollBudget", 6643L, 2, false, ",'longnumber':'DataType!RollBudget'")
                + "," + member(6646, 6615, "FY2026.M03R", 6650L, 3, true, ",'longnumber':'DataType!RollBudget!FY2026.M03R'") + "],"
                + "'epm_audittrialmembertree':[" + member(6647, 6616, "AuditTrail", null, 1, false, "") + "," + member(6648, 6616, "EntityInput", 6647L, 2, true, "") + "],"
                + "'eb_rollconfig':[{'id':6660,'model':6601,'number':'R1','name':'滚动','basistype':'" + basisType + "','rolltemplate':[{'fbasedataid':{'id':6670}}],'datatype':{'id':6644,'number':'Budget'},"
                + "'version':{'id':6641,'number':'V1'},'rollversion':{'id':6642,'number':'V2'},'actversion':{'id':6641,'number':'V1'},"
                + "'startdate':{'id':6633,'number':'FY2026.M03','level':2}}],'eb_templateentity':[{'id':6670,'model':6601,'dataset':6651,'data':'{}'}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null,"
                + " fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))','delete from t_eb_olapfact where fmodelid = 6601',"
                + fact("E1", "A1", "FY2026.M01", "V1", "Actual", 10) + "," + fact("E2", "A1", "FY2026.M02", "V1", "Actual", 20) + ","
                + fact("E1", "A1", "FY2026.M03", "V1", "Budget", 30) + "," + fact("E2", "A1", "FY2026.M04", "V1", "Budget", 40) + ","
                + "'create table t_eb_dataset (fid bigint, fmodel bigint, fbizmodelid bigint)','insert into t_eb_dataset values (6651, 6601, 6652)',"
                + "'create table t_eb_businessmodel (fid bigint, fmodelid bigint)','insert into t_eb_businessmodel values (6652, 6601)',"
                + "'create table t_eb_scenarioentry (fid bigint, fappscenarioid bigint)','insert into t_eb_scenarioentry values (6652, 6653)',"
                + "'create table t_eb_applicationscenario (fid bigint, fmodelid bigint, fnumber varchar(20))','insert into t_eb_applicationscenario values (6653, 6601, \\u0027002\\u0027)',"
                + "'create table t_eb_rollconfig (fid bigint, finitstatus varchar(2))','insert into t_eb_rollconfig values (6660, \\u00270\\u0027)']}");
    }

    @Test
    public void theRollingDataTypeTakesTheActualsBeforeTheStartPeriodAndTheBudgetFromIt() throws Exception {
        String out = run("{'modelId':6601,'schemeNumbers':'[\\\"R1\\\"]'}");
        assertTrue(out, out.contains("data: {status=success}") && out.contains("executestate=3, msg=复制成功"));
        assertTrue(out, out.contains("dimension=6615, dataset=0, resource=3, resourceid=6660, memberid=6646,"));
        Map<String, Object> rolled = new TreeMap<>();
        OlapFactTable.query(6601L, 6651L, null).forEach((key, value) -> {
            if (key.contains("DataType=FY2026.M03R|")) {
                Map<String, String> members = OlapFactTable.members(key);
                rolled.put(members.get("BudgetPeriod") + " " + members.get("Entity") + " " + members.get("Version"), OlapFactTable.toNumber(value).intValue());
            }
        });
        assertEquals("{FY2026.M01 E1 V2=10, FY2026.M02 E2 V2=20, FY2026.M03 E1 V2=30, FY2026.M04 E2 V2=40}", rolled.toString());
        out = run("{'modelId':6601,'schemeNumbers':'[\\\"R1\\\"]','srcAuditTrailNumbers':'[\\\"EntityInput\\\",\\\"AuditTrail\\\"]',"
                + "'tarAuditTrailNumbers':'[\\\"EntityInput\\\"]'}");
        assertTrue(out, out.contains("error: 源版本和目标版本的线索维度成员数量不匹配。") && !out.contains("task done:"));
    }

    @Test
    public void aTemplateBasedSchemeRollsTheDataOfTheTemplatesDataset() throws Exception {
        String out = run("{'modelId':6601,'schemeNumbers':'[\\\"R1\\\"]'}", "2");
        assertTrue(out, out.contains("executestate=3, msg=复制成功"));
        Map<String, Object> rolled = new TreeMap<>();
        OlapFactTable.query(6601L, 6651L, null).forEach((key, value) -> {
            if (key.contains("DataType=FY2026.M03R|")) {
                rolled.put(OlapFactTable.members(key).get("BudgetPeriod"), OlapFactTable.toNumber(value).intValue());
            }
        });
        assertEquals("{FY2026.M01=10, FY2026.M02=20, FY2026.M03=30, FY2026.M04=40}", rolled.toString());
    }
}
