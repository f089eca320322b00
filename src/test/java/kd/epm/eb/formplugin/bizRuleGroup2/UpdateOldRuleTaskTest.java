/*
 * Runs the task that updates old rules of model 96700 and checks two outcomes. A rule whose stored
 * business-model list `fbizmodels` is blank gets the data set of its members, and the member each
 * rule writes is recorded against that rule. The data source is seeded through the spec's 'data'
 * section, while `RuleTables.sql` adds SQL that fills the rule table and its formula-member table.
 * Afterwards `t_eb_bizruleset` is read back over JDBC.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.rulemanage.RuleTables;

public class UpdateOldRuleTaskTest {
    /**
     * Builds one VALUES tuple for `t_eb_bizruleformulaacc` from a primary key, a rule id, a member
     * key, a JSON list naming an Account member plus Metric Amount, and `fisleft`: "1" for a
     * member the formula writes, "0" for one it reads.
     */
    private static String member(int pk, int rule, String key, String left, String account) {
        return "(" + pk + ", " + rule + ", $$" + key + "$$, $$[{\\'dimNumber\\':\\'Account\\',\\'number\\':\\'" + account
                + "\\'},{\\'dimNumber\\':\\'Metric\\',\\'number\\':\\'Amount\\'}]$$, $$" + left + "$$)";
    }

    @Test
    public void givesARuleWithoutBusinessModelsItsDataSetAndRecordsWhatTheRulesWrite() throws Exception {
        // This template opens a member tree with its first member, filled with id, dimension id
        // and number. Every member here belongs to data set 96711.
        String tree = "membertree':[{'id':%d,'model':96700,'dimension':%d,'number':'%s','isleaf':true,'parent':0,'dataset':96711}";
        // R1 stores a blank `fbizmodels` while R2 already stores 96711. The SQL formulas use keys
        // K1 to K3, which the member rows map to Price, Cost and Total.
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.UpdateOldRuleTask','params':{'modelId':96700},"
                + "'data':{'epm_model':[{'id':96700,'number':'M'}],'eb_businessmodel':[{'id':96710,'model':96700}],'epm_dimension':["
                + "{'id':96731,'model':96700,'number':'Account','membermodel':'epm_accountmembertree'},{'id':96732,'model':96700,'number':'Metric',"
                + "'membermodel':'epm_metricmembertree'}],'epm_account" + String.format(tree, 967311, 96731, "Price") + ","
                + "{'id':967312,'model':96700,'dimension':96731,'number':'Cost','isleaf':true,'parent':0,'dataset':96711},"
                + "{'id':967313,'model':96700,'dimension':96731,'number':'Total','isleaf':true,'parent':0,'dataset':96711}],"
                + "'epm_metric" + String.format(tree, 967321, 96732, "Amount") + "],"
                + "'eb_dataset':[{'id':96711,'model':96700,'businessmodel':96710,'entryentity':[{'datasetdim':{'id':96731}},{'datasetdim':{'id':96732}}]}],"
                + "'eb_bizruleset':[{'id':96721,'number':'R1','model':96700,'bizctrlrangeid':96710,'status':'1','ruletype':'0','maindimensionid':96731,"
                + "'formulastring':'[Account.Price,Metric.Amount] = [Account.Cost,Metric.Amount] * 2'},{'id':96722,'number':'R2','model':96700,"
                + "'bizctrlrangeid':96710,'status':'1','ruletype':'0','maindimensionid':96731,'formulastring':'[Account.Total,Metric.Amount] = [Account.Price,Metric.Amount] * 3'}]},"
                + RuleTables.sql(96700, "insert into t_eb_bizruleset (fid, fnumber, fmodel, fbizctrlrangeid, fstatus, fmaindimensionid, fformulastring, fbizmodels)"
                        + " values (96721, $$R1$$, 96700, 96710, $$1$$, 96731, $$MBR:[K1]=MBR:[K2]*2$$, $$ $$),"
                        + " (96722, $$R2$$, 96700, 96710, $$1$$, 96731, $$MBR:[K3]=MBR:[K1]*3$$, $$96711$$)",
                "delete from t_eb_bizruleformulaacc where fruleid in (96721, 96722)",
                "insert into t_eb_bizruleformulaacc (fpkid, fruleid, fmemberkey, fdimenstionjsonfix, fisleft) values " + member(1, 96721, "K1", "1", "Price")
                        + ", " + member(2, 96721, "K2", "0", "Cost") + ", " + member(3, 96722, "K3", "1", "Total") + ", " + member(4, 96722, "K1", "0", "Price"))
                + "}");
        // Progress reaches 100 and the task ends with status true.
        assertTrue(out, out.contains("progress: 80\nprogress: 100\ndata: {status=true}"));
        // R1's written member is Price (967311) and R2's is Total (967313). Both are recorded with
        // the business model id 96710 in the dataset field.
        assertTrue(out, out.contains("dimension=96731, dataset=96710, resource=13, resourceid=96721, memberid=967311,"));
        assertTrue(out, out.contains("dimension=96731, dataset=96710, resource=13, resourceid=96722, memberid=967313,"));
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement().executeQuery(
                "SELECT fid, fbizmodels FROM t_eb_bizruleset WHERE fmodel = 96700 ORDER BY fid")) {
            StringBuilder found = new StringBuilder();
            while (rows.next()) {
                found.append(rows.getLong(1)).append(' ').append(rows.getString(2)).append('\n');
            }
            // R1's blank list now holds 96711, and R2's list is still 96711.
            assertEquals("96721 96711\n96722 96711\n", found.toString());
        }
    }
}
