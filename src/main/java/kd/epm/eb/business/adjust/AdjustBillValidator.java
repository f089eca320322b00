package kd.epm.eb.business.adjust;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;

/**
 * The check of a budget management model's adjustment bill on its page before it is saved or
 * submitted: its rows (entryentity) may not repeat a combination of members within a transfer
 * group (adjgroupnum) unless the model's control parameter allows it (allowsamedim_<bill type>).
 */
public class AdjustBillValidator {
    private static final String GRID = "entryentity";
    private static final String PROJECT = "epm-eb-business";

    private AdjustBillValidator() {
    }

    /**
     * Checks the completed rows (their numbers) of the page's bill by their members, alike for a
     * save and a submit (opType); throws the message when two rows repeat a combination.
     */
    public static void singleValidate(IDataModel model, Set<Integer> completedRowNums, String opType) {
        DynamicObjectCollection rows = model.getEntryEntity(GRID);
        DynamicObject modelObj = (DynamicObject) model.getValue("model");
        Object billType = model.getValue("billtype");
        if (modelObj == null || AdjustHelper.isAllowSameDim(modelObj.getLong("id"),
                billType == null ? EbAdjBillTypeEnum.adjust.getNumber() : billType.toString())) {
            return;
        }
        Map<String, Integer> firstRows = new LinkedHashMap<>(16);
        for (int rowNum : new TreeSet<>(completedRowNums)) {
            if (rowNum >= rows.size()) {
                continue;
            }
            String members = membersOf(rows.get(rowNum));
            Integer first = firstRows.putIfAbsent(members, rowNum);
            if (first != null) {
                throw new KDBizException(ResManager.loadResFormat("第%1行与第%2行的维度组合相同，请修改后重试。", "AdjustBillValidator_0", PROJECT,
                        first + 1, rowNum + 1));
            }
        }
    }

    /** The row's members (the ids in its member fields) and its transfer group. */
    private static String membersOf(DynamicObject row) {
        StringJoiner members = new StringJoiner(",");
        for (String key : AbstractAdjustValidator.getEntityKeys(false)) {
            Object value = row.get("adj" + key);
            members.add(value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : "");
        }
        String group = row.getString("adjgroupnum");
        members.add(group == null ? "" : group.trim());
        return members.toString();
    }
}
