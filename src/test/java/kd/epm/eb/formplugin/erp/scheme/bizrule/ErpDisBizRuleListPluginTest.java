/*
 * Runs the rule list plugin of a distribution scheme and checks the tree and list it prints. The
 * first test opens the page through ErpSchemeJobs.rulesPage on the template tab. The second builds
 * a DisSchemeContext by hand, with two templates and picked members of three dimensions, and
 * passes it encoded as the schemeContext param. It loads three rules and their formula rows
 * through RuleTables.sql, then clicks template 32. Only the rules that eb_ruletemplate_rel ties to
 * that template should be listed.
 */
package kd.epm.eb.formplugin.erp.scheme.bizrule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.erp.scheme.ErpSchemeJobs;
import kd.epm.eb.formplugin.rulemanage.RuleTables;

/** The rules page of a scheme: its tree of rule sets, or of the scheme's templates. */
public class ErpDisBizRuleListPluginTest {
    /** A rule of business model 9477 writing the account (its number by it) over the scheme's members (E1 its organisation). */
    private static String rule(long id, String name, String key, String account) {
        // Values follow the t_eb_bizruleset column order: id; number Account:<account>:1; name;
        // model; control range 9477; status 1; main dimension 71; formula over the key; business
        // models 9478; execute range LEAF; and the use-scope JSON. Every scope member uses range
        // 10. The escaped quotes keep the JSON inside the single-quoted job text.
        return "(" + id + ", $$Account:" + account + ":1$$, $$" + name + "$$, 94700000007, 9477, $$1$$, 71, $$MBR:[" + key + "]=1$$, $$9478$$, $$LEAF$$,"
                + " $$[{\\'dimensionNumber\\':\\'Account\\',\\'memberList\\':[{\\'viewIdLong\\':741,\\'viewNumber\\':\\'AV\\',\\'number\\':\\'" + account + "\\',\\'range\\':\\'10\\',"
                + "\\'prop\\':false}]},{\\'dimensionNumber\\':\\'Metric\\',\\'memberList\\':[{\\'viewIdLong\\':742,\\'viewNumber\\':\\'MV\\',\\'number\\':\\'Amount\\',\\'range\\':\\'10\\',"
                + "\\'prop\\':false}]},{\\'dimensionNumber\\':\\'Entity\\',\\'memberList\\':[{\\'viewIdLong\\':743,\\'viewNumber\\':\\'EV\\',\\'number\\':\\'E1\\',"
                + "\\'range\\':\\'10\\',\\'prop\\':false}]}]$$)";
    }

    /**
     * One t_eb_bizruleformulaacc row (fpkid, fruleid, fmemberkey, fdimenstionjsonfix). Its key
     * matches the rule's formula, and its JSON sets Account to the given number in view AV and
     * Metric to Amount in view MV.
     */
    private static String item(int pk, long rule, String key, String account) {
        return "(" + pk + ", " + rule + ", $$" + key + "$$, $$[{\\'dimNumber\\':\\'Account\\',\\'viewNumber\\':\\'AV\\',\\'number\\':\\'" + account
                + "\\'},{\\'dimNumber\\':\\'Metric\\',\\'viewNumber\\':\\'MV\\',\\'number\\':\\'Amount\\'}]$$)";
    }

    /**
     * A leaf member of model 94700000007 whose memberid equals its id. The same text fills both
     * the dimension's member tree table and eb_viewmember.
     */
    private static String member(int id, String number, String dim, int view) {
        return "{'id':" + id + ",'model':94700000007,'dimension':" + dim + ",'number':'" + number + "','name':'" + number + "','isleaf':true,'parent':0,"
                + "'dataset':9478,'memberid':" + id + ",'view':" + view + "}";
    }

    @Test
    public void showsTheSchemesTemplatesOnTheTemplateTab() throws Exception {
        // The template tab is selected twice. The tree still shows both templates under the root,
        // with 31 focused and no node named 其他.
        String out = ErpSchemeJobs.rulesPage("ErpDisBizRuleListPlugin", "{'tabSelect':['tabap','grouptype_template']},{'tabSelect':['tabap','grouptype_template']}");
        assertTrue(out, out.contains("state: treeviewap.nodes = [全部模板(0)[预算表1(31), 预算表2(32)]]"));
        assertTrue(out, out.contains("state: treeviewap.focus = 31"));
        assertFalse(out, out.contains("其他"));
    }

    /**
     * A click on a template (a node under the root) lists the rules of that template alone: the rules of the scheme's members, by template;
     * 规则3, over EP's children of which E2 is not distributed, is listed over E1 (in EP's view).
     */
    @Test
    public void aTemplatesClickListsItsRules() throws Exception {
        // Picked members per dimension number, keyed by view id: A1 and A2 in 741, Amount in 742,
        // and only E1 (731) in 743, so E2 is not picked.
        Map<String, Map<Long, List<Long>>> members = new HashMap<>();
        members.put("Account", Collections.singletonMap(741L, Arrays.asList(711L, 712L)));
        members.put("Metric", Collections.singletonMap(742L, Arrays.asList(721L)));
        members.put("Entity", Collections.singletonMap(743L, Arrays.asList(731L)));
        DisSchemeContext c = ErpSchemeJobs.context(7001L, 94700000007L);
        // Business model 9477 is the control range written into every rule row.
        c.getSchemeBean().setBizModelId(9477L);
        // LinkedHashSet keeps the templates in the order 31, 32.
        c.setSelectedTemplateIds(new LinkedHashSet<>(Arrays.asList(31L, 32L)));
        c.setSelectedMemberIds(members);
        String accounts = member(711, "A1", "71", 741) + "," + member(712, "A2", "71", 741);
        String metrics = member(721, "Amount", "72", 742);
        // EP (730) is made a non-leaf root, and E1 and E2 are moved under it by rewriting their
        // parent to 730.
        String entities = member(730, "EP", "73", 743).replace("'isleaf':true", "'isleaf':false") + ","
                + (member(731, "E1", "73", 743) + "," + member(732, "E2", "73", 743)).replace("'parent':0", "'parent':730");
        // eb_ruletemplate_rel ties rule 41 to template 31 and rules 42 and 43 to template 32. Rule
        // 43 is rule 2's account with number suffix 2, and its Entity scope is EP at range 20
        // instead of E1 at 10.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.bizrule.ErpDisBizRuleListPlugin','formId':'eb_disscheme_bizrule','appId':'eb',"
                + "'billFormId':'eb_bizruleset','params':{'schemeContext':'" + ErpSchemeJobs.encoded(c) + "'},"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','tabap':'kd.bos.form.container.Tab','billlistap':'kd.bos.list.BillList','searchap':'kd.bos.form.control.Search'},"
                + "'data':{'epm_model':[{'id':94700000007,'number':'M7'}],'eb_businessmodel':[{'id':9477,'model':94700000007}],"
                + "'eb_templateentity':[{'id':31,'number':'T1','name':'预算表1','model':94700000007},{'id':32,'number':'T2','name':'预算表2','model':94700000007}],"
                + "'epm_dimension':[{'id':71,'model':94700000007,'number':'Account','membermodel':'epm_accountmembertree'},"
                + "{'id':72,'model':94700000007,'number':'Metric','membermodel':'epm_metricmembertree'},"
                + "{'id':73,'model':94700000007,'number':'Entity','membermodel':'epm_entitymembertree'}],'epm_accountmembertree':[" + accounts + "],"
                + "'epm_metricmembertree':[" + metrics + "],'epm_entitymembertree':[" + entities + "],'eb_viewmember':[" + accounts + "," + metrics + "," + entities + "],"
                + "'eb_dimensionview':[{'id':741,'model':94700000007,'dimension':71,'number':'AV','isdefault':true},"
                + "{'id':742,'model':94700000007,'dimension':72,'number':'MV','isdefault':true},{'id':743,'model':94700000007,'dimension':73,'number':'EV','isdefault':true}],"
                + "'eb_ruletemplate_rel':[{'id':1,'model':94700000007,'rule':94700000041,'template':31},{'id':2,'model':94700000007,'rule':94700000042,'template':32},"
                + "{'id':3,'model':94700000007,'rule':94700000043,'template':32}],"
                + "'eb_dataset':[{'id':9478,'model':94700000007,'businessmodel':9477,'entryentity':[{'datasetdim':{'id':71}},{'datasetdim':{'id':72}},{'datasetdim':{'id':73}}]}]},"
                + RuleTables.sql(94700000007L, "insert into t_eb_bizruleset (fid, fnumber, fname, fmodel, fbizctrlrangeid, fstatus, fmaindimensionid, fformulastring,"
                        + " fbizmodels, fexecuterange, fusescope) values " + rule(94700000041L, "规则1", "K1", "A1") + ", " + rule(94700000042L, "规则2", "K2", "A2") + ", "
                        + rule(94700000043L, "规则3", "K3", "A2").replace("A2:1", "A2:2").replace("E1\\',\\'range\\':\\'10", "EP\\',\\'range\\':\\'20"),
                "delete from t_eb_bizruleformulaacc where fruleid in (94700000041, 94700000042, 94700000043)",
                "insert into t_eb_bizruleformulaacc (fpkid, fruleid, fmemberkey, fdimenstionjsonfix) values " + item(1, 94700000041L, "K1", "A1") + ", " + item(2, 94700000042L, "K2", "A2") + ", " + item(3, 94700000043L, "K3", "A2"))
                + ",'actions':[{'tabSelect':['tabap','grouptype_template']},{'treeNodeClick':['treeviewap','32']}]}");
        // The click on template 32 lists rule 42 and leaves out rule 41, which is tied only to
        // template 31.
        assertTrue(out, out.contains("rows billlistap: [{id=94700000042, number=Account:A2:1, name=规则2,") && !out.contains("id=94700000041"));
        // Rule 43 is listed as well, although its scope names EP rather than a picked member.
        assertTrue(out, out.contains("{id=94700000043, number=Account:A2:2, name=规则3,"));
    }
}
