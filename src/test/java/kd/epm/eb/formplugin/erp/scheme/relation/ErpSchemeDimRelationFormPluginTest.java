/*
 * Opens the dimension-relation list plug-in with a scheme context whose only selected template is
 * 9020000010611. It checks which relation rows the list shows and that the left side of the split
 * container is hidden.
 */
package kd.epm.eb.formplugin.erp.scheme.relation;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/** A page of the distribution scheme (the jobs list's kind "task" does not fit: it is a list plug-in). */
public class ErpSchemeDimRelationFormPluginTest {
    @Test
    public void listsOnlyTheRelationSchemesOfTheSchemesTemplates() throws Exception {
        // Only the model is set on the scheme, so the templates chosen below decide the filter.
        McSchemeBean scheme = new McSchemeBean();
        scheme.setModelId(9020000010601L);
        DisSchemeContext context = new DisSchemeContext();
        context.setSchemeBean(scheme);
        // D1's template is in this set and D2's template 9020000010699 is not, so only D1 is
        // expected among the rows.
        context.setSelectedTemplateIds(Collections.singleton(9020000010611L));
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.erp.scheme.relation.ErpSchemeDimRelationFormPlugin',"
                + "'formId':'eb_disscheme_relation','billFormId':'epm_dimensionrelation',"
                + "'params':{'schemeContext':'" + SerializationUtils.serializeToBase64(context) + "'},"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search',"
                + "'splitcontainerap':'kd.bos.form.control.SplitContainer'},"
                + "'data':{'epm_dimensionrelation':[{'id':9020000010621,'template':9020000010611,'number':'D1'},"
                + "{'id':9020000010622,'template':9020000010699,'number':'D2'}]},'actions':[]}");
        assertTrue(out, out.contains("rows: [{template=9020000010611, number=D1, id=9020000010621}]"));
        assertTrue(out, out.contains("state: splitcontainerap.left.hidden = true"));
    }
}
