package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Fills the tree entry ("treeentryentity") of the dimension member forms: one row per member, with
 * "id", "pid", "isgroupnode" and the shown properties, parents before their children.
 */
public class TreeEntryEntityUtils {

    private static final String ENTRY = "treeentryentity";

    private TreeEntryEntityUtils() {
    }

    /** Members by their order among their siblings ("dseq"). */
    public static Comparator<DynamicObject> getMembDseqComparator() {
        return Comparator.comparingInt(m -> m.getInt("dseq"));
    }

    /** The rows of the ancestors of a row, root first: the rows to expand to show it. */
    public static int[] focus(IDataModel model, int row) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        Map<Long, Integer> rowById = new HashMap<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            rowById.put(rows.get(i).getLong("id"), i);
        }
        LinkedList<Integer> path = new LinkedList<>();
        if (row < 0 || row >= rows.size()) {
            return new int[0];
        }
        Integer parentRow = rowById.get(rows.get(row).getLong("pid"));
        while (parentRow != null && !path.contains(parentRow)) {
            path.addFirst(parentRow);
            parentRow = rowById.get(rows.get(parentRow).getLong("pid"));
        }
        return path.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Fills the entry with the members as a tree, siblings in their order; with groupFlag the parents are marked as group nodes. */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> properties, boolean groupFlag) {
        model.deleteEntryData(ENTRY);
        List<DynamicObject> ordered = treeOrder(members.toArray(new DynamicObject[0]), null);
        fill(model, ordered, properties.toArray(new String[0]), -1, groupFlag);
    }

    /**
     * Fills the entry with the members as a tree and returns the root member (or null). A virtual
     * tree shows the root and its children only; the rest is loaded when a node is expanded.
     */
    public static DynamicObject buildMemberTree(IDataModel model, DynamicObject[] members, String[] properties, boolean isVirtual, Long viewId, String dimNumber) {
        model.deleteEntryData(ENTRY);
        List<DynamicObject> ordered = treeOrder(members, null);
        if (ordered.isEmpty()) {
            return null;
        }
        DynamicObject root = ordered.get(0);
        if (isVirtual) {
            long rootId = root.getLong("id");
            List<DynamicObject> shown = new ArrayList<>();
            for (DynamicObject member : ordered) {
                if (member == root || parentId(member) == rootId) {
                    shown.add(member);
                }
            }
            ordered = shown;
        }
        fill(model, ordered, properties, -1, true);
        return root;
    }

    /** Inserts the members below the given row, as the subtree under the parent id. */
    public static void batchInsertTreeEntryRows(IDataModel model, DynamicObject[] members, String[] properties, int insertRow, Long parentId, String dimNumber) {
        List<DynamicObject> ordered = treeOrder(members, parentId);
        fill(model, ordered, properties, insertRow, true);
    }

    private static long parentId(DynamicObject member) {
        Object parent = member.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        return parent == null ? 0L : Long.parseLong(parent.toString());
    }

    /** The members depth first, siblings by dseq; from the given parent, or from the members without a parent in the set. */
    private static List<DynamicObject> treeOrder(DynamicObject[] members, Long rootParent) {
        Map<Long, List<DynamicObject>> children = new HashMap<>(members.length);
        Map<Long, DynamicObject> byId = new HashMap<>(members.length);
        for (DynamicObject member : members) {
            byId.put(member.getLong("id"), member);
        }
        List<DynamicObject> tops = new ArrayList<>();
        for (DynamicObject member : members) {
            long pid = parentId(member);
            if ((rootParent != null && pid == rootParent) || (rootParent == null && !byId.containsKey(pid))) {
                tops.add(member);
            } else {
                children.computeIfAbsent(pid, k -> new ArrayList<>()).add(member);
            }
        }
        List<DynamicObject> ordered = new ArrayList<>(members.length);
        tops.sort(getMembDseqComparator());
        for (DynamicObject top : tops) {
            walk(top, children, ordered);
        }
        return ordered;
    }

    private static void walk(DynamicObject member, Map<Long, List<DynamicObject>> children, List<DynamicObject> ordered) {
        ordered.add(member);
        List<DynamicObject> kids = children.get(member.getLong("id"));
        if (kids != null) {
            kids.sort(getMembDseqComparator());
            for (DynamicObject kid : kids) {
                walk(kid, children, ordered);
            }
        }
    }

    private static void fill(IDataModel model, List<DynamicObject> ordered, String[] properties, int afterRow, boolean groupFlag) {
        if (ordered.isEmpty()) {
            return;
        }
        int[] rows = afterRow < 0 ? model.batchCreateNewEntryRow(ENTRY, ordered.size())
                : model.batchInsertEntryRow(ENTRY, afterRow + 1, ordered.size());
        Map<Long, Boolean> hasChildren = new HashMap<>(ordered.size());
        for (DynamicObject member : ordered) {
            hasChildren.put(parentId(member), Boolean.TRUE);
        }
        List<String> props = Arrays.asList(properties);
        for (int i = 0; i < ordered.size(); i++) {
            DynamicObject member = ordered.get(i);
            DynamicObject row = model.getEntryRowEntity(ENTRY, rows[i]);
            long id = member.getLong("id");
            row.set("id", id);
            row.set("pid", parentId(member));
            if (groupFlag) {
                row.set("isgroupnode", hasChildren.containsKey(id) || !member.getBoolean("isleaf") && member.get("isleaf") != null);
            }
            for (String prop : props) {
                if (!"id".equals(prop) && !"pid".equals(prop)) {
                    row.set(prop, member.get(prop));
                }
            }
        }
    }
}
