package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Searching members in the member trees of the dimension pages.
 */
public class SearchHelper {
    private SearchHelper() {
    }

    /**
     * The rows (position -> member id) whose number, or name when byName, contains the text (any
     * case). Every row is also put into allRows.
     */
    public static TreeMap<Integer, Long> getSearchItemId(String text, List<DynamicObject> members,
            TreeMap<Integer, Long> allRows, boolean byName) {
        TreeMap<Integer, Long> found = new TreeMap<>();
        String wanted = text == null ? "" : text.trim().toLowerCase();
        for (int i = 0; i < members.size(); i++) {
            DynamicObject member = members.get(i);
            long id = member.getLong("id");
            allRows.put(i, id);
            String number = member.getString("number");
            String name = byName ? member.getString("name") : null;
            if ((number != null && number.toLowerCase().contains(wanted)) || (name != null && name.toLowerCase().contains(wanted))) {
                found.put(i, id);
            }
        }
        return found;
    }

    /** The ids of the member's parents, nearest first, up to the root. */
    public static List<String> getOrgParentNodeList(Long modelId, Long dimensionId, String memberId, String memberEntity) {
        List<String> parents = new ArrayList<>(8);
        Set<Long> seen = new HashSet<>(8);
        Long id = Long.valueOf(memberId);
        while (id != null && id != 0L && seen.add(id)) {
            DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "parent",
                    new QFilter("id", "=", id).and("dimension", "=", dimensionId).toArray());
            long parent = member == null ? 0L : member.getLong("parent");
            if (parent == 0L) {
                break;
            }
            parents.add(String.valueOf(parent));
            id = parent;
        }
        return parents;
    }

    /**
     * Inserts the members below the row of their parent in the tree entry (as its subtree) and gives
     * the row of the member to focus (the parent's row when the member is not among them).
     */
    public static int fillTreeEntryEntity(IDataModel model, DynamicObjectCollection members, List<String> properties,
                                          String focusId, int parentRow, String parentId) {
        TreeEntryEntityUtils.batchInsertTreeEntryRows(model, members.toArray(new DynamicObject[0]),
                properties.toArray(new String[0]), parentRow, Long.valueOf(parentId), null);
        DynamicObjectCollection rows = model.getEntryEntity("treeentryentity");
        for (int row = 0; row < rows.size(); row++) {
            if (focusId != null && focusId.equals(rows.get(row).getString("id"))) {
                return row;
            }
        }
        return parentRow;
    }
}
