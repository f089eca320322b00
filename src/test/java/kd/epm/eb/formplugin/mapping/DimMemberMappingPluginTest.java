/*
 * Saves free-type mapping 71 of model 97007 through the async_save toolbar item. It checks both
 * the stored entries and the refusal of duplicates. save seeds two entry rows that differ only in
 * business number, and both have range 10. Passing the same number twice therefore repeats a
 * business number and range pair. EDIT and ITEMS only shorten the control class names used in the
 * control map.
 */
package kd.epm.eb.formplugin.mapping;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimMemberMappingPluginTest {
    private static final String EDIT = "kd.bos.form.field.TextEdit";
    private static final String ITEMS = "kd.bos.form.field.ItemClassTypeEdit";

    /** The free-type mapping 71 opened for editing with entries of these business numbers, then saved (a background job). */
    private static String save(String first, String second) throws Exception {
        // pkId 71 opens the seeded mapping. first and second land in the biznumber of rows 711 and
        // 712.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.mapping.DimMemberMappingPlugin','formId':'eb_dimmembermapping',"
                + "'appId':'eb','pkId':71,'base':true,"
                + "'data':{'epm_model':[{'id':97007,'number':'M7','reporttype':'1'}],'eb_businessmodel':[{'id':5,'number':'BM','model':97007}],"
                + "'eb_dimmembermapping':[{'id':71,'number':'MAP1','name':'Map 1','model':{'id':97007},'bussmodel':{'id':5},'dimnumber':'Year',"
                + "'isfreetype':true,'businessbasedata':'bd_material','useassistdata':false,'usemorebussdata':false,'usemoreassistdata':false,"
                + "'isleafmapping':false,'createorg':false,'isexitnoleaf':false,'entryentity':["
                + "{'id':711,'biznumber':'" + first + "','showbizmember':'Biz 1','biznumberext':'','range':'10','wildcardstatus':'0'},"
                + "{'id':712,'biznumber':'" + second + "','showbizmember':'Biz 2','biznumberext':'','range':'10','wildcardstatus':'0'}]}]},"
                + "'fields':{'eb_dimmembermapping':{'name':'lang'}},"
                + "'controls':{'advcontoolbarap':'kd.bos.form.control.Toolbar','entryentity':'kd.bos.form.control.EntryGrid',"
                + "'showbizmember':'" + EDIT + "','showbizmemberext':'" + EDIT + "','showdimmember':'" + EDIT + "','bushowdimmember':'" + EDIT + "',"
                + "'bussmodel':'kd.bos.form.field.BasedataEdit','dimnumber':'kd.bos.form.field.ComboEdit','businessbasedata':'" + ITEMS + "',"
                + "'businessbasedataext':'" + ITEMS + "','morebussdata':'" + ITEMS + "','assistmorebussdata':'" + ITEMS + "'},"
                + "'actions':[{'itemClick':['advcontoolbarap','async_save']}]}");
    }

    @Test
    public void saveRunsAsAJobAndStoresTheMapping() throws Exception {
        String out = save("B1", "B2");
        // The save runs as a job whose task class is the default async view-plugin task.
        assertTrue(out, out.contains("taskClassName=kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask"));
        // After success, the parent receives the literal value updata.
        assertTrue(out, out.contains("success: 保存成功。") && out.contains("returned: updata"));
        assertTrue(out, out.contains("saved: eb_dimmembermapping {") && out.contains("biznumber=B1,") && out.contains("biznumber=B2,"));
        // After a successful save, the number field is disabled.
        assertTrue(out, out.contains("state: number.enable = false"));
    }

    @Test
    public void twoEntriesOfOneBusinessNumberAndRangeAreRefused() throws Exception {
        String out = save("B1", "B1");
        // The tip names row 2 against row 1, counting rows from 1. It says a business number plus
        // range may not map to more than one dimension member.
        assertTrue(out, out.contains("tip: 第2行与第1行的业务基础资料编码+范围重复，同一业务基础资料编码+范围不允许映射多个维度成员。"));
        // The refusal comes before anything is stored.
        assertFalse(out, out.contains("saved: eb_dimmembermapping"));
    }
}
