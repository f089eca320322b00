package kd.epm.eb.formplugin.report.mob;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.Jobs;

public class MobReportMembSettingF7PluginTest {
    @Test
    public void periodVariableOfTheCellIsShownByName() throws Exception {
        String selector = ObjectSerialUtil.toByteSerialized(new SpreadSelector(2, 3, 2, 3));
        String out = Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.report.mob.MobReportMembSettingF7Plugin','formId':'eb_mobmembsetting',"
                + "'parentFormId':'eb_mobreport','parentCache':{'spread_selector_cache_key':'" + selector + "'},"
                + "'params':{'KEY_MODEL_ID':93900000000,'KEY_BUSMODEL_ID':93900000002,"
                + "'listDimInfos':'[{\\'id\\':\\'93900000001\\',\\'number\\':\\'BudgetPeriod\\',\\'name\\':\\'期间\\',\\'selectNumber\\':\\'@CurrentPeriod\\'}]'},"
                + "'controls':{'maincontentpanel':'kd.bos.form.container.Container'},"
                + "'data':{'epm_model':[{'id':93900000000,'number':'MOB','name':'MOB'}],"
                + "'eb_periodvariable':[{'id':93900000011,'model':93900000000,'dimension':93900000001,'number':'@CurrentPeriod','name':'当前期间'}]}}");
        assertTrue(out, out.contains("ebf7_budgetperiod=当前期间"));
    }
}
