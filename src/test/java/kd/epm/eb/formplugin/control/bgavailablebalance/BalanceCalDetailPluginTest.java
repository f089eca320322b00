/*
 * Opens the balance calculation detail form with a Base64-serialized budget balance map and checks
 * the labels it draws. These are the account, each period with its budget, the total, the balance,
 * and the formula behind it.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class BalanceCalDetailPluginTest {
    /**
     * Builds a one-entry map, the shape each member takes inside the balance.
     */
    private static HashMap<String, Object> member(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void drawsEachPeriodsAmountsAndTheBalance() throws Exception {
        HashMap<String, Object> balance = new HashMap<>();
        HashMap<String, Object> account = member("bgnumber", "A1");
        account.put("bgname", "差旅费");
        balance.put("Account", account);
        balance.put("model", member("id", 15001L));
        // Keys of the form "budget : period number" carry per-period amounts, and the period names
        // come from the period tree rows in data.
        balance.put("BudgetPeriod", member("number", "FY2026.M02"));
        HashMap<String, Object> setting = member("coefficient", new BigDecimal("1"));
        setting.put("controltype", "YEAR");
        balance.put("setting", setting);
        balance.put("budget : FY2026.M01", new BigDecimal("1000"));
        balance.put("budget : FY2026.M02", new BigDecimal("2500.5"));
        balance.put("occupation : FY2026.M01", new BigDecimal("200"));
        balance.put("execute : FY2026.M02", new BigDecimal("0.4"));
        // The test supplies the balance rather than computing it: (1000 + 2500.5) × 1 − (200 +
        // 0.4) = 3300.1.
        balance.put("balance", new BigDecimal("3300.1"));
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.control.bgavailablebalance.BalanceCalDetailPlugin','formId':'eb_balancecaldetail',"
                + "'params':{'budgetBalance':'" + SerializationUtils.serializeToBase64(balance) + "'},"
                + "'data':{'epm_model':[{'id':15001,'number':'M15','reporttype':'7'}],"
                + "'epm_bperiodmembertree':[{'id':15011,'model':15001,'number':'FY2026.M01','name':'2026年1月'},{'id':15012,'model':15001,'number':'FY2026.M02','name':'2026年2月'}]}}");
        assertTrue(out, out.contains("name=差旅费（A1）") && out.contains("name=2026年1月") && out.contains("name=2026年2月"));
        // Amounts show thousands separators and two decimals. The budget total 3,500.50 is drawn
        // at font size 12 in colour #FF5F1F.
        assertTrue(out, out.contains("name=1,000.00") && out.contains("name=2,500.50") && out.contains("name=3,500.50, fs=12, autoTextWrap=false, fc=#FF5F1F"));
        assertTrue(out, out.contains("name=可用预算余额：3,300.10。"));
        // The formula sums the budgets, multiplies by the coefficient, and subtracts occupation
        // plus execution.
        assertTrue(out, out.contains("name= （1,000.00 + 2,500.50） * 1.00 - （200.00 + 0.40） = 3,300.10"));
    }
}
