/*
 * Checks the scheme's check report. It lists the eb_erp_memberreplace rows of the given scheme and
 * shows the dimension and view by name instead of by id.
 */
package kd.epm.eb.formplugin.erp.scheme.checkreport;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ErpSchemeDisCheckFormPluginTest {
    @Test
    public void listsTheSchemesReplacedRangesWithDimensionAndViewNames() throws Exception {
        // The second replace row belongs to scheme 9020000009299 and must not appear. The first
        // row's dimension and view ids resolve to Org and View1 through epm_dimension and
        // eb_dimensionview.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.checkreport.ErpSchemeDisCheckFormPlugin',"
                + "'formId':'eb_erp_dischecheck','params':{'modelId':9020000009101,'schemeId':9020000009201},"
                + "'data':{'epm_model':[{'id':9020000009101,'number':'M9101','name':'M','reporttype':'7'}],"
                + "'epm_dimension':[{'id':9020000009102,'model':9020000009101,'number':'Entity','name':'Org','dseq':1}],"
                + "'eb_dimensionview':[{'id':9020000009103,'model':9020000009101,'name':'View1'}],"
                + "'eb_erp_memberreplace':[{'id':1,'scheme':9020000009201,'bizentitynumber':'eb_rule','number':'R1','name':'Rule',"
                + "'dimension':9020000009102,'view':9020000009103,'originrange':'E01','replacerange':'E02','tips':'replaced'},"
                + "{'id':2,'scheme':9020000009299,'bizentitynumber':'eb_rule','number':'R2','name':'Other'}]},"
                + "'actions':[]}");
        // bizentitynumber, number and name come out as biztype, biznum and bizname. originrange,
        // replacerange and tips pass through as stored.
        assertTrue(out, out.contains("entryentity=[{biztype=eb_rule, biznum=R1, bizname=Rule, dimension=Org, view=View1, "
                + "originrange=E01, replacerange=E02, tips=replaced}]"));
    }
}
