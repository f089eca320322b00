package kd.epm.eb.formplugin.excel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExcelApiTest {
    @Test
    public void theAddInsCallsAreRefusedWithoutALicenceAndOnlyTheLicenceCheckIsAnswered() throws Exception {
        String models = Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.excel.ExcelApi','params':{'method':'getModels','param':{'ModelId':1}}}");
        assertTrue(models, models.contains("\"backData\":{\"error\":\"No licence is available on this host.\"}"));
        String check = Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.excel.ExcelApi','params':{'method':'checkLicense'}}");
        assertTrue(check, check.contains("\"backData\":{\"hasLicense\":false"));
    }
}
