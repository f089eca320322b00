package kd.epm.eb.formplugin.excel.submit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExcelBgTaskExecutePluginTest {
    @Test
    public void theAddInsSubmitOnTheTaskPageIsRefusedWithoutALicence() throws Exception {
        String out = Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.excel.ExcelApi','params':{'method':'doOperate','param':{"
                + "'paramSubMit':'{\\\"btnName\\\":\\\"batch_commit\\\",\\\"excelReportLists\\\":[{\\\"baseInfo\\\":{\\\"processId\\\":501}},{\\\"baseInfo\\\":{\\\"processId\\\":502}}]}'}}}");
        assertTrue(out, out.contains("\"backData\":{\"error\":\"No licence is available on this host.\"}"));
    }
}
