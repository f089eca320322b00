/*
 * Exercises the Excel add-in's API through two kinds of job. Service jobs call
 * ExcelApiMsService.invoke with a method name and its param, and a webapi job calls ExcelApi. The
 * tests cover the model list of an application and the licence check, the organisations a
 * permission-controlled user may read, a record lookup gated by the user's rights, and a param
 * given as an argument list.
 */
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
        // Model 1 comes first although it was given after model 2, as the list is in number order.
        assertTrue(models, models.contains("result: [{\"id\":1,\"number\":\"M1\",\"name\":\"One\""));
        // M3, the one of report type 1, is left out of the bgm list.
        assertTrue(models, models.contains("{\"id\":2,\"number\":\"M2\"") && !models.contains("M3"));
        // The licence check is asked through the webapi kind and answers hasLicense false in this
        // run.
        String check = Jobs.run("{'kind':'webapi','plugin':'kd.epm.eb.formplugin.excel.ExcelApi','params':{'method':'checkLicense'}}");
        assertTrue(check, check.contains("\"backData\":{\"hasLicense\":false"));
    }

    @Test
    public void theOrganisationsOfAUserWhoMayReadOnlyOneAreThatOne() throws Exception {
        // user 2 may read 华西 (E2) only, organisations being under permission control: the add-in gets 华西, not 华东
        String member = "{'id':%d,'model':9901,'dimension':99001,'number':'%s','name':'%s','parent':9940,'isleaf':true,'longnumber':'E0!%2$s'}";
        // Arguments are id, memberid, number and name, so %3$s reuses the number; each view member
        // hangs under view row 99090.
        String view = "{'id':%d,'view':9909,'memberid':%d,'number':'%s','name':'%s','parent':99090,'isleaf':true,'longnumber':'E0!%3$s'}";
        // The fields entry makes eb_permcontroldim.dimension a reference to epm_dimension, so
        // Entity is under permission control. eb_dimmembperm grants user 2 member 9942 alone.
        String out = Jobs.run("{'kind':'service','plugin':'kd.epm.eb.formplugin.excel.ExcelApiMsService','method':'invoke','user':2,'args':[{'method':'getJqMembers',"
                + "'param':{'ModelId':9901,'DimNumber':'Entity','SchemeId':9909}}],'fields':{'eb_permcontroldim':{'dimension':'ref:epm_dimension'}},'data':{"
                + "'epm_model':[{'id':9901,'number':'M1','name':'One'}],'epm_dimension':[{'id':99001,'model':9901,'number':'Entity','membermodel':'epm_entitymembertree'}],"
                + "'epm_entitymembertree':[{'id':9940,'model':9901,'dimension':99001,'number':'E0','name':'集团','longnumber':'E0'}," + String.format(member, 9941, "E1", "华东")
                + "," + String.format(member, 9942, "E2", "华西") + "],'eb_dimensionview':[{'id':9909,'model':9901,'dimension':99001,'number':'OV'}],'eb_viewmember':["
                + "{'id':99090,'view':9909,'memberid':9940,'number':'E0','name':'集团','longnumber':'E0'}," + String.format(view, 99091, 9941, "E1", "华东") + ","
                + String.format(view, 99092, 9942, "E2", "华西") + "],'eb_permcontroldim':[{'id':1,'model':9901,'dimension':99001}],'eb_dimmembperm':[{'id':1,"
                + "'model':9901,'bizmodel':0,'user':2,'rowkey':1,'dimension':'Entity','member':9942,'ismember':true,'view':0,'permval':1}]}}");
        // Only 华西 comes back, and 华东 is absent.
        assertTrue(out, out.contains("\"name\":\"华西\"") && !out.contains("华东"));
    }

    @Test
    public void aRecordIsGivenOnlyOfAnEntityTheUserMayViewOnTheModel() throws Exception {
        // user 2 may view the data sets of model 9901, not its templates: the add-in gets the data set, not the template
        String call = "{'kind':'service','plugin':'kd.epm.eb.formplugin.excel.ExcelApiMsService','method':'invoke','user':2,'args':[{'method':'getDynamicObject',"
                + "'param':{'modelId':9901,'entity':'%s','id':5}}],'data':{'bos_permission':[{'user':2,'org':9901,'entity':'eb_dataset','permitem':'47150e89000000ac'}],"
                + "'eb_dataset':[{'id':5,'number':'D1','name':'Set'}],'eb_templatemodel':[{'id':5,'number':'T1','name':'Template'}]}}";
        String dataSet = Jobs.run(String.format(call, "eb_dataset"));
        // The data set comes back naming its entity and primary key 5.
        assertTrue(dataSet, dataSet.contains("\"name\":\"eb_dataset\"") && dataSet.contains("\"pkValue\":5"));
        String template = Jobs.run(String.format(call, "eb_templatemodel"));
        // Without a permission row the template lookup gives a null result.
        assertTrue(template, template.contains("result: null"));
    }

    @Test
    public void aListParamIsTheCallsArgumentList() throws Exception {
        // behind the licence check: a list param holds the method's arguments, here the one map of getModelList
        String models = Jobs.run("{'kind':'service','plugin':'kd.epm.eb.formplugin.excel.ExcelApiMsService','method':'invoke',"
                + "'args':[{'method':'getModelList','param':[{'appNum':'bgm'}]}],'data':{'epm_model':[{'id':1,'number':'M1','name':'One','reporttype':'3'}]}}");
        assertTrue(models, models.contains("result: [{\"id\":1,\"number\":\"M1\",\"name\":\"One\""));
    }
}
