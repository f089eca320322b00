/*
 * Import check for batch rule plans. apply deserializes the plan carried in the import's check
 * parameter and asks RuleBatchUtils for a pair: a pass flag and the plan rows that must be newly
 * created. It appends those rows to the plan and returns the flag. Appending rows reruns the
 * maximum cell amount check over the whole plan.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.pojo.ImportCheckPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 批量计算校验 函数
 * </p>
 **/
public class RuleBatchImportCheckFunction implements Function<ImportCheckPojo, Boolean> {


    @Override
    public Boolean apply(ImportCheckPojo importCheckPojo) {
        // The check parameter must hold a serialized RuleBatchPlanPojo, otherwise this cast fails.
        RuleBatchPlanPojo ruleBatchPlanPojo = (RuleBatchPlanPojo) ObjectSerialUtil.deSerializedBytes(importCheckPojo.getImportPojo().getCheckParamString());
        Pair<Boolean, List<RuleBatchPlanRowPojo>> needCreateNewRuleBatchPlanRowPojoListPair =
                RuleBatchUtils.getNeedCreateNewRuleBatchPlanRowPojoListPair(importCheckPojo.getFormView(), importCheckPojo.getImportPojo(), ruleBatchPlanPojo);
        // Rows from the right side are appended whether the left flag is true or false.
        addAllRuleBatchPlanRowPojoList(ruleBatchPlanPojo, needCreateNewRuleBatchPlanRowPojoListPair.getRight());
        return needCreateNewRuleBatchPlanRowPojoListPair.getLeft();
    }

    /**
     * 增加 RuleBatchPlanRowPojoList
     * @param ruleBatchPlanPojo RuleBatchPlanPojo
     * @param needCreateNewRuleBatchPlanRowPojoListPairRight 需要添加的 RuleBatchPlanRowPojoList
     */
    public static void addAllRuleBatchPlanRowPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, List<RuleBatchPlanRowPojo> needCreateNewRuleBatchPlanRowPojoListPairRight) {
        // Null or empty input returns early, so the cell amount check is skipped too.
        if (CollectionUtils.isEmpty(needCreateNewRuleBatchPlanRowPojoListPairRight)) {
            return;
        }
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (ruleBatchPlanRowPojoList == null) {
            // A plan without a row list gets a new one sized to the incoming rows, attached to the
            // plan before rows are added.
            ruleBatchPlanRowPojoList = new ArrayList<>(needCreateNewRuleBatchPlanRowPojoListPairRight.size());
            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
        }
        ruleBatchPlanRowPojoList.addAll(needCreateNewRuleBatchPlanRowPojoListPairRight);
        // Runs after the append, so it sees the existing rows plus the new ones.
        RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
    }

}
