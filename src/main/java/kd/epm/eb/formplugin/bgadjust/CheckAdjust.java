package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * The check of a transfer bill (调剂单) of a budget management model: within each transfer group
 * (adjgroupnum; rows without one form one group) what the rows raise equals what they lower, in
 * all the periods; then the check of every adjustment bill against the budget control
 * (CheckAdjustment).
 */
public class CheckAdjust {
    private static final String PROJECT = "epm-eb-formplugin";

    private CheckAdjust() {
    }

    /** True when a group does not balance (its message shown) or a cell goes beyond its balance; else CheckAdjustment's answer. */
    public static boolean bgmIsAdjust(IDataModel dataModel, DynamicInfoCollection customDims, IFormView view,
            String itemClickBar, String formType, String billType) {
        DynamicObjectCollection rows = dataModel.getEntryEntity(CheckAdjustment.GRID);
        int periods = ((DynamicObjectCollection) dataModel.getValue("budgetperiods")).size();
        Map<String, BigDecimal> groups = new LinkedHashMap<>(8);
        for (DynamicObject row : rows) {
            String group = row.getString("adjgroupnum") == null ? "" : row.getString("adjgroupnum").trim();
            for (int column = 1; column <= periods; column++) {
                groups.merge(group, row.getBigDecimal("adjadjustdata" + column), BigDecimal::add);
            }
        }
        for (Map.Entry<String, BigDecimal> group : groups.entrySet()) {
            if (group.getValue().signum() != 0) {
                view.showErrorNotification(group.getKey().isEmpty()
                        ? ResManager.loadResFormat("调剂单的调增金额与调减金额相差%1，请修改后重试。", "CheckAdjust_0", PROJECT, group.getValue().toPlainString())
                        : ResManager.loadResFormat("调剂组“%1”的调增金额与调减金额相差%2，请修改后重试。", "CheckAdjust_1", PROJECT,
                                group.getKey(), group.getValue().toPlainString()));
                return true;
            }
        }
        return CheckAdjustment.bgmIsAdjustment(dataModel, customDims, view, itemClickBar, formType, billType);
    }
}
