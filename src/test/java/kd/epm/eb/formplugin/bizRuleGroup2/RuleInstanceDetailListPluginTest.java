/*
 * Checks that the rule-instance detail list unpacks each row's `executelog`, stored as
 * GZIP-compressed Base64 JSON, into predecessors, successors, exescope and executelog columns. It
 * also checks that clicking a row's exescope link opens the scope form with that unpacked scope.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.formplugin.Jobs;

public class RuleInstanceDetailListPluginTest {
    @Test
    public void unpacksEachDetailsLogAndOpensItsExecutedScope() throws Exception {
        // Single quotes are swapped for double quotes after the literal is built, so the JSON can
        // be written without escapes. The exescope value is itself a JSON string nested inside.
        String first = GZIPUtils.zipAndBase64("{'predecessors':'R0','successors':'R2','exescope':'{\\'Entity\\':[\\'E1\\']}','executelog':'ok1'}".replace('\'', '"'));
        String second = GZIPUtils.zipAndBase64("{'successors':'R3','exescope':'{\\'Entity\\':[\\'E2\\']}','executelog':'ok2'}".replace('\'', '"'));
        // Each stored exescope is `'{}'`, so any scope shown must come from the unpacked log. Two
        // rows are selected before `relation_graph` is clicked.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.RuleInstanceDetailListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_rule_inst_detail_log','params':{'model':'98000000001'},'data':{'eb_rule_inst_detail_log':["
                + "{'id':98000000012,'logid':98000000001,'rule':98000000021,'exescope':'{}','executelog':'" + second + "'},"
                + "{'id':98000000011,'logid':98000000001,'rule':98000000022,'exescope':'{}','executelog':'" + first + "'}]},"
                + "'actions':[{'select':[98000000011,98000000012]},{'itemClick':['toolbarap','relation_graph']},{'listHyperLinkClick':['exescope',0]}]}");
        // The row with id ...011 is listed first although it was seeded second, and its columns
        // show the unpacked values.
        assertTrue(out, out.contains("rows: [{rule=98000000022, executelog=ok1, logid=98000000001, id=98000000011, exescope={\"Entity\":[\"E1\"]}, predecessors=R0, successors=R2,"));
        // The second log has no predecessors key, so its row has no predecessors column.
        assertTrue(out, Jobs.shown(out).contains("{rule=98000000021, executelog=ok2, logid=98000000001, id=98000000012, exescope={\"Entity\":[\"E2\"]}, successors=R3"));
        // With two rows selected, `relation_graph` asks the user to pick a single row.
        assertTrue(out, out.contains("tip: 请选择一行查看规则执行实例详情。"));
        // The link on row 0 opens `eb_rule_scope` in a new tab, with a callback to this plugin and
        // the model id and that row's scope as parameters.
        assertTrue(out, out.contains("opened: eb_rule_scope [MainNewTabPage, callback exescope to kd.epm.eb.formplugin.bizRuleGroup2.RuleInstanceDetailListPlugin]"
                + " {model=98000000001, exescope={\"Entity\":[\"E1\"]}}"));
    }
}
