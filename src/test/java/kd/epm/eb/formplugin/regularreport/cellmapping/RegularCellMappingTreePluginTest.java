/*
 * Builds the cell-mapping tree of integration scheme 31 from its sheet records, then clicks a
 * sheet leaf and a catalog node. Each sheet carries a template with a type and a catalog. The
 * expected tree keeps templates of type 4 only, nests those of child catalog 42 under a catalog
 * node, and puts those of the root catalog directly under root node 0. Leaves take the sheet ids,
 * so 62 is the sheet of 收入表.
 */
package kd.epm.eb.formplugin.regularreport.cellmapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RegularCellMappingTreePluginTest {
    /**
     * Writes one template record as JSON text; catalog is inlined as a JSON object string as it
     * is.
     */
    private static String template(int id, String number, String name, String type, String catalog) {
        return "{'id':" + id + ",'number':'" + number + "','name':'" + name + "','templatetype':'" + type + "','templatecatalog':" + catalog + "}";
    }

    @Test
    public void theTreeHoldsTheSchemesFormTemplatesByCatalogAndALeafOpensItsMapping() throws Exception {
        String root = "{'id':41,'number':'root','name':'全部'}";
        String income = "{'id':42,'number':'C2','name':'收入类'}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.regularreport.cellmapping.RegularCellMappingTreePlugin',"
                + "'formId':'eb_regrcellmapping','params':{'scheme':'31','KEY_MODEL_ID':'97308'},"
                + "'controls':{'treeview':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search'},"
                + "'data':{'eb_templatecatalog':[{'id':41,'number':'root'},{'id':42,'number':'C2','parent':41}],"
                + "'eb_rpa_integration_sheet':[{'id':61,'sheetname':'Sheet1','rpainte':{'id':31},'template':" + template(51, "TP1", "利润表", "4", root) + "},"
                + "{'id':62,'sheetname':'Sheet2','rpainte':{'id':31},'template':" + template(52, "TP2", "收入表", "4", income) + "},"
                + "{'id':63,'sheetname':'Sheet3','rpainte':{'id':31},'template':" + template(53, "TP3", "旧表", "1", income) + "}]},"
                + "'actions':[{'treeNodeClick':['treeview','62']},{'treeNodeClick':['treeview','42']}]}");
        // Sheet 63's template has type 1 and is absent, while 利润表 of the root catalog sits beside
        // catalog 42 under node 0.
        assertTrue(out, out.contains("state: treeview.nodes = [模板分类(0)[收入类(42)[收入表(62)], 利润表(61)]]"));
        // Clicking leaf 62 opens its mapping inside flexpanelap2, passing the integration, the
        // sheet id and name, and the model id taken from the parameters.
        assertTrue(out, out.contains("opened: eb_rpa_cellmapping [InContainer in flexpanelap2 size null x 100%] {integrationId=31, sheetMappingId=62,"
                + " isZipExport=false, sheetName=Sheet2, parentformid=kd.epm.eb.formplugin.regularreport.cellmapping.RegularCellMappingTreePlugin, KEY_MODEL_ID=97308}"));
        // the catalog node opens nothing and hides the toolbar again
        assertEquals(1, out.split("\nopened: ").length - 1);
        assertTrue(out, out.contains("state: advcontoolbarap.visible = false"));
    }
}
