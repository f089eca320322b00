/*
 * Imports a sheet into dimension member mapping 71 and checks the saved entries or the format
 * error. run is public so the import task test can reuse it. It puts the primary key, model id and
 * dimension number in a map, serialises the map to Base64 and passes it as importMessageMap. It
 * then uploads a book and clicks btnok.
 */
package kd.epm.eb.formplugin.mapping;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class DimMappingImportPluginTest {
    /** Imports a sheet (title, note, header and the rows) into the free-type mapping 71 of model 97005, as the list opens the form. */
    public static String run(String header, String rows) throws Exception {
        // Values are strings. primaryKeyValue and modelId point at the seeded mapping 71 and model
        // 97005.
        Map<String, String> message = new HashMap<>();
        message.put("primaryKeyValue", "71");
        message.put("modelId", "97005");
        message.put("dimnumber", "Year");
        // The book starts with the filler rows ['t'] and ['n'], followed by header. rows is
        // concatenated straight after header, so it must begin with a comma.
        return Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.mapping.DimMappingImportPlugin','formId':'eb_dimmappingimport',"
                + "'appId':'eb','params':{'importMessageMap':'" + SerializationUtils.serializeToBase64(message) + "'},"
                + "'data':{'epm_model':[{'id':97005,'number':'M7','reporttype':'1'}],"
                + "'eb_dimmembermapping':[{'id':71,'number':'MAP1','model':{'id':97005},'dimnumber':'Year','isfreetype':true}]},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','btnok':'kd.bos.form.control.Button'},"
                + "'actions':[{'upload':['attachmentpanelap',[{'name':'m.xlsx','rows':[['t'],['n']," + header + rows + "]}]]},"
                + "{'click':'btnok'}]}");
    }

    @Test
    public void rowsOfTheSheetBecomeTheMappingsEntries() throws Exception {
        String out = run("['业务基础资料名称','业务基础资料编码*','辅助业务基础资料名称','辅助业务基础资料编码']",
                ",['Biz 1','B1','',''],['Biz 2','B2','','']");
        // The import is handed to a real-time job. The form then returns success and closes, in
        // that order.
        assertTrue(out, out.contains("opened: epbs_realtimejob") && out.contains("returned: success\nclosed"));
        // The mapping keeps its number MAP1 and gains one entry per sheet row.
        assertTrue(out, out.contains("saved: eb_dimmembermapping {number=MAP1,"));
        assertTrue(out, out.contains("showbizmember=Biz 1, biznumber=B1,") && out.contains("showbizmember=Biz 2, biznumber=B2,"));
    }

    @Test
    public void sheetWithAnotherHeaderIsRefused() throws Exception {
        String out = run("['名称','编码','辅助名称','辅助编码']", ",['Biz 1','B1','','']");
        // Only the header text differs from the first test. That alone makes the file refused
        // before anything is saved.
        assertTrue(out, out.contains("error: 文件“m.xlsx”导入的数据格式不正确。"));
        assertFalse(out, out.contains("saved:"));
    }
}
