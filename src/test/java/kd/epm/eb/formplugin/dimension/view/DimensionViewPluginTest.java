/*
 * Opens the dimension view form for the Entity dimension of model 7301, either new or in EDIT
 * status. In each case it sets number V2 and name View 2 and clicks OK. The checks cover the saved
 * view and its root member, a save rolled back when the root member is missing, nothing saved
 * without a dimension, and an edit that keeps its members. All runs share the spec that input()
 * builds.
 */
package kd.epm.eb.formplugin.dimension.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimensionViewPluginTest {
    /** The new-view form of the Entity dimension (3) of model 7 in view group 40, with the params given; OK after number and name. */
    private static String add(String params) throws Exception {
        // An empty status string leaves the form in its default new status.
        return open(params, "");
    }

    /** The view form in a status ("'status':'EDIT',"), else new. */
    private static String open(String params, String status) throws Exception {
        // status is inserted raw before 'params', so it must be empty or end with a comma.
        return Jobs.run(input(params, status));
    }

    private static String input(String params, String status) {
        // The data hold existing view 41 in group 40 and two Entity members: root 30 and E1
        // beneath it.
        return "{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.view.DimensionViewPlugin','formId':'eb_dimensionview',"
                + "'appId':'bgmd'," + status + "'params':{" + params + "},"
                + "'data':{'epm_model':[{'id':7301,'number':'M7','reporttype':'2'}],"
                + "'epm_dimension':[{'id':3,'number':'Entity','shortnumber':'E','name':'组织','model':7301,'membermodel':'epm_entitymembertree','dseq':1}],"
                + "'eb_dimensionviewgroup':[{'id':40,'number':'G1','model':7301,'dimension':3}],"
                + "'eb_dimensionview':[{'id':41,'number':'V1','name':'View 1','model':7301,'dimension':3,'viewgroup':{'id':40,'number':'G1'}}],"
                + "'epm_entitymembertree':[{'id':30,'number':'Entity','name':'组织','model':7301,'dimension':3,'isleaf':false,'level':1,'longnumber':'Entity'},"
                + "{'id':31,'number':'E1','model':7301,'dimension':3,'parent':30,'isleaf':true,'level':2,'longnumber':'Entity!E1'}]},"
                + "'fields':{'eb_dimensionview':{'model':'ref:epm_model','dimension':'ref:epm_dimension',"
                + "'viewgroup':'ref:eb_dimensionviewgroup','name':'lang','description':'lang'}},"
                + "'controls':{'button_ok':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['number','V2']},{'set':['name','View 2']},{'click':'button_ok'}]}";
    }

    @Test
    public void newViewIsSavedInItsGroupWithTheDimensionsRootMember() throws Exception {
        // A new view needs a model, a dimension and a view group as params.
        String out = add("'model':7301,'dimensionId':3,'viewGroup':40");
        // On success the form returns "success" and then closes.
        assertTrue(out, out.contains("success: 保存成功") && out.contains("returned: success\nclosed"));
        // viewgroup=40 shows that the new view was filed in the group passed as viewGroup.
        assertTrue(out, out.contains("saved: eb_dimensionview {number=V2, name=View 2,") && out.contains("viewgroup=40,"));
        // The new view gets one member, the dimension's root Entity at level 1.
        assertTrue(out, out.contains("saved: eb_viewmember {model=7301, view=") && out.contains(", number=Entity,") && out.contains("level=1"));
    }

    /** A dimension without its root member: the new view's members cannot be built, and the view's save is rolled back. */
    @Test
    public void aViewWithoutTheDimensionsRootIsRolledBack() throws Exception {
        // Removes the root member record from the data. The substring must match exactly, or
        // nothing is removed.
        String out = Jobs.run(input("'model':7301,'dimensionId':3,'viewGroup':40", "")
                .replace("{'id':30,'number':'Entity','name':'组织','model':7301,'dimension':3,'isleaf':false,'level':1,'longnumber':'Entity'},", ""));
        assertTrue(out, out.contains("error: 操作出错，请联系管理员") && !out.contains("returned: success"));
        // (?s) lets .* cross newlines, and the view's save line must be followed directly by the
        // rollback line.
        assertTrue(out, out.matches("(?s).*saved: eb_dimensionview \\{number=V2, [^\\n]*\nrolled back: .*"));
    }

    @Test
    public void withoutADimensionNothingIsSaved() throws Exception {
        // Without dimensionId the form fails to load the dimension before any save.
        String out = add("'model':7301,'viewGroup':40");
        assertTrue(out, out.contains("tip: 加载维度失败"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void anEditedViewKeepsItsMembers() throws Exception {
        // The dimension list opens an existing view's form in EDIT status without a record.
        String out = open("'model':7301,'dimensionId':3,'viewId':41", "'status':'EDIT',");
        // In EDIT status the number field is disabled, so only the name change to View 2 is saved.
        assertTrue(out, out.contains("success: 保存成功") && out.contains("state: number.enable = false"));
        assertTrue(out, out.contains("saved: eb_dimensionview {") && out.contains("name=View 2, model=7301, id=41,"));
        // Editing saves only the view record itself and writes no member rows.
        assertFalse(out, out.contains("saved: eb_viewmember"));
    }
}
