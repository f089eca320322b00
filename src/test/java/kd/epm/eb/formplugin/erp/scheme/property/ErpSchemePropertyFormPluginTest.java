/*
 * Opens the scheme-property form plug-in through Jobs.run on a fixed model and checks the printed
 * page. The helper run serializes a scheme context for model 9020000010401 and business model
 * 9020000010402 to Base64, passes it as the schemeContext parameter, and appends the caller's
 * actions to the job. The test reads the page as first opened, then clicks the second tree node in
 * a fresh run and checks that the property list follows the click.
 */
package kd.epm.eb.formplugin.erp.scheme.property;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/** A page of the distribution scheme (the jobs list's kind "task" does not fit: it is a form plug-in). */
public class ErpSchemePropertyFormPluginTest {
    @Test
    public void treesTheDimensionsWithPropertiesAndListsThoseOfTheFirst() throws Exception {
        // With no actions the output is that of the page as it opens.
        String out = run("");
        // P1 comes before P2 although P2 is listed first in the data, because the rows follow dseq
        // (1 before 2).
        assertTrue(out, out.contains("fields: {entryentity=[{number=P1, name=Prop1}, {number=P2, name=Prop2}]}"));
        // Entity is in the scheme's dataset but has no property, and Product's property P4 belongs
        // to dataset 9020000010422 of business model 9020000010403, so only Acc and Ver are
        // expected in the tree.
        assertTrue(out, out.contains("维度(0)[Acc(9020000010412), Ver(9020000010413)]"));
        assertTrue(out, out.contains("state: treeviewap.focus = 9020000010412"));
        // This is a new run, so the click starts from a freshly opened page.
        out = run("{'treeNodeClick':['treeviewap','9020000010413']}");
        assertTrue(out, out.contains("fields: {entryentity=[{number=P3, name=Prop3}]}"));
    }

    private static String run(String actions) throws Exception {
        McSchemeBean scheme = new McSchemeBean();
        scheme.setModelId(9020000010401L);
        scheme.setBizModelId(9020000010402L);
        DisSchemeContext context = new DisSchemeContext();
        context.setSchemeBean(scheme);
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.property.ErpSchemePropertyFormPlugin',"
                + "'formId':'eb_disscheme_property','params':{'schemeContext':'" + SerializationUtils.serializeToBase64(context) + "'},"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search'},"
                + "'data':{'epm_model':[{'id':9020000010401,'number':'M10401','name':'M','reporttype':'7'}],"
                + "'epm_dimension':[{'id':9020000010411,'model':9020000010401,'number':'Entity','name':'Org','dseq':1},"
                + "{'id':9020000010412,'model':9020000010401,'number':'Account','name':'Acc','dseq':2},"
                + "{'id':9020000010413,'model':9020000010401,'number':'Version','name':'Ver','dseq':3},"
                + "{'id':9020000010414,'model':9020000010401,'number':'Product','name':'Pro','dseq':4}],"
                + "'eb_dataset':[{'id':9020000010421,'model':9020000010401,'businessmodel':9020000010402,'entryentity':["
                + "{'datasetdim':9020000010411},{'datasetdim':9020000010412},{'datasetdim':9020000010413}]},"
                + "{'id':9020000010422,'model':9020000010401,'businessmodel':9020000010403,'entryentity':[{'datasetdim':9020000010414}]}],"
                + "'eb_customproperty':[{'id':1,'model':9020000010401,'dimension':9020000010412,'number':'P2','name':'Prop2','dseq':2},"
                + "{'id':2,'model':9020000010401,'dimension':9020000010412,'number':'P1','name':'Prop1','dseq':1},"
                + "{'id':3,'model':9020000010401,'dimension':9020000010413,'number':'P3','name':'Prop3','dseq':1},"
                + "{'id':4,'model':9020000010401,'dimension':9020000010414,'number':'P4','name':'Prop4','dseq':1}]},"
                + "'actions':[" + actions + "]}");
    }
}
