/*
 * Drives the rule release form for two rules of model 96900 through Jobs.run, then reads the
 * database directly to check rule and case status. The helpers build member, rule and
 * formula-account rows: R1 computes Price from Cost, and R2 computes Total from Price. Formula
 * keys K1 to K3 resolve through t_eb_bizruleformulaacc. The actions click release and close the
 * dialog with btn_release.
 */
package kd.epm.eb.formplugin.rulemanage.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.rulemanage.RuleTables;

public class RuleReleaseTaskTest {
    /** An account member of the model, and its place in the account view. */
    private static String member(int id, String number, String name, int view) {
        // The dimension id is the view id minus 10, so view 96941 gives Account 96931 and 96942
        // gives Metric 96932; memberid repeats the id so the same row serves both the member tree
        // and eb_viewmember.
        return "{'id':" + id + ",'model':96900,'dimension':" + (view - 10) + ",'number':'" + number + "','name':'" + name + "','isleaf':true,'parent':0,"
                + "'dataset':96911,'memberid':" + id + ",'view':" + view + "}";
    }

    private static String rule(int id, String number, String name, String formula, String account) {
        // Builds one VALUES tuple in the column order of the t_eb_bizruleset insert below. The
        // number is "Account:<number>:1" and status starts as "0". The main dimension is Account
        // 96931 and the execute range is LEAF. The use scope JSON fixes the given account and
        // Metric Amount in views AV and MV.
        return "(" + id + ", $$Account:" + number + ":1$$, $$" + name + "$$, 96900, 96910, $$0$$, 96931, $$" + formula + "$$, $$96911$$, $$LEAF$$,"
                + " $$[{\\'dimensionNumber\\':\\'Account\\',\\'memberList\\':[{\\'viewNumber\\':\\'AV\\',\\'number\\':\\'" + account + "\\',\\'range\\':\\'10\\',"
                + "\\'prop\\':false}]},{\\'dimensionNumber\\':\\'Metric\\',\\'memberList\\':[{\\'viewNumber\\':\\'MV\\',\\'number\\':\\'Amount\\',\\'range\\':\\'10\\',"
                + "\\'prop\\':false}]}]$$)";
    }

    private static String item(int pk, int rule, String key, String account) {
        // Builds one t_eb_bizruleformulaacc tuple binding a formula key such as K1 to an account
        // and Metric Amount; rule 96922 reuses K1 for Price, so one key can appear under two
        // rules.
        return "(" + pk + ", " + rule + ", $$" + key + "$$, $$[{\\'dimNumber\\':\\'Account\\',\\'viewNumber\\':\\'AV\\',\\'number\\':\\'" + account
                + "\\'},{\\'dimNumber\\':\\'Metric\\',\\'viewNumber\\':\\'MV\\',\\'number\\':\\'Amount\\'}]$$)";
    }

    @Test
    public void releasesTheRulesOfThePageAndMarksTheModelsCasesForUpdate() throws Exception {
        // All three accounts sit in view 96941, so each gets dimension 96931.
        String accounts = member(969311, "Price", "单价", 96941) + "," + member(969312, "Cost", "成本", 96941) + "," + member(969313, "Total", "总额", 96941);
        String metrics = member(969321, "Amount", "金额", 96942);
        // The t_eb_ruleexeccase rows are inserted without a column list, so their values follow
        // the table's column order; case 96951 starts with E and 96952 with A.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.RuleReleasePlugin','formId':'eb_rule_release','parentFormId':'eb_rulemanage',"
                + "'params':{'kd.epm.eb.common.pojo.RuleReleasePojo':'{\\'modelIdLong\\':96900,\\'businessModelIdLong\\':96910,\\'typeString\\':\\'RULE\\',"
                + "\\'ruleReleaseRowPojoList\\':[{\\'idLong\\':96921,\\'ruleNumberString\\':\\'R1\\'},{\\'idLong\\':96922,\\'ruleNumberString\\':\\'R2\\'}]}'},"
                + "'entries':{'entryentity':['id','originid','rule_number','rule_name','rule_formulashow','origin_rule_formulashow','magnification_times']},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},'data':{'epm_model':[{'id':96900,'number':'M'}],'eb_businessmodel':[{'id':96910,'model':96900}],"
                + "'epm_dimension':[{'id':96931,'model':96900,'number':'Account','membermodel':'epm_accountmembertree'},"
                + "{'id':96932,'model':96900,'number':'Metric','membermodel':'epm_metricmembertree'}],'epm_accountmembertree':[" + accounts + "],"
                + "'epm_metricmembertree':[" + metrics + "],'eb_viewmember':[" + accounts + "," + metrics + "],"
                + "'eb_dimensionview':[{'id':96941,'model':96900,'dimension':96931,'number':'AV','isdefault':true},"
                + "{'id':96942,'model':96900,'dimension':96932,'number':'MV','isdefault':true}],"
                + "'eb_dataset':[{'id':96911,'model':96900,'businessmodel':96910,'entryentity':[{'datasetdim':{'id':96931}},{'datasetdim':{'id':96932}}]}]},"
                + RuleTables.sql(96900, "insert into t_eb_bizruleset (fid, fnumber, fname, fmodel, fbizctrlrangeid, fstatus, fmaindimensionid, fformulastring,"
                        + " fbizmodels, fexecuterange, fusescope) values " + rule(96921, "Price", "单价", "MBR:[K1]=MBR:[K2]*2", "Price") + ", "
                        + rule(96922, "Total", "总额", "MBR:[K3]=MBR:[K1]*3", "Total"),
                "delete from t_eb_bizruleformulaacc where fruleid in (96921, 96922)",
                "insert into t_eb_bizruleformulaacc (fpkid, fruleid, fmemberkey, fdimenstionjsonfix) values " + item(1, 96921, "K1", "Price") + ", "
                        + item(2, 96921, "K2", "Cost") + ", " + item(3, 96922, "K3", "Total") + ", " + item(4, 96922, "K1", "Price"),
                "delete from t_eb_ruleexeccase where fmodelid = 96900", "insert into t_eb_ruleexeccase values (96951, 96900, 96910, $$E$$), (96952, 96900, 96910, $$A$$)")
                + ",'actions':[{'itemClick':['toolbarap','btn_release']},{'closed':{'actionId':'btn_release','returnData':'{\\'typeString\\':\\'btn_release\\'}'}}]}");
        // The alert shown before release reports unmagnified data and is not read-only.
        assertTrue(out, out.contains("RuleReleaseAlertPojo={\"pageTitleString\":\"发布\",\"readOnlyBoolean\":false,\"messageString\":\"数据未放大\"}"));
        assertTrue(out, out.contains("{taskClassName=kd.epm.eb.formplugin.rulemanage.task.RuleReleaseTask,"));
        // Each rule's input id equals its output id; then the form closes and the parent
        // eb_rulemanage form shows the success message.
        assertTrue(out, out.contains("returned: {\"typeString\":\"btn_release\",\"paramString\":\"[{\\\"inputRuleIdLong\\\":96921,\\\"outputRuleIdLong\\\":96921},"
                + "{\\\"inputRuleIdLong\\\":96922,\\\"outputRuleIdLong\\\":96922}]\"}\nclosed\nparent eb_rulemanage: success: 发布成功"));
        // The join on c.fid - 30 = r.fid pairs case 96951 with rule 96921 and 96952 with 96922, so
        // each line puts a rule's status next to one case's update status.
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement().executeQuery(
                "SELECT r.fid, r.fstatus, c.fupdatestatus FROM t_eb_bizruleset r JOIN t_eb_ruleexeccase c ON c.fid - 30 = r.fid WHERE r.fmodel = 96900 ORDER BY r.fid")) {
            StringBuilder found = new StringBuilder();
            while (rows.next()) {
                found.append(rows.getLong(1)).append(' ').append(rows.getString(2)).append(' ').append(rows.getString(3)).append('\n');
            }
            // Both rules end with status 1; the case that started as E is now C, and the A case is
            // unchanged.
            assertEquals("96921 1 C\n96922 1 A\n", found.toString());
        }
    }
}
