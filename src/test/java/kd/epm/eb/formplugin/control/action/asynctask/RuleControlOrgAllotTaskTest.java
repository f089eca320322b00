/*
 * Runs the organisation allotment task on the rules selected in the list, using the export test's
 * rules and runner, with the chosen organisations passed as Base64 returnData. It checks that one
 * conflicting organisation stops the allotment, and that free organisations are saved against each
 * selected rule.
 */
package kd.epm.eb.formplugin.control.action.asynctask;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.portal.util.SerializationUtils;

public class RuleControlOrgAllotTaskTest {
    /** The organisations chosen in the organisation F7, as the task gets them. */
    private static String chosen(long... ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long id : ids) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("epm_entitymembertree"));
            row.set("id", id);
            // Number and name come from the id, so 19133 gives E3 and Org 3.
            row.set("number", "E" + (id - 19130L));
            row.set("name", "Org " + (id - 19130L));
            rows.add(row);
        }
        // The string ends with a comma because run inserts params directly before
        // viewPluginTaskParam.
        return "'returnData':'" + SerializationUtils.serializeToBase64(rows) + "',";
    }

    @Test
    public void givesTheChosenOrganisationsToTheSelectedRulesUnlessAnotherRuleControlsThem() throws Exception {
        // Only R2 (19202) is selected, and it is given E1 (19131), which shares account A1 with
        // R1.
        String out = RuleControlExportTaskTest.run("RuleControlOrgAllotTask", "19202", chosen(19131L));
        // R1 controls A1 for E1 already; the others chosen are nobody's
        assertTrue(out, out.contains("error: 组织“Org 1”的科目已由控制规则“R1”控制。") && !out.contains("saved:"));
        // Both rules are selected and given E3 and E4.
        out = RuleControlExportTaskTest.run("RuleControlOrgAllotTask", "19201,19202", chosen(19133L, 19134L));
        assertTrue(out, out.contains("success: 分配组织成功。"));
        for (String rule : new String[]{"19201", "19202"}) {
            assertTrue(out, out.contains("saved: eb_bgcontrolruleorg {controlrulemainid=" + rule + ", memberid=19133, number=E3, name=Org 3")
                    && out.contains("saved: eb_bgcontrolruleorg {controlrulemainid=" + rule + ", memberid=19134, number=E4, name=Org 4"));
        }
        // Both saved rules show the new names in showorgrange.
        assertTrue(out, out.contains("number=R1") && out.contains("number=R2") && out.contains("showorgrange=Org 3,Org 4"));
    }
}
