/*
 * Drives RuleCaseExecRangeListPlugin over three ranges of model 96100 and checks the list rows,
 * the messages, and what the toolbar buttons write to t_eb_rulecaseexecrange. N1 and N3 hold both
 * cases, while N2 holds case 1101 alone. The actions run in order: set default with two rows
 * chosen, set default with 1201 alone, enable the schedule for 1201 and 1202, then open a row's
 * range text through its hyperlink. The end state is read back over JDBC at Launcher.DB_URL.
 */
package kd.epm.eb.formplugin.ruleexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;

public class RuleCaseExecRangeListPluginTest {
    @Test
    public void showsEachRangesCasesAndMembersAndMakesTheChosenOneTheDefault() throws Exception {
        // case1 is reused in N2, so N2 shares only case 1101 with N1, while N3 holds the same two
        // cases as N1.
        String case1 = "{'fbasedataid':{'id':1101,'name':'方案一'},'fbasedataid_id':1101}";
        String cases = "[" + case1 + ",{'fbasedataid':{'id':1102,'name':'方案二'},'fbasedataid_id':1102}]";
        // The sql deletes rows 1201 to 1203 before inserting them, so every run starts from
        // default flags 0, 1, 1 and schedule 0.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.ruleexec.RuleCaseExecRangeListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_rulecaseexecrange','params':{'modelId':96100,'bizmodelid':1000},'data':{'epm_model':[{'id':96100,'number':'M100'}],"
                + "'epm_dimension':[{'id':71,'model':96100,'number':'Account','name':'科目'},{'id':72,'model':96100,'number':'Entity','name':'组织'}],"
                + "'eb_dataset':[{'id':1001,'model':96100,'businessmodel':1000,'entryentity':[{'datasetdim':{'id':71}},{'datasetdim':{'id':72}}]}],"
                + "'eb_rulecaseexecrange':[{'id':1201,'number':'N1','ruleexeccaseids':" + cases + ","
                + "'execrange':'{\\'Entity\\':[{\\'number\\':\\'E1\\',\\'name\\':\\'一部\\',\\'range\\':\\'10\\'},{\\'number\\':\\'E2\\',\\'name\\':\\'二部\\',\\'range\\':\\'50\\'}],"
                + "\\'Account\\':[{\\'number\\':\\'Price\\',\\'name\\':\\'单价\\',\\'range\\':\\'10\\'}]}'},"
                + "{'id':1202,'number':'N2','ruleexeccaseids':[" + case1 + "],'execrange':'{\\'Entity\\':[{\\'number\\':\\'E1\\',\\'name\\':\\'一部\\',\\'range\\':\\'10\\'}]}'},"
                + "{'id':1203,'number':'N3','ruleexeccaseids':" + cases + ",'execrange':'{}'}]},"
                // the host keeps the check box "defaultshowstatus" in a char(1) column, as '1' or '0'
                + "'sql':['create table if not exists t_eb_rulecaseexecrange (fid bigint, fdefaultshowstatus char(1), fschedulestatus varchar(1), fmodifierfield bigint,"
                + " fmodifydatefield timestamp)','delete from t_eb_rulecaseexecrange where fid in (1201, 1202, 1203)',"
                + "'insert into t_eb_rulecaseexecrange (fid, fdefaultshowstatus, fschedulestatus) values (1201, $$0$$, $$0$$), (1202, $$1$$, $$0$$), (1203, $$1$$, $$0$$)'],"
                + "'actions':[{'select':[1201,1202]},{'itemClick':['toolbarap','bar_defaultshow']},{'select':[1201]},{'itemClick':['toolbarap','bar_defaultshow']},"
                + "{'select':[1201,1202]},{'itemClick':['toolbarap','bar_scheduleenable']},{'listHyperLinkClick':['execjsonshow',1]}]}");
        // Worked: range codes 10 and 50 are expected as 仅自身 and 自身及所有下级. Members show as
        // number_name joined by commas, and dimensions by their epm_dimension names. The Account
        // part comes before the Entity part, although the JSON lists Entity first.
        assertTrue(out, Jobs.record(out, "rows: ", "id=1201,").contains("execjsonshow=科目：Price_单价(仅自身)；组织：E1_一部(仅自身),E2_二部(自身及所有下级)；, caseshowstr=方案一,方案二}"));
        assertTrue(out, Jobs.record(out, "rows: ", "id=1202,").contains("execjsonshow=组织：E1_一部(仅自身)；, caseshowstr=方案一}"));
        // The first set-default click, made with two rows chosen, is refused with this error.
        assertTrue(out, out.contains("error: 请选择一条数据。"));
        // The hyperlink on row index 1 shows this text, which matches N2's range, organisation E1
        // only.
        assertTrue(out, out.contains("message: 组织：E1_一部(仅自身)；"));
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement().executeQuery(
                "SELECT fid, fdefaultshowstatus, fschedulestatus, fmodifierfield FROM t_eb_rulecaseexecrange WHERE fid IN (1201, 1202, 1203) ORDER BY fid")) {
            StringBuilder found = new StringBuilder();
            while (rows.next()) {
                found.append(rows.getLong(1)).append(' ').append(rows.getString(2)).append(' ').append(rows.getString(3)).append(' ').append(rows.getLong(4)).append('\n');
            }
            // Worked: 1201 becomes the default, and 1203, holding the same two cases, drops from 1
            // to 0. 1202, holding only 1101, keeps 1. Schedule is 1 for the two rows chosen.
            // fmodifierfield is 1 on all three rows, including 1203, whose flag was cleared.
            assertEquals("1201 1 1 1\n1202 1 1 1\n1203 0 0 1\n", found.toString());
        }
    }
}
