/*
 * Opens the scheme-variable form plug-in with a scheme context whose member map names only the
 * Entity dimension. It then checks the variable tree and the rows of the entry.
 */
package kd.epm.eb.formplugin.erp.scheme.variable;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.erp.scheme.ErpSchemeJobs;

/** The variables page of a scheme: the dimensions of the scheme that have variables, the first one's variables listed. */
public class ErpSchemeVariableFormPluginTest {
    @Test
    public void listsTheVariablesOfTheSchemesDimensions() throws Exception {
        Map<String, Map<Long, List<Long>>> members = new LinkedHashMap<>();
        // Entity maps key 0 to member 101, while Account is absent. Its dimension variable VA is
        // therefore expected to be missing from the tree.
        members.put("Entity", Collections.singletonMap(0L, Collections.singletonList(101L)));
        // 'entries' names the columns of entryentity that the output prints.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.variable.ErpSchemeVariableFormPlugin','formId':'eb_disscheme_variable',"
                + "'params':{'schemeContext':'" + ErpSchemeJobs.encoded(7001L, 94700000027L, null, members) + "'},"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search'},"
                + "'entries':{'entryentity':['id','name','number','offset','description','grouptype']},"
                + "'data':{'epm_model':[{'id':94700000027,'number':'M7','name':'体系7'}],"
                + "'epm_dimension':[{'id':61,'number':'Entity','name':'组织','model':94700000027,'dseq':1},{'id':62,'number':'Account','name':'科目','model':94700000027,'dseq':2}],"
                + "'eb_dimensionvariable':[{'id':71,'number':'VE','model':94700000027,'dimension':{'id':61,'number':'Entity','name':'组织'},'dseq':1},"
                + "{'id':72,'number':'VA','model':94700000027,'dimension':{'id':62,'number':'Account','name':'科目'},'dseq':2}],"
                + "'eb_periodvariable':[{'id':81,'number':'E1','name':'本组织','model':94700000027,'dimension':{'id':61},'grouptype':'1'},"
                + "{'id':82,'number':'E2','name':'上级组织','model':94700000027,'dimension':{'id':61},'grouptype':'2','offset':'1'},"
                + "{'id':83,'number':'A1','name':'科目变量','model':94700000027,'dimension':{'id':62},'grouptype':'1'}]}}");
        assertTrue(out, out.contains("state: treeviewap.nodes = [维度(0)[组织(VE)(71)]]"));
        // Jobs.shown narrows the output before the check. The rows are E1 and E2 of dimension 61,
        // not A1 of dimension 62, and offset appears only on E2, the one row that sets it.
        assertTrue(out, Jobs.shown(out).contains("entryentity=[{id=81, name=本组织, number=E1, grouptype=1}, "
                + "{id=82, name=上级组织, number=E2, offset=1, grouptype=2}]"));
    }
}
