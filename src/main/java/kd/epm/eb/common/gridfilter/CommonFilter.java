package kd.epm.eb.common.gridfilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.form.control.FilterGrid;

/**
 * The common condition of a page (a filter grid on a bill's fields), as a rule keeps it: the grid's
 * columns are the bill's fields with the comparisons a stored condition may use.
 */
public interface CommonFilter {

    /**
     * The comparisons of a filter column: id, operator and value, in the order of the stored
     * conditions' codes 1..12 (=, <>, >, <, >=, <=, is null, is not null, like, not like, in, not in).
     */
    String[][] COMPARE_TYPES = {{"67", "=", ""}, {"83", "<>", ""}, {"21", ">", ""}, {"36", "<", ""},
            {"65", ">=", ""}, {"19", "<=", ""}, {"37", "=", "ISNULL"}, {"9", "<>", "NOTISNULL"},
            {"59", "LIKE", ""}, {"58", "NOT LIKE", ""}, {"17", "IN", ""}, {"34", "Not IN", ""}};

    /** The condition the grid holds, as a base data condition (null when the grid holds none). */
    default FlexBDValueCondition filterConditionValue(FilterGrid filterGrid, String billNumber) {
        if (filterGrid == null || filterGrid.getFilterGridState().getFilterCondition() == null) {
            return null;
        }
        FlexBDValueCondition condition = new FlexBDValueCondition();
        condition.setFilterCondition(filterGrid.getFilterGridState().getFilterCondition());
        return condition;
    }

    /** The filter columns of the bill's fields (entries left out): fieldName, fieldCaption, compareTypeList. */
    default List<Map<String, Object>> getFilterFields(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>(16);
        if (entityType == null) {
            return columns;
        }
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof DynamicCollectionProperty || "id".equals(property.getName())) {
                continue;
            }
            List<Object> compareTypes = new ArrayList<>(COMPARE_TYPES.length);
            for (String[] type : COMPARE_TYPES) {
                compareTypes.add(new CompareType(type[0], type[1], type[2], null));
            }
            Map<String, Object> column = new HashMap<>(4);
            column.put("fieldName", property.getName());
            LocaleString caption = property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName() : null;
            column.put("fieldCaption", caption == null ? property.getName() : caption.toString());
            column.put("compareTypeList", compareTypes);
            columns.add(column);
        }
        return columns;
    }
}
