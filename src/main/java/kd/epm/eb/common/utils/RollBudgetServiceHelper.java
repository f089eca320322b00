package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The rolling budget's look-ups. */
public class RollBudgetServiceHelper {

    private static final RollBudgetServiceHelper INSTANCE = new RollBudgetServiceHelper();

    private RollBudgetServiceHelper() {
    }

    public static RollBudgetServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The rolling data type of a start period: the model's data type member (epm_datatypemembertree:
     * id, number) under the rolling budget branch (longnumber DataType!RollBudget...) whose number begins
     * with the period's number, the first by number; null when none.
     */
    public DynamicObject getDataType(Long modelId, String periodNumber) {
        DynamicObjectCollection rows = QueryServiceHelper.query("epm_datatypemembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("longnumber", "like", "DataType!RollBudget%"),
                        new QFilter("number", "like", periodNumber + "%")}, "number");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
