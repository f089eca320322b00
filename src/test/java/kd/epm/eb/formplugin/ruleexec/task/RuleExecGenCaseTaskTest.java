/*
 * Runs RuleExecGenCaseTask with a serialized RuleExecGenCaseRequest for case 1100 of model 96400
 * and business model 1000, then checks the case records saved and the result reported. run builds
 * an Account range on the Account root and an Entity range on the given member, both at range 40
 * with prop false. The data hold Account leaves Price, Qty, Total and Cost, and Entity leaves E1
 * and E2. R2 (Total = Price * Qty) is listed before R1 (Price = Cost * 2), and case C1 starts with
 * R1 alone and status A.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;

public class RuleExecGenCaseTaskTest {
    private static String run(String entity) throws Exception {
        RuleExecGenCaseRequest request = new RuleExecGenCaseRequest(96400L, 1000L, 1001L);
        request.setCaseId(1100L);
        Map<String, List<MemberCondition>> ranges = new LinkedHashMap<>();
        for (String[] range : new String[][]{{"Account", "Account"}, {"Entity", entity}}) {
            // The member number fills the condition's first three arguments, and setProp(false)
            // matches the 'prop':false of the JSON ranges elsewhere.
            MemberCondition condition = new MemberCondition(range[1], range[1], range[1], "40");
            condition.setProp(false);
            ranges.put(range[0], Collections.singletonList(condition));
        }
        // The LinkedHashMap keeps Account ahead of Entity in the request's ranges.
        request.setRanges(ranges);
        // The template takes the dimension id and the root number. The root id is the dimension id
        // followed by 0, for example 710, which the Account leaves name as parent.
        String tree = "membertree':[{'id':%1$d0,'model':96400,'dimension':%1$d,'number':'%2$s','isleaf':false,'parent':0}";
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.ruleexec.task.RuleExecGenCaseTask',"
                + "'params':{'request':'" + SerializationUtils.serializeToBase64(request) + "'},'data':{'epm_model':[{'id':96400,'number':'M100'}],"
                + "'eb_businessmodel':[{'id':1000,'model':100}],'epm_dimension':[{'id':71,'model':96400,'number':'Account','membermodel':'epm_accountmembertree'},"
                + "{'id':72,'model':96400,'number':'Entity','membermodel':'epm_entitymembertree'}],'epm_account" + String.format(tree, 71, "Account")
                + ",{'id':711,'model':96400,'dimension':71,'number':'Price','isleaf':true,'parent':710},{'id':712,'model':96400,'dimension':71,'number':'Qty','isleaf':true,'parent':710},"
                + "{'id':713,'model':96400,'dimension':71,'number':'Total','isleaf':true,'parent':710},{'id':714,'model':96400,'dimension':71,'number':'Cost','isleaf':true,'parent':710}],"
                + "'epm_entity" + String.format(tree, 72, "Entity") + ",{'id':722,'model':96400,'dimension':72,'number':'E1','isleaf':true,'parent':720},"
                + "{'id':723,'model':96400,'dimension':72,'number':'E2','isleaf':true,'parent':720}],'eb_bizruleset':["
                + "{'id':1102,'number':'R2','model':96400,'bizctrlrangeid':1000,'status':'1','formulastring':'[Account.Total] = [Account.Price] * [Account.Qty]'},"
                + "{'id':1101,'number':'R1','model':96400,'bizctrlrangeid':1000,'status':'1','formulastring':'[Account.Price] = [Account.Cost] * 2'}],"
                + "'eb_ruleexeccase':[{'id':1100,'number':'C1','model':96400,'bizmodel':1000,'updatestatus':'A','selectruleentity':[{'id':1,'rulename':1101}]}]}}");
    }

    @Test
    public void storesTheRulesOfTheRangeInTheOrderTheyRun() throws Exception {
        // The Entity root as the member gives a range whose leaves E1 and E2 exist.
        String out = run("Entity");
        assertTrue(out, out.contains("status=true"));
        // Two saves appear: one keeps the old rule list with status D. The other, matched next,
        // has R1 (1101) before R2 (1102) with status E and an update time. R1 writes Price, which
        // R2 reads, although R2 comes first in the data.
        assertTrue(out, out.contains("saved: eb_ruleexeccase {selectruleentity=[{rulename=1101, id=1}], number=C1, bizmodel=1000, updatestatus=D,"));
        assertTrue(out, out.matches("(?s).*saved: eb_ruleexeccase \\{selectruleentity=\\[\\{rulename=1101, id=\\d+}, \\{rulename=1102, id=\\d+}], number=C1,"
                + " bizmodel=1000, updatestatus=E, .*updatedetail=更新时间：.*"));
    }

    @Test
    public void aRangeWithoutLeafMembersFailsTheCase() throws Exception {
        // E9 is no member of the Entity tree, so the range has no leaf members. The task reports
        // failure and the case is saved with status F.
        String out = run("E9");
        assertTrue(out, out.contains("data: {result=成员范围中维度：Entity没有明细成员，生成执行方案失败。, status=failed}"));
        assertTrue(out, out.contains("bizmodel=1000, updatestatus=F, model=96400, id=1100}"));
    }
}
