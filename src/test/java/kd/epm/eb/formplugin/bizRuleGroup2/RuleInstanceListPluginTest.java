/*
 * Tests the rule-instance log list in two ways. The first test checks list order, the prompt shown
 * when nothing is selected, and opening the error-log list. The second test recalculates an
 * instance and then reads the fact table `t_eb_olapfact` directly over JDBC at `Launcher.DB_URL`
 * to see which figures the rerun wrote. Fact rows are seeded with raw SQL in the spec's 'sql' list
 * before the actions run.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;

public class RuleInstanceListPluginTest {
    @Test
    public void listsNewestFirstAndOpensTheErrorLog() throws Exception {
        // No row is selected, so `relation_graph` only shows a prompt, and `errorlog` opens
        // another list.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.RuleInstanceListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_rule_instance_log',"
                + "'data':{'eb_rule_instance_log':[{'id':91000000001,'number':'I1'},{'id':91000000002,'number':'I2'}]},"
                + "'actions':[{'itemClick':['toolbarap','relation_graph']},{'itemClick':['toolbarap','errorlog']}]}");
        // The instance with the higher id is listed first.
        assertTrue(out, out.indexOf("id=91000000002") < out.indexOf("id=91000000001"));
        assertTrue(out, out.contains("请选择一条规则执行实例。"));
        // The `errorlog` button opens a list of `eb_rule_error_log`.
        assertTrue(out, out.contains("list of eb_rule_error_log"));
    }

    @Test
    public void recalculateRunsTheFailedInstanceAgain() throws Exception {
        // Both detail rows share a scope of entities E1 and E2. Quotes are escaped once for Java
        // and once for the spec's single-quoted strings.
        String scope = "'exescope':'{\\'Entity\\':[\\'E1\\',\\'E2\\']}'";
        // I1 has executestatus '2' and I2 has '1', both with retrynumber 0. The SQL creates the
        // fact table and merges Price and Qty for E1 (3, 4) and E2 (5, 2) under model 47001 and
        // data set 47201. `$$` delimits the string literals.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.RuleInstanceListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_rule_instance_log','params':{'modelId':'47001'},'data':{'epm_model':[{'id':47001,'number':'M47'}],"
                + "'eb_rule_instance_log':[{'id':47101,'number':'I1','model':47001,'bizmodel':47201,'executestatus':'2','retrynumber':0},"
                + "{'id':47102,'number':'I2','model':47001,'bizmodel':47201,'executestatus':'1','retrynumber':0}],"
                + "'eb_rule_inst_detail_log':[{'id':47111,'logid':47101,'rule':47301," + scope + "},{'id':47112,'logid':47102,'rule':47302," + scope + "}],"
                + "'eb_bizruleset':[{'id':47301,'number':'R1','status':'1','formulastring':'[Account.Total] = [Account.Price] * [Account.Qty]'},"
                + "{'id':47302,'number':'R2','status':'1','formulastring':'[Account.Price] = 0'}]},"
                + "'sql':['CREATE TABLE IF NOT EXISTS t_eb_olapfact (fmodelid BIGINT NOT NULL, fdatasetid BIGINT NOT NULL, fmemberkey VARCHAR(4000) NOT NULL,"
                + " fvalue DECIMAL(38,10), ftext VARCHAR(4000), PRIMARY KEY (fmodelid, fdatasetid, fmemberkey))',"
                + "'MERGE INTO t_eb_olapfact KEY (fmodelid, fdatasetid, fmemberkey) VALUES (47001, 47201, $$Account=Price|Entity=E1$$, 3, NULL),"
                + " (47001, 47201, $$Account=Qty|Entity=E1$$, 4, NULL), (47001, 47201, $$Account=Price|Entity=E2$$, 5, NULL),"
                + " (47001, 47201, $$Account=Qty|Entity=E2$$, 2, NULL)'],"
                + "'actions':[{'itemClick':['toolbarap','recalculate']}]}");
        assertTrue(out, out.contains("success: 执行成功。"));
        // I1 is saved with executestatus 1 and retrynumber raised from 0 to 1.
        assertTrue(out, out.contains("saved: eb_rule_instance_log {number=I1, bizmodel=47201, retrynumber=1, model=47001, id=47101, executestatus=1}"));
        // I2 is never saved with executestatus 2.
        assertFalse(out, out.contains("id=47102, executestatus=2"));
        // AND binds tighter than OR, so the query returns every Total row of model 47001 plus the
        // Price row for E1.
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL);
                ResultSet facts = db.createStatement().executeQuery("SELECT fmemberkey, fvalue FROM t_eb_olapfact WHERE fmodelid = 47001"
                        + " AND fmemberkey LIKE 'Account=Total%' OR fmemberkey = 'Account=Price|Entity=E1' ORDER BY fmemberkey")) {
            StringBuilder rows = new StringBuilder();
            while (facts.next()) {
                // `stripTrailingZeros` removes the DECIMAL(38,10) scale, so 12.0000000000 prints
                // as 12.
                rows.append(facts.getString(1)).append(' ').append(facts.getBigDecimal(2).stripTrailingZeros().toPlainString()).append('\n');
            }
            // R1 computed Total as Price times Qty: 3 × 4 = 12 for E1 and 5 × 2 = 10 for E2. Price
            // for E1 is still 3, so R2's "Price = 0" from I2 did not run.
            assertEquals("Account=Price|Entity=E1 3\nAccount=Total|Entity=E1 12\nAccount=Total|Entity=E2 10\n", rows.toString());
        }
    }
}
