/*
 * Reuses the mapping import run twice. A sheet with an assistant number is saved through this
 * task. A sheet that repeats business number B1 makes the whole import fail.
 */
package kd.epm.eb.formplugin.mapping.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.mapping.DimMappingImportPluginTest;

public class JobDimMemberMappingImportTaskTest {
    @Test
    public void importRunsAsAJobOfTheFormAndClosesIt() throws Exception {
        String out = DimMappingImportPluginTest.run("['业务基础资料名称','业务基础资料编码*','辅助业务基础资料名称','辅助业务基础资料编码']",
                ",['Biz 1','B1','X 1','X1'],['Biz 2','B2','','']");
        assertTrue(out, out.contains("taskClassName=" + JobDimMemberMappingImportTask.class.getName()));
        // The assistant columns fill biznumberext with X1, and bizmember is still 0 straight after
        // the import.
        assertTrue(out, out.contains("biznumber=B1, bizmember=0,") && out.contains("biznumberext=X1,"));
        assertFalse(out, out.contains("error"));
        out = DimMappingImportPluginTest.run("['业务基础资料名称','业务基础资料编码*','辅助业务基础资料名称','辅助业务基础资料编码']",
                ",['Biz 1','B1','',''],['Biz 1 again','B1','','']");
        // With two rows carrying B1, the file fails as a whole, so neither a save nor a success
        // return appears.
        assertTrue(out, out.contains("error: 文件m.xlsx导入失败，请查看失败详情。"));
        assertFalse(out, out.contains("saved:") || out.contains("returned: success"));
    }
}
