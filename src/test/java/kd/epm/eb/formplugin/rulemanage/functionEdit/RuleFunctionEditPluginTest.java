package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rule function editor opened on a function of the rule: its values filled in, the search of the function list, then saved back. */
public class RuleFunctionEditPluginTest {
    @Test
    public void editsTheRulesFunctionAndSearchesTheList() throws Exception {
        String sibling = FunctionEditForm.function("Sibling", "Sibling(组织,East)", "dimensionlist", "Entity", "dimember", "E1");
        String out = FunctionEditForm.run(95135000000L, "Sibling','functionKey':'F`Sibling`1','functionInfo':'" + sibling, "",
                "{'search':['searchap','']},{'search':['searchap','zzz']},{'set':['dimember','West']},{'click':'btnok'}");
        assertTrue(out, out.contains("entryentity=[{functionname=Sibling}], functiontype=member"));
        assertTrue(out, out.contains("state: functiontype.enable = false"));
        assertTrue(out, out.contains("tip: 请输入函数名称。"));
        assertTrue(out, out.contains("tip: 无相关数据"));
        assertEquals("Sibling | Sibling(组织,West) | {dimember=E1, dimensionlist=Entity}", FunctionEditForm.returned(out));
    }
}
