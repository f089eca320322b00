/*
 * Runs RuleInfluenceTask on model 73 for one rule id and checks the JSON it reports. The report
 * has three lists: the templates linked to the rule, the account the rule writes, and the entities
 * it covers. The rule 701 has a formula on Account.Price and executerange LEAF. Its
 * eb_ruletemplate_rel records point at templates 81 and 82, whose numbers and names come from rows
 * that the SQL puts into t_eb_template.
 */
package kd.epm.eb.formplugin.rulemanage.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleInfluenceTaskTest {
    /**
     * rule becomes ruleId; only 701 has an eb_bizruleset record, so any other id names a rule the
     * model lacks.
     */
    private static String run(long rule) throws Exception {
        // The SQL deletes rows 81 and 82 before inserting them, so a t_eb_template left by an
        // earlier run, which create if not exists keeps, gets no duplicates; $$ delimits the
        // string values.
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.rulemanage.task.RuleInfluenceTask','params':{'modelId':73,'ruleId':" + rule + "},"
                + "'data':{'epm_model':[{'id':73,'number':'M73'}],'epm_dimension':["
                + "{'id':71,'model':73,'number':'Account','name':'科目','membermodel':'epm_accountmembertree'},"
                + "{'id':72,'model':73,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'}],"
                + "'epm_accountmembertree':[{'id':711,'model':73,'dimension':71,'number':'Price','name':'单价','isleaf':true,'parent':0}],"
                + "'epm_entitymembertree':[{'id':721,'model':73,'dimension':72,'number':'Entity','name':'组织','isleaf':false,'parent':0},"
                + "{'id':722,'model':73,'dimension':72,'number':'E1','name':'一部','isleaf':true,'parent':721},"
                + "{'id':723,'model':73,'dimension':72,'number':'E2','name':'二部','isleaf':true,'parent':721}],"
                + "'eb_ruletemplate_rel':[{'id':1,'model':73,'rule':701,'template':81},{'id':2,'model':73,'rule':701,'template':82}],"
                + "'eb_bizruleset':[{'id':701,'number':'R1','model':73,'status':'1','executerange':'LEAF','formulastring':'[Account.Price] = [Account.Cost] * 2'}]},"
                + "'sql':['create table if not exists t_eb_template (fid bigint)', 'alter table t_eb_template add column if not exists fnumber varchar(50)',"
                + "'alter table t_eb_template add column if not exists fname varchar(50)', 'delete from t_eb_template where fid in (81, 82)',"
                + "'insert into t_eb_template (fid, fnumber, fname) values (81, $$T1$$, $$模板一$$), (82, $$T2$$, $$模板二$$)']}");
    }

    @Test
    public void listsTheTemplatesAccountsAndEntitiesTheRuleWrites() throws Exception {
        String out = run(701);
        // The first template row is T1 with its name 模板一 taken from t_eb_template, through
        // relation row 1.
        assertTrue(out, out.contains("{\"ruleInfluenceTypeEnum\":\"template\",\"ruleInfluenceRowPojoList\":[{\"nameString\":\"模板一\",\"numberString\":\"T1\""));
        assertTrue(out, out.contains("\"numberString\":\"T2\""));
        // Only Price appears, marked as a leaf, because it is the only account member in the data.
        assertTrue(out, out.contains("{\"ruleInfluenceTypeEnum\":\"account\",\"ruleInfluenceRowPojoList\":[{\"nameString\":\"单价\",\"numberString\":\"Price\",\"leafString\":\"是\"}]}"));
        // the rule names no entity and runs on leaves: every leaf entity, not the root
        assertTrue(out, out.contains("{\"ruleInfluenceTypeEnum\":\"entity\",\"ruleInfluenceRowPojoList\":[{\"nameString\":\"一部\",\"numberString\":\"E1\",\"leafString\":\"是\"},"
                + "{\"nameString\":\"二部\",\"numberString\":\"E2\",\"leafString\":\"是\"}]}"));
        // status=true marks the successful run, the counterpart of the failure in the next test.
        assertTrue(out, out.contains("status=true"));
    }

    /** A rule the model lacks: the task fails, and the run records its failure with the exception's type. */
    @Test
    public void anUnknownRuleFailsTheTask() throws Exception {
        String out = run(799);
        assertTrue(out, out.contains("error: java.lang.IndexOutOfBoundsException: ") && !out.contains("task done"));
    }
}
