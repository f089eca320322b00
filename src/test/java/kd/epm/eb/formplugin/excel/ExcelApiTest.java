package kd.epm.eb.formplugin.excel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExcelApiTest {
    @Test
    public void theAddInsCallsRunBehindTheLicenceCheckAndTheCheckItselfIsAnswered() throws Exception {
        // behind the web API's licence check, the add-in's call runs as the host's service (ExcelApiMsService) runs it:
        // the models of the application, in number order, without the other application's
        String models = Jobs.run("{'kind':'service','plugin':'kd.epm.eb.formplugin.excel.ExcelApiMsService','method':'invoke',"
                + "'args':[{'method':'getModelList','param':{'appNum':'bgm'}}],'data':{'epm_model':[{'id':2,'number':'M2','name':'Two','reporttype':'3'},"
                + "{'id':1,'number':'M1','name':'One','reporttype':'3'},{'id':3,'number':'M3','name':'Three','reporttype':'1'}]}}");
        assertTrue(models, models.contains("result: [{\"id\":1,\"number\":\"M1\",\"name\":\"One\""));
        assertTrue(models, models.contains("{\"id\":2,\"number\":\"M2\"") && !models.contains("M3"));
        String check = Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.excel.ExcelApi','params':{'method':'checkLicense'}}");
        assertTrue(check, check.contains("\"backData\":{\"hasLicense\":false"));
    }
}
