/*
 * Drives the test-range member replace form. The model, dimension and view fields are set, then
 * the bizdataselectmem toolbar item opens a range selector. Rows returned by the selector fill
 * orgentry, and a later selectmems pick fills the members field and replaceentry. Without a chosen
 * dimension or view the item only shows a tip. Every test uses one fixture: an Entity dimension
 * with view V1, member E01 and its three children.
 */
package kd.epm.eb.formplugin.erp.scheme.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ErpTestRangeMemberReplaceFormPluginTest {
    /**
     * Chooses model 9301, dimension Entity and view 9303. The trailing comma lets run append the
     * toolbar click right after it.
     */
    private static final String CHOSEN = "{'set':['model',{'id':9020000009301}]},{'set':['dimension',{'id':9020000009302,'number':'Entity'}]},"
            + "{'set':['view',{'id':9020000009303}]},";

    private static String run(String sets) throws Exception {
        return run(sets, "");
    }

    /**
     * The sets come before the bizdataselectmem click and after follows it, so after must begin
     * with a comma. In view 9303, E01 East is the parent of E02, E03 and E04, and each view row
     * points at member id 9311 to 9314.
     */
    private static String run(String sets, String after) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.test.ErpTestRangeMemberReplaceFormPlugin',"
                + "'formId':'eb_erp_testrangereplace',"
                + "'data':{'epm_model':[{'id':9020000009301,'number':'M9301','name':'M','reporttype':'7'}],"
                + "'epm_dimension':[{'id':9020000009302,'model':9020000009301,'number':'Entity','name':'Org','dseq':1,"
                + "'membermodel':'epm_entitymembertree'}],"
                + "'eb_viewmember':[{'id':9020000009321,'memberid':9020000009311,'number':'E01','name':'East','view':9020000009303,'dseq':1},"
                + "{'id':9020000009322,'memberid':9020000009312,'number':'E02','name':'West','parent':9020000009321,'view':9020000009303,'dseq':2},"
                + "{'id':9020000009323,'memberid':9020000009313,'number':'E03','name':'North','parent':9020000009321,'view':9020000009303,'dseq':3},"
                + "{'id':9020000009324,'memberid':9020000009314,'number':'E04','name':'South','parent':9020000009321,'view':9020000009303,'dseq':4}],"
                + "'eb_dimensionview':[{'id':9020000009303,'model':9020000009301,'dimension':9020000009302,'name':'V1','number':'V1'}]},"
                + "'actions':[" + sets + "{'itemClick':['advcontoolbarap','bizdataselectmem']}" + after + "]}");
    }

    @Test
    public void opensTheRangeSelectorForTheChosenDimensionAndView() throws Exception {
        String out = run(CHOSEN);
        // With all three fields chosen the selector opens and no tip is shown.
        assertTrue(out, out.contains("\nopened: "));
        assertFalse(out, out.contains("tip:"));
    }

    @Test
    public void theChosenRangeAndMembersComeBackReplaced() throws Exception {
        // The selector returns E01 and E02 at scope 10, with E02 excluded. The member pick then
        // returns the member ids of those same two.
        String out = run(CHOSEN, ",{'closed':{'actionId':'bizdataselectmem','rows':[{'type':'0','mid':'9020000009311','number':'E01','name':'East',"
                + "'scope':'10','exclude':false},{'type':'0','mid':'9020000009312','number':'E02','name':'West','scope':'10','exclude':true}]}},"
                + "{'click':'selectmems'},{'closed':{'actionId':'selectmems','selected':[9020000009311,9020000009312]}}");
        // The picked ids show by name, in the order given.
        assertTrue(out, out.contains("selectmems=East,West"));
        // Scope 10 shows as 仅自身, and each row's exclude flag comes back as its remove column.
        // replaceentry repeats the two orgentry rows.
        assertTrue(out, out.contains("orgentry=[{number1=E01, name1=East, range1=仅自身, prop1=false, var1=false, remove1=false}, "
                + "{number1=E02, name1=West, range1=仅自身, prop1=false, var1=false, remove1=true}], replaceentry=[{number2=E01, name2=East, "
                + "range2=仅自身, prop2=false, var2=false, remove2=false}, {number2=E02, name2=West, range2=仅自身, prop2=false, var2=false, remove2=true}]"));
    }

    @Test
    public void anExcludedRangeIsReplacedByItsDistributedMembersExcluded() throws Exception {
        // E01 comes back at scope 30 and excluded, and the member pick then returns E03 and E04,
        // two of its children.
        String out = run(CHOSEN, ",{'closed':{'actionId':'bizdataselectmem','rows':[{'type':'0','mid':'9020000009311','number':'E01','name':'East',"
                + "'scope':'30','exclude':true}]}},{'click':'selectmems'},{'closed':{'actionId':'selectmems','selected':[9020000009313,9020000009314]}}");
        // replaceentry holds the two picked children in place of E01's range, each at 仅自身 and with
        // remove set, as E01 was excluded.
        assertTrue(out, out.contains("replaceentry=[{number2=E03, name2=North, range2=仅自身, prop2=false, var2=false, remove2=true}, "
                + "{number2=E04, name2=South, range2=仅自身, prop2=false, var2=false, remove2=true}]"));
    }

    @Test
    public void asksForTheDimensionThenTheViewBeforeOpening() throws Exception {
        // With nothing chosen, the tip asks for the dimension first.
        String out = run("");
        assertTrue(out, out.contains("tip: 请先选择体系维度。"));
        // With a model and dimension but no view, the tip asks for the view and the selector does
        // not open.
        out = run("{'set':['model',{'id':9020000009301}]},{'set':['dimension',{'id':9020000009302,'number':'Entity'}]},");
        assertTrue(out, out.contains("tip: 请先选择维度视图。"));
        assertFalse(out, out.contains("\nopened: "));
    }
}
