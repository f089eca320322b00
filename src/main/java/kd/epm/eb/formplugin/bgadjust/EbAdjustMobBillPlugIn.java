/*
 * Fills a mobile budget adjustment bill with budget figures before it opens, except when the bill
 * is passed or discarded. The expense adjust service returns lists of (entry row index, budget
 * amount) pairs. Each listed row gets budgetdata and a finaldata equal to adjustdata plus budget.
 * When isShowBudgetBalance is set, queried balances are matched to comparison rows by dimension
 * members and written as budgetbalance. Each phase catches and logs its own exception, so a
 * budget-query failure still lets the balance phase run.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 移动端预算调整单
 */
public class EbAdjustMobBillPlugIn extends AbstractAdjustMobBillPlugin {

    @Override
    public String getPeriodName() {
        return "period";
    }

    @Override
    public String getFlexPanelApId() {
        return "flexpanelap";
    }


    @Override
    public void updateDataBeforeOpen(DynamicObject dataEntity) {
        String billStatus = dataEntity.getString("billstatus");
        // Passed or discarded bills keep their stored amounts untouched.
        if(AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)){
            return;
        }
        DynamicObjectCollection entityRows = dataEntity.getDynamicObjectCollection("adjdetailentity");
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(dataEntity, true);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        try{
            //查询预算数据，将预算数据以及调整金额写入
            Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
            for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
                for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                    // The pair key is an index into adjdetailentity. For example adjustdata 100
                    // with budget 500 gives budgetdata 500 and finaldata 600.
                    DynamicObject entityObj = entityRows.get(rowValue.getKey());
                    BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                    entityObj.set("finaldata", adjustData.add(rowValue.getValue()));//调整后金额=调整金额+预算金额
                    entityObj.set("budgetdata", rowValue.getValue());           //预算金额
                }
            }
        }catch (Exception ex){
            log.error("Expense#queryBudgetData error: " + ex);
        }
        // The balance phase is skipped unless balance display is enabled.
        if(!isShowBudgetBalance){
            return;
        }
        //查询预算结余数据，将数据写入
        try {
            DynamicInfoCollection customDims = AdjustHelper.buildCustomDimInfo(adjustBill.getModel().getId());
            List<CompareDataPojo> compareDataList = adjustBillService.getCompareDataList(adjustBill);
            //查询
            Collection<IBudgetBalance> iBudgetBalances = adjustBillService.queryBudgetBalance(adjustBill, compareDataList);
            //将预算结余数据写入单据
            for (IBudgetBalance budgetBalance : iBudgetBalances) {
                for (CompareDataPojo compareDataPojo : compareDataList) {
                    // Every balance is compared with every comparison row. A row matching several
                    // balances keeps the last one written, and a null balance is stored as zero.
                    if(AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)){
                        BigDecimal balance = budgetBalance.getBalance();
                        if(balance == null){
                            balance = BigDecimal.ZERO;
                        }
                        DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());
                        entityObj.set("budgetbalance", balance);
                    }
                }
            }
        }catch(Exception ex){
            log.error("Expense#queryBalanceData error: " + ex);
        }
    }

    @Override
    public void updateEntryEntityKeys(){
        // Replaces entryEntityKeys with a new mutable list of the entity, account and six custom
        // dimension keys.
        this.entryEntityKeys = new ArrayList<>(Arrays.asList("Entity", "Account", "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
    }



    @Override
    public void showData(DynamicObject adjustBill) {
        super.showData(adjustBill);
    }

}
