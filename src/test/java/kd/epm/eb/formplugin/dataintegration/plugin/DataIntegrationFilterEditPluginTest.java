package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/**
 * The filter of a data integration run: a field for each dimension that a scheme takes by condition,
 * filled from the schemes' saved condition; the members chosen in the F7 kept as the field's range;
 * with full overwrite every field must hold a range before the condition is saved.
 */
public class DataIntegrationFilterEditPluginTest {
    @Test
    public void fillsTheFieldsAndSavesTheChosenRange() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationFilterEditPlugin','formId':'eb_integration_filter','appId':'eb',"
                + "'params':{'model':94700000017,'schemeIds':'[51,52]','bizModelId':'0','inputType':'1'},"
                + "'data':{" + DataIntegrationQueryListPluginTest.MODEL + ","
                + "'eb_integration':[{'id':51,'number':'IS1','name':'方案1','type':'1','rangeentry':[{'dimnumber':'Entity','getvaltype':'condition'}]},"
                + "{'id':52,'number':'IS2','name':'方案2','type':'1','rangeentry':[{'dimnumber':'Account','getvaltype':'fixed'}]}],"
                + "'eb_integration_query':[{'id':94700000001,'number':'Q1','name':'条件1','isdeletedata':true,'queryjson':'" + DataIntegrationQueryListPluginTest.QUERY + "','integrationids':[{'fbasedataid':{'id':51,'name':'方案1'}}]}]},"
                + "'actions':[{'click':'entity'},{'set':['entity','']},{'itemClick':['toolbarap','bar_savequery']},"
                + "{'closed':{'actionId':'SELECT_DIMENSION_MEMBER_CALLBACK_entity','rows':[{'memberid':102,'number':'E1','scope':'10'},{'memberid':103,'number':'E2','scope':'50'}]}},"
                + "{'itemClick':['toolbarap','bar_savequery']}]}");
        assertTrue(out, out.contains("fields: {isdeletedata=true, entity=华东,华南自身及所有下级}"));
        assertTrue(out, out.contains("\"con_list\":[{\"id\":\"\",\"number\":\"Entity\",\"prop\":false,\"range\":\"50\""));
        assertTrue(out, out.contains("error: 选择全量覆盖时，所有维度必选。"));
        assertTrue(out, out.contains("opened: eb_integration_query [Modal, callback saveQuery_close"));
        assertTrue(out, out.contains("{\"dimensionNumberString\":\"Entity\",\"memberIdLong\":103,\"memberNumberString\":\"E2\",\"property\":false,\"scopeString\":\"50\"}"));
    }
}
