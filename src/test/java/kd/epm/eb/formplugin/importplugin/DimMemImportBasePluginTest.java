/*
 * Tests for importing dimension members from an uploaded Excel book into the Version dimension of
 * model 7722, both through the form and as the task the page starts. DATA and PARAMS are spec
 * fragments shared by every case. run and upload assemble the form spec, so a case only supplies
 * the book's rows. Each book has a title row, a note row and a header row before the member rows.
 * Results are read from the transcript Jobs.run returns.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.formplugin.Jobs;

public class DimMemImportBasePluginTest {
    /** Version dimension of model 7722 (an EB model): its members, the form's fields and controls. */
    private static final String DATA = "'data':{'epm_model':[{'id':7722,'number':'M22','shownumber':'M22','reporttype':'1'}],'epm_dimension':[{'id':9,'number':'Version','name':'版本'"
            + ",'model':7722,'membermodel':'epm_versionmembertree','dseq':1}],'epm_versionmembertree':[{'id':90,'number':'Version','name':'版本','model':7722"
            + ",'dimension':9,'parent':0,'isleaf':true,'level':1,'longnumber':'Version','dseq':1}]},'fields':{'eb_dimmemimport':{'radiofield':'combo:new=新增"
            + ",update=更新|new'}},'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','btnok':'kd.bos.form.control.Button'}";
    /**
     * The same parameters go to the form in run and to the task's page, so both paths resolve the
     * same model, dimension and member entity.
     */
    private static final String PARAMS = "'params':{'model':7722,'dimensionNumber':'Version','dimensionName':'版本','memberKey':'epm_versionmembertree','viewId':0}";

    /** An Excel book of members uploaded (its rows given), then imported, on the form opened from the dimension manager. */
    private static String run(String rows) throws Exception {
        // The upload comes before the OK click in the action list. The parentFormId literal is
        // split across two strings but joins to eb_dimensionmanager, the form whose success
        // message the assertions look for.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.importplugin.DimMemImportBasePlugin','formId':'eb_dimmemimport','appId':'eb','parentFormId':'e"
                + "b_dimensionmanager'," + PARAMS + "," + DATA + ",'actions':[" + upload(rows) + ",{'click':'btnok'}]}");
    }

    private static String upload(String rows) {
        // Each element of rows must already be a bracketed list of cells. All rows go into one
        // file, m.xlsx, on the attachment panel.
        return "{'upload':['attachmentpanelap',[{'name':'m.xlsx','rows':[" + rows + "]}]]}";
    }

    /** The import run as the task that the page starts, the page opened from the dimension manager (its parent). */
    @Test
    public void theImportTaskOnThePageFromTheDimensionManagerSavesTheMembers() throws Exception {
        // The task finds its page through a ViewPluginTaskParam serialized to Base64. Its page id
        // p1 matches the page's pageId, and its class name matches the page's plugin. The page
        // only uploads and never clicks OK, so any save comes from the task run.
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.dimension.action.asynctask.DimMemberImportTask','appId':'eb','params':{'viewPluginTaskParam':'"
                + SerializationUtils.serializeToBase64(new ViewPluginTaskParam("p1", DimMemImportBasePlugin.class.getName())) + "'},'page':{'formId':'eb_dimmemimport',"
                + "'plugin':'kd.epm.eb.formplugin.importplugin.DimMemImportBasePlugin','pageId':'p1','parentFormId':'eb_dimensionmanager'," + PARAMS + ",'actions':["
                + upload("['版本'],['说明'],['*编码','*名称','上级编码'],['V1','版本一','Version']") + "]}," + DATA + "}");
        assertTrue(out, out.contains("task done: ") && out.contains("parent eb_dimensionmanager: success: 导入成功。"));
        // Parent code Version resolves to the root member 90, so V1 is placed at level 2 with long
        // number Version!V1.
        assertTrue(out, out.contains("number=V1, name=版本一, shownumber=V1, parent=90, longnumber=Version!V1, level=2,"));
    }

    @Test
    public void theMembersOfTheUploadedBookAreSavedUnderTheirParents() throws Exception {
        String out = run("['版本'],['说明'],['*编码','*名称','上级编码'],['V1','版本一','Version'],['V2','版本二','V1']");
        // Clicking OK hands the import to DimMemberImportTask, as the task class name in the
        // transcript shows.
        assertTrue(out, out.contains("taskClassName=kd.epm.eb.formplugin.dimension.action.asynctask.DimMemberImportTask"));
        assertTrue(out, out.contains("parent eb_dimensionmanager: success: 导入成功。"));
        assertTrue(out, out.contains("number=V1, name=版本一, shownumber=V1, parent=90, longnumber=Version!V1, level=2, dseq=1,"));
        // V2 names V1 as its parent, and V1 exists only in the same book. V2 is still placed one
        // level deeper: level 3, long number Version!V1!V2.
        assertTrue(out, out.contains("number=V2, name=版本二, shownumber=V2,") && out.contains("longnumber=Version!V1!V2, level=3, dseq=1, isleaf=true}"));
    }

    @Test
    public void aRowWhoseParentIsMissingGivesTheErrorFileAndNothingIsSaved() throws Exception {
        // VX matches no member in the book or in the data, so the import reports errors and offers
        // an error file for download.
        String out = run("['版本'],['说明'],['*编码','*名称','上级编码'],['V1','版本一','Version'],['V2','版本二','VX']");
        assertTrue(out, out.contains("tip: 导入数据存在错误，请查看详情。") && out.contains("download: tempfile/"));
        // Even the valid V1 row is not saved, so a single bad row blocks the whole book.
        assertFalse(out, out.contains("saved:"));
    }
}
