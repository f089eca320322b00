/*
 * Turns the page's adjustment grid into an AdjustBill and asks the overall adjust service for the
 * cells it touches and their budget balances. For each balance, it sums the adjustments of the
 * cells whose members match. Balances whose control setting is missing or allows exceeding are
 * skipped. The others, when lowered below zero, become lines built by pojoOf and are sent as JSON
 * to the check page. CheckAdjust calls this check after its transfer group balance passes.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.AdjustCheckBalancePojo;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * The check of an adjustment bill of a budget management model against the budget control: a
 * cell (its row's members in a period) that the bill's rows lower beyond what is left of it (its
 * balance), while its control rule does not let the budget be exceeded, stops the bill. The
 * cells that do are listed on the check page (eb_adjustcheck).
 */
public class CheckAdjustment {
    /**
     * The entry grid of adjustment rows, also read by CheckAdjust for its group sums.
     */
    static final String GRID = "entryentity";
    static final String CHECK_FORM = "eb_adjustcheck";
    /**
     * The itemClickBar value for which a passing check is announced; other callers pass silently.
     */
    private static final String ADJUST_CHECK = "adjustcheck";
    private static final String PROJECT = "epm-eb-formplugin";

    private CheckAdjustment() {
    }

    /**
     * Checks the page's bill (its grid's rows with their organisation, account and metric, in the
     * periods of budgetperiods): true when a cell goes beyond its balance, its check page shown;
     * else false, with a success message when the user asked for the check (adjustcheck). The bill's
     * type is formType (billType as its billtype holds it).
     */
    public static boolean bgmIsAdjustment(IDataModel dataModel, DynamicInfoCollection customDims, IFormView view,
            String itemClickBar, String formType, String billType) {
        DynamicObjectCollection rows = dataModel.getEntryEntity(GRID);
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        // Only rows with organisation, account and metric all filled go into the bill; cell rows
        // are later read back as indexes into the full grid, so the indexes here are grid
        // positions.
        Set<Integer> rowNums = new HashSet<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.get("adjentity") != null && row.get("adjaccount") != null && row.get("adjmetric") != null) {
                rowNums.add(i);
            }
        }
        // Column i stands for the (i+1)-th budget period; its number is kept so a cell's period
        // maps back to its position and to the field adjadjustdata(i+1), e.g. the period at index
        // 0 reads adjadjustdata1.
        Set<Integer> columns = new HashSet<>(periods.size());
        List<String> periodNumbers = new ArrayList<>(periods.size());
        for (int i = 0; i < periods.size(); i++) {
            columns.add(i);
            periodNumbers.add(periods.get(i).getString("fbasedataid.number"));
        }
        List<AdjustCheckBalancePojo> beyond = new ArrayList<>(4);
        // With no complete row or no period, nothing is converted or queried and the check passes.
        if (!rowNums.isEmpty() && !columns.isEmpty()) {
            AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(dataModel, rowNums, columns);
            IAdjustBillService service = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
            List<CompareDataPojo> cells = service.getCompareDataList(adjustBill);
            Collection<IBudgetBalance> balances = service.queryBudgetBalance(adjustBill, cells);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
            for (IBudgetBalance balance : balances) {
                // A balance with no control setting, or whose setting lets the budget be exceeded,
                // cannot stop the bill.
                if (balance.getSetting() == null || balance.getSetting().isBeyond()) {
                    continue;
                }
                Map<Integer, BigDecimal> adjusts = new LinkedHashMap<>(4);
                CompareDataPojo first = null;
                // Every cell whose members match the balance, custom dimensions included, counts
                // toward it; the first match supplies the row and period shown on the check page.
                for (CompareDataPojo cell : cells) {
                    if (AdjustHelper.isDimMemberSame(balance, cell, customDims)) {
                        first = first == null ? cell : first;
                        int column = periodNumbers.indexOf(cell.getPreiod()) + 1;
                        // Amounts are summed per grid row, so one row matched twice at -30 and -20
                        // adds -50 under that row.
                        adjusts.merge(cell.getRow(), rows.get(cell.getRow()).getBigDecimal("adjadjustdata" + column), BigDecimal::add);
                    }
                }
                BigDecimal adjust = adjusts.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                // The balance after the adjustment: a balance of 100 with -150 leaves -50 and is
                // listed, while -80 leaves 20 and passes; a net raise never stops the bill, even
                // on a negative balance.
                BigDecimal left = nullToZero(balance.getBalance()).add(adjust);
                if (first != null && adjust.signum() < 0 && left.signum() < 0) {
                    beyond.add(pojoOf(rows.get(first.getRow()), periods.get(periodNumbers.indexOf(first.getPreiod())), balance, adjust, left,
                            customDims, modelCache));
                }
            }
        }
        if (!beyond.isEmpty()) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(CHECK_FORM);
            // Form type "2" gets the transfer check caption, any other value the adjustment check
            // caption.
            parameter.setCaption("2".equals(formType) ? ResManager.loadKDString("调剂检查", "CheckAdjustment_1", PROJECT)
                    : ResManager.loadKDString("调整检查", "CheckAdjustment_2", PROJECT));
            parameter.setCustomParam("adjustcheckbalance", JSON.toJSONString(beyond));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(parameter);
            // True tells the caller the bill failed; no close callback is set, so the check page
            // only shows the lines.
            return true;
        }
        if (ADJUST_CHECK.equals(itemClickBar)) {
            view.showSuccessNotification(ResManager.loadKDString("调整检查通过。", "CheckAdjustment_0", PROJECT));
        }
        return false;
    }

    /** The line of the check page for the cell: the row's members, the period, the budget and balance after the adjustment. */
    private static AdjustCheckBalancePojo pojoOf(DynamicObject row, DynamicObject period, IBudgetBalance balance, BigDecimal adjust,
            BigDecimal left, DynamicInfoCollection customDims, IModelCacheHelper modelCache) {
        AdjustCheckBalancePojo pojo = new AdjustCheckBalancePojo();
        DynamicObject entity = row.getDynamicObject("adjentity");
        // The organisation's sequence comes from the model cache; an organisation the cache does
        // not hold gets 0.
        Member entityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), 0L, entity.getLong("id"));
        pojo.setEntitySeq(entityMember == null ? 0 : entityMember.getSeq());
        pojo.setEntityNumber(entity.getString("number"));
        pojo.setEntityName(entity.getString("name"));
        pojo.setAccountNumber(row.getDynamicObject("adjaccount").getString("number"));
        pojo.setAccountName(row.getDynamicObject("adjaccount").getString("name"));
        pojo.setMetricNumber(row.getDynamicObject("adjmetric").getString("number"));
        pojo.setMetricName(row.getDynamicObject("adjmetric").getString("name"));
        DynamicObject ic = row.getDynamicObject("adjinternalcompany");
        pojo.setIcNumber(ic == null ? null : ic.getString("number"));
        pojo.setIcName(ic == null ? null : ic.getString("name"));
        StringJoiner names = new StringJoiner(",");
        StringJoiner numbers = new StringJoiner(",");
        // The custom dimensions are the row properties listed under controlkey; only filled ones
        // are joined, and names and numbers are added together so both lists keep the same order.
        for (Object key : customDims.getAllValOfOneProp("controlkey")) {
            DynamicObject member = row.getDynamicObject((String) key);
            if (member != null) {
                names.add(member.getString("name"));
                numbers.add(member.getString("number"));
            }
        }
        pojo.setCustomDimsName(names.toString());
        pojo.setCustomDimsLongNumber(numbers.toString());
        pojo.setGroupName(row.getString("adjgroupnum"));
        pojo.setControlType(balance.getSetting().getSettingType() == null ? null : balance.getSetting().getSettingType().getName());
        // Always the "no" text, since only cells whose setting does not allow exceeding reach this
        // line.
        pojo.setBeyondFlag(ResManager.loadKDString("否", "CheckAdjustment_3", PROJECT));
        pojo.setPeriod(period.getString("fbasedataid.name"));
        pojo.setPeriodNumber(period.getString("fbasedataid.number"));
        // Shows the budget after the adjustment, e.g. a budget of 500 lowered by 150 shows 350; a
        // missing budget, occupation or execution counts as zero.
        pojo.setAdjustCheckBudget(nullToZero(balance.getBudget()).add(adjust));
        pojo.setAdjustCheckOccupation(nullToZero(balance.getOccupation()));
        pojo.setExecute(nullToZero(balance.getExecute()));
        pojo.setAdjustCheckBalance(left);
        return pojo;
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
