/*
 * Drives RuleCaseExecRangeSelPlugin, the member range picker opened from the rule case form for
 * cases 1101 and 1102 of model 96500. run builds seven dimensions, each with its member tree form,
 * and puts all of them in one data set of business model 96510. The ranges argument adds
 * eb_rulecaseexecrange records. The first test checks that case 1102's default range is shown and
 * the picked members are handed back. The second checks that OK with no range saves a default one.
 */
package kd.epm.eb.formplugin.ruleexec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class RuleCaseExecRangeSelPluginTest {
    private static String run(String ranges, String actions) throws Exception {
        StringBuilder dims = new StringBuilder();
        // numbers and trees are paired by index, so both arrays must keep the same length and
        // order; Project uses the userdefined tree.
        String[] numbers = {"Account", "Entity", "BudgetPeriod", "Version", "DataType", "Currency", "Project"};
        String[] trees = {"account", "entity", "period", "version", "datatype", "currency", "userdefined"};
        for (int i = 0; i < numbers.length; i++) {
            // Both the id and dseq come from i + 1, so Account is 1 and Project 7, matching the
            // datasetdim ids listed below.
            dims.append(i == 0 ? "" : ",").append("{'id':").append(i + 1).append(",'model':96500,'number':'").append(numbers[i])
                    .append("','name':'").append(numbers[i]).append("','membermodel':'epm_").append(trees[i]).append("membertree','dseq':").append(i + 1).append('}');
        }
        // ruleCaseIds goes in as a Base64-serialized list of Long, and the panel rangeflexpanelap
        // is given a plain Container control.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.ruleexec.RuleCaseExecRangeSelPlugin','formId':'eb_rulecaseexecrangesel',"
                + "'parentFormId':'eb_ruleexeccase','params':{'model':96500,'bizModel':96510,"
                + "'ruleCaseIds':'" + SerializationUtils.serializeToBase64(Arrays.asList(1101L, 1102L)) + "'},"
                + "'controls':{'rangeflexpanelap':'kd.bos.form.container.Container'},'data':{'epm_model':[{'id':96500,'number':'M'}],'epm_dimension':[" + dims
                + "],'eb_dataset':[{'id':96511,'model':96500,'businessmodel':96510,'entryentity':[{'datasetdim':{'id':1}},{'datasetdim':{'id':2}},"
                + "{'datasetdim':{'id':3}},{'datasetdim':{'id':4}},{'datasetdim':{'id':5}},{'datasetdim':{'id':6}},{'datasetdim':{'id':7}}]}],"
                + "'eb_ruleexeccase':[{'id':1101,'number':'C1'},{'id':1102,'number':'C2'}]" + ranges + "},'actions':[" + actions + "]}");
    }

    @Test
    public void showsTheCasesDefaultRangeAndHandsBackTheChosenMembers() throws Exception {
        // The actions click the Version field, answer the picker it opens with V1 and V2 at scope
        // 10, then press OK.
        String out = run(",'eb_rulecaseexecrange':[{'id':1201,'number':'N1','defaultshowstatus':true,'ruleexeccaseids':[{'fbasedataid_id':1102}],"
                + "'execrange':'{\\'Entity\\':[{\\'number\\':\\'E1\\',\\'name\\':\\'一部\\',\\'range\\':\\'10\\'}]}'}]",
                "{'click':'epm_versionmembertree4'},{'closed':{'actionId':'epm_versionmembertree4','rows':["
                + "{'id':41,'number':'V1','name':'预算','scope':'10','viewid':0,'type':'1'},{'id':42,'number':'V2','name':'预测','scope':'10','viewid':0,'type':'1'}]}},"
                + "{'click':'btnok'}");
        // Field keys join the tree form name and the dimension's dseq (Entity 2, Version 4).
        // Entity's text comes from N1's stored range and Version's from the picker rows.
        assertTrue(out, out.contains("fields: {epm_entitymembertree2=E1_一部(仅自身), epm_versionmembertree4=V1_预算(仅自身),V2_预测(仅自身)}"));
        // The picker is opened modally for the Version dimension of model 96500.
        assertTrue(out, out.contains("opened: eb_memberrangef7 [Modal] {modelId=96500, dimNumber=Version, viewId=0,"));
        // The returned JSON holds member id 41 and viewId 0 as strings.
        assertTrue(out, out.contains("returned: {\"Entity\":[{") && out.contains("\"Version\":[{\"prop\":null,\"viewId\":\"0\",\"id\":\"41\","));
        // Picking members and pressing OK saves no range here, since N1 already belongs to the
        // cases.
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void okWithoutARangeForTheCasesSavesTheDefaultOne() throws Exception {
        // With no range record for the cases, OK returns an empty JSON object and the form closes.
        String out = run("", "{'click':'btnok'}");
        assertTrue(out, out.contains("returned: {}\nclosed"));
        // The default range is named and numbered after the first case, C1. It holds both cases
        // with an empty range and the default flag set.
        assertTrue(out, out.contains("name=default_C1, number=default_C1, model=96500, bizmodelid=96510,"));
        assertTrue(out, out.contains("ruleexeccaseids=[{fbasedataId=1101,") && out.contains("{fbasedataId=1102,") && out.contains("execrange={}, defaultshowstatus=true}"));
    }
}
