/*
 * Before a mobile overall-adjustment bill opens, fills each detail row's budget, final and balance
 * amounts, unless the bill is passed or discarded. Budget amounts come from the overall adjust
 * service and are written first, because the balance step without control dimensions reads
 * "budgetdata" back from the rows. Balances are filled only when the inherited isShowBudgetBalance
 * flag is set. They come either from the control-dimension budget balances or from budget minus
 * actual. Each phase logs and swallows its own exception, so the form still opens with whatever
 * rows were filled.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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

public class OverallAdjustMobBillPlugin extends AbstractAdjustMobBillPlugin {

    @Override
    public String getPeriodName() {
        return "budgetperiod";
    }

    @Override
    public String getFlexPanelApId() {
        return "flexpanelap_detail";
    }

    @Override
    public void updateDataBeforeOpen(DynamicObject dataEntity) {

        String billStatus = dataEntity.getString("billstatus");
        // Passed and discarded bills keep their stored amounts; only bills still in progress are
        // recalculated.
        if (!AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)
            && !AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            DynamicObjectCollection entityRows = dataEntity.getDynamicObjectCollection("adjdetailentity");

            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(dataEntity, true);
            // 整体调整
            IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);

            try {
                // 获取预算明细数据
                Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
                for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
                    for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                        // The pair key is used as an index into adjdetailentity. A bad index
                        // throws inside the try, so the rows left unvisited keep their old values.
                        DynamicObject entityObj = entityRows.get(rowValue.getKey());
                        BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");

                        BigDecimal budgetData = rowValue.getValue();
                        entityObj.set("budgetdata", budgetData);
                        // Final amount is budget plus adjustment, e.g. budget 1000 and adjustment
                        // -200 give 800.
                        entityObj.set("finaldata", budgetData.add(adjustData));
                    }
                }
            } catch (Exception ex) {
                // Only the error is logged; the balance step below still runs.
                log.error("Overall#queryBudgetData error: " + ex);
            }

            // Without the balance display, budget and final amounts are all that is refreshed.
            if (!isShowBudgetBalance) {
                return;
            }

            try {
                //是否存在控制维度配置
                Long modelId = adjustBill.getModel().getId();
                Long bizModelId = adjustBill.getBizModel().getId();
                QFilter modelQF = new QFilter("model", "=", modelId);
                QFilter bizModelQF = new QFilter("businessmodel", "=", bizModelId);
                // Whether a control-dimension setup exists for this model and business model picks
                // which of the two balance methods is used.
                boolean isExistControlDim = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});
                // 控制维度余额
                if (isExistControlDim) {
                    DynamicInfoCollection customDims = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
                    List<CompareDataPojo> compareDataPojoList = adjustBillService.getCompareDataList(adjustBill);
                    Collection<IBudgetBalance> iBudgetBalances = adjustBillService.queryBudgetBalance(adjustBill, compareDataPojoList);

                    for (IBudgetBalance budgetBalance : iBudgetBalances) {
                        for (CompareDataPojo compareDataPojo : compareDataPojoList) {
                            // Every matching pair writes its row, so if several balances match one
                            // row, the last match in iteration order wins. A null balance is shown
                            // as zero.
                            if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)) {
                                BigDecimal balance = budgetBalance.getBalance();
                                if (balance == null) {
                                    balance = BigDecimal.ZERO;
                                }
                                DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());
                                entityObj.set("budgetbalance", balance);
                            }
                        }
                    }
                } else {
                    // 无控制维度时按实际数计算余额
                    adjustBill.setActual(true);
                    Map<String, List<Pair<Integer, BigDecimal>>> rowActualData = adjustBillService.getRowBudgetData(adjustBill);
                    for (List<Pair<Integer, BigDecimal>> rowValueList : rowActualData.values()) {
                        for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                            DynamicObject entityObj = entityRows.get(rowValue.getKey());
                            BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
                            // 预算余额=预算 - 实际
                            entityObj.set("budgetbalance", budgetData.subtract(rowValue.getValue()));
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("Overall#queryBalanceData error: " + ex);
            }
        }
    }

    @Override
    public void showData(DynamicObject adjustBill) {
        // Adds no overall-specific behaviour; display is handled entirely by the parent class.
        super.showData(adjustBill);
    }
}
