package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.DataStore;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustBillValidator;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The rules of an adjustment bill that its page (bgm_adjustbill, behind the licence gate) rests on, on a bill of the
 * model 20101 (OverallBudgetAdjustPluginTest's): its grid's budget read from the cube, its check against the budget
 * balance, its rows' repeated combinations.
 */
public class AdjustBillRulesTest {
    private FormDataModel bill;

    private static DynamicObject record(String entity, long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /** The host's store and database as the run's input fills them; the bill on the page: its header, periods P1 and P2, and its grid. */
    @Before
    public void billOnThePage() throws Exception {
        JSONObject input = JSON.parseObject(("{" + OverallBudgetAdjustPluginTest.BUDGET + OverallBudgetAdjustPluginTest.data("") + "}").replace('\'', '"'));
        DataStore.clear();
        CacheFactory.clearAll();
        ModelCacheContext.removeModel(20101L);
        input.getJSONObject("data").forEach((entity, records) -> ((Iterable<?>) records).forEach(r -> DataStore.add(entity, ((JSONObject) r).getInnerMap())));
        try (Connection connection = DriverManager.getConnection(Launcher.DB_URL); Statement statement = connection.createStatement()) {
            statement.execute("drop table if exists t_eb_olapfact");
            for (Object sql : input.getJSONArray("sql")) {
                statement.execute((String) sql);
            }
        }
        bill = new FormDataModel("bgm_adjustbill");
        bill.createNewData();
        bill.setEntryFields("entryentity", Arrays.asList("adjentity", "adjaccount", "adjmetric", "adjgroupnum", "adjbudgetperiod1", "adjbudgetperiod2",
            "adjadjustdata1", "adjadjustdata2"));
        bill.setValue("model", record("epm_model", 20101));
        bill.setValue("bizmodel", record("eb_businessmodel", 20102));
        bill.setValue("billtype", "1");
        bill.setValue("version", record("epm_versionmembertree", 20171));
        bill.setValue("datatype", record("epm_datatypemembertree", 20172));
        bill.setValue("currency", record("epm_currencymembertree", 20173));
        DynamicObjectCollection periods = new DynamicObjectCollection(new DynamicObjectType("budgetperiods"), null);
        periods.addNew().set("fbasedataid", record("epm_bperiodmembertree", 20161));
        periods.addNew().set("fbasedataid", record("epm_bperiodmembertree", 20162));
        bill.setValue("budgetperiods", periods);
        // E1/A1 raised by 100 in P1 and lowered by 20 in P2, E2/A2 raised by 50 in P1
        row(20131, 20141, 100, -20);
        row(20132, 20142, 50, 0);
    }

    private void row(long entity, long account, int adjust1, int adjust2) {
        int row = bill.createNewEntryRow("entryentity");
        bill.setValue("adjentity", record("epm_entitymembertree", entity), row);
        bill.setValue("adjaccount", record("epm_accountmembertree", account), row);
        bill.setValue("adjmetric", record("epm_metricmembertree", 20151), row);
        bill.setValue("adjbudgetperiod1", record("epm_bperiodmembertree", 20161), row);
        bill.setValue("adjbudgetperiod2", record("epm_bperiodmembertree", 20162), row);
        bill.setValue("adjadjustdata1", new BigDecimal(adjust1), row);
        bill.setValue("adjadjustdata2", new BigDecimal(adjust2), row);
    }

    @Test
    public void theGridsRowsTakeTheirBudgetFromTheCube() {
        // each completed row's cells (row, budget) by period first; the second row left out of the completed ones reads nothing
        String cell = "Version@V1!!DataType@Budget!!Currency@CNY!!Entity@E%d!!Account@A%d!!Metric@Amount=[(%s)]";
        String budget = AdjustHelper.getInstance(AdjustBillEnum.OVERALL)
                .getRowBudgetData(AdjustBillConvertor.dataModel2AdjustBill(bill, new HashSet<>(Arrays.asList(0, 1)), new HashSet<>(Arrays.asList(0, 1)))).toString();
        assertTrue(budget, budget.contains("BudgetPeriod@P1!!" + String.format(cell, 1, 1, "0, 500")) && budget.contains("BudgetPeriod@P2!!" + String.format(cell, 1, 1, "0, 10"))
                && budget.contains("BudgetPeriod@P1!!" + String.format(cell, 2, 2, "1, 200")));
        budget = AdjustHelper.getInstance(AdjustBillEnum.OVERALL)
                .getRowBudgetData(AdjustBillConvertor.dataModel2AdjustBill(bill, new HashSet<>(Arrays.asList(0)), new HashSet<>(Arrays.asList(0, 1)))).toString();
        assertTrue(budget, budget.contains(String.format(cell, 1, 1, "0, 500")) && !budget.contains("Entity@E2"));
    }

    @Test
    public void aCellLoweredBeyondItsBalanceOpensTheCheck() {
        FormView view = new FormView();
        view.setModel(bill);
        view.initialize(new FormShowParameter());
        // E1/A1 has 10 left in P2: lowering it by 20 goes beyond it
        assertTrue(CheckAdjustment.bgmIsAdjustment(bill, AdjustHelper.buildCustomDimInfo(20101L, 20102L), view, "adjustcheck", "1", "1"));
        String shown = view.shown().toString();
        assertTrue(shown, shown.contains("opened: eb_adjustcheck [Modal, caption 调整检查]") && shown.contains("\"adjustCheckBalance\":-10")
                && shown.contains("\"entityNumber\":\"E1\"") && shown.contains("\"periodNumber\":\"P2\"") && !shown.contains("\"periodNumber\":\"P1\""));
        bill.setValue("adjadjustdata2", new BigDecimal(-5), 0);
        assertFalse(CheckAdjustment.bgmIsAdjustment(bill, AdjustHelper.buildCustomDimInfo(20101L, 20102L), view, "adjustcheck", "1", "1"));
        assertTrue(view.shown().toString(), view.shown().contains("success: 调整检查通过。"));
    }

    @Test
    public void twoRowsOfOneCombinationAreRefused() {
        AdjustBillValidator.singleValidate(bill, new HashSet<>(Arrays.asList(0, 1)), "save");
        bill.setValue("adjentity", record("epm_entitymembertree", 20131), 1);
        bill.setValue("adjaccount", record("epm_accountmembertree", 20141), 1);
        try {
            AdjustBillValidator.singleValidate(bill, new HashSet<>(Arrays.asList(0, 1)), "save");
            fail("a repeated combination passed");
        } catch (KDBizException e) {
            assertEquals("第1行与第2行的维度组合相同，请修改后重试。", e.getMessage());
        }
        // in another transfer group the combination may come again
        bill.setValue("adjgroupnum", "G2", 1);
        AdjustBillValidator.singleValidate(bill, new HashSet<>(Arrays.asList(0, 1)), "save");
    }
}
