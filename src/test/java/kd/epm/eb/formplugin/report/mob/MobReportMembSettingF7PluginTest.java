/*
 * Runs the mobile member-setting operation plugin under a mobile report parent and checks how it
 * shows and edits the period dimension of the selected cell. The run helper builds one job from a
 * fixed model: a BudgetPeriod dimension, its member tree, and a period variable numbered
 * @CurrentPeriod. The caller supplies only the actions. Each test reads the printed output of that
 * job.
 */
package kd.epm.eb.formplugin.report.mob;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.Jobs;

public class MobReportMembSettingF7PluginTest {
    private static String run(String actions) throws Exception {
        // The parent's selection is byte-serialized so it can be placed in the parent cache under
        // spread_selector_cache_key.
        String selector = ObjectSerialUtil.toByteSerialized(new SpreadSelector(2, 3, 2, 3));
        // The listDimInfos entry selects @CurrentPeriod. That is the number of the
        // eb_periodvariable record, so the plugin has a variable to resolve.
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.report.mob.MobReportMembSettingF7Plugin','formId':'eb_mobmembsetting',"
                + "'parentFormId':'eb_mobreport','parentCache':{'spread_selector_cache_key':'" + selector + "'},"
                + "'params':{'KEY_MODEL_ID':93900000000,'KEY_BUSMODEL_ID':93900000002,"
                + "'listDimInfos':'[{\\'id\\':\\'93900000001\\',\\'number\\':\\'BudgetPeriod\\',\\'name\\':\\'期间\\',\\'selectNumber\\':\\'@CurrentPeriod\\'}]'},"
                + "'controls':{'maincontentpanel':'kd.bos.form.container.Container'},"
                + "'data':{'epm_model':[{'id':93900000000,'number':'MOB','name':'MOB'}],"
                + "'epm_dimension':[{'id':93900000001,'model':93900000000,'number':'BudgetPeriod','name':'期间','membermodel':'epm_periodmembertree','dseq':1}],"
                + "'epm_periodmembertree':[{'id':93900000021,'model':93900000000,'dimension':93900000001,'number':'BudgetPeriod','name':'期间'}],"
                + "'eb_periodvariable':[{'id':93900000011,'model':93900000000,'dimension':93900000001,'number':'@CurrentPeriod','name':'当前期间'}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void periodVariableOfTheCellIsShownByName() throws Exception {
        // With no actions, the field shows the variable record's name instead of its number
        // @CurrentPeriod.
        assertTrue(run("").contains("ebf7_budgetperiod=当前期间"));
    }

    @Test
    public void aClickOnTheDimensionsFieldOpensTheMemberPicker() throws Exception {
        String out = run("{'click':'ebf7_budgetperiod'}");
        // The picker opens as a modal whose callback is the clicked field, and its parameters
        // carry the dimension number BudgetPeriod.
        assertTrue(out, out.contains("opened: eb_memberf7_view [Modal, callback ebf7_budgetperiod to") && out.contains("\"dimensionNumber\":\"BudgetPeriod\""));
    }
}
