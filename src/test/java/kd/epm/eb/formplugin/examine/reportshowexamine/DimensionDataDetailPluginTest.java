/*
 * Runs the dimension-detail plug-in as an operation under parent eb_reportexamine, with cell
 * members E01 for Entity and P9 for Product. It checks the entry and the page id cached on the
 * parent.
 */
package kd.epm.eb.formplugin.examine.reportshowexamine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimensionDataDetailPluginTest {
    @Test
    public void listsTheMembersOfTheCheckedCellAndLeavesUnknownOnesBlank() throws Exception {
        String out = Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.examine.reportshowexamine.DimensionDataDetailPlugin',"
                + "'formId':'eb_dimdatadetail','parentFormId':'eb_reportexamine',"
                + "'params':{'modelId':9020000000001,'allDimNum':{'Entity':'E01','Product':'P9'},'dimensionView':'{\\'Entity\\':0}'},"
                + "'data':{'epm_dimension':[{'id':1,'model':9020000000001,'number':'Entity','name':'组织','dseq':1},"
                + "{'id':2,'model':9020000000001,'number':'Product','name':'产品','dseq':2,'membermodel':'epm_userdefinedmembertree'}],"
                + "'epm_entitymembertree':[{'id':11,'model':9020000000001,'dimension':1,'number':'E01','name':'East','simplename':'','isleaf':false,'dseq':1},"
                + "{'id':12,'model':9020000000001,'dimension':1,'number':'E02','name':'E2','parent':11,'isleaf':true,'dseq':2}]}}");
        // E01 is found, so its name East is shown, and because isleaf is false, notleaf is 是. Its
        // empty simplename is shown as the name. P9 has no member, so its row is left empty.
        assertTrue(out, out.contains("entryentity=[{dimension=组织, notleaf=是, member=East, membersimplename=East, membernum=E01}, {}]"));
        // The parent keeps the id of the detail's page.
        assertTrue(out, out.matches("(?s).*\\(page (page\\d+)\\).*\nparent eb_reportexamine cached: dimChildPageId = \\1\n.*"));
    }
}
