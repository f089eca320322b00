package kd.epm.eb.common.utils.compress.object.node;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * A tree flattened into rows for a small cache. The first row names the data properties, the
 * compressed ones, and the dictionary of the compressed values; each further row is one node, in
 * depth-first order: id, parent id, text, long number, leaf, opened, whether it holds a list of children
 * (an empty one: children not loaded yet), then the values of the data
 * properties (a compressed property holds the index of its value in the dictionary).
 */
public class Node2Array {

    private static final int FIXED = 7;

    private static final Node2Array INSTANCE = new Node2Array();

    public static Node2Array get() {
        return INSTANCE;
    }

    public List<Object[]> toArray(TreeNode root, String[] properties, String[] compressProperties) {
        List<Object[]> rows = new ArrayList<>();
        List<Object> dictionary = new ArrayList<>();
        String[] props = properties == null ? new String[0] : properties;
        List<String> compressed = compressProperties == null ? new ArrayList<>() : Arrays.asList(compressProperties);
        rows.add(new Object[]{props, compressed.toArray(new String[0]), dictionary});
        if (root != null) {
            addRows(root, props, compressed, dictionary, new HashMap<>(), rows);
        }
        return rows;
    }

    private void addRows(TreeNode node, String[] props, List<String> compressed, List<Object> dictionary,
                         Map<Object, Integer> indexes, List<Object[]> rows) {
        Object[] row = new Object[FIXED + props.length];
        row[0] = node.getId();
        row[1] = node.getParentid();
        row[2] = node.getText();
        row[3] = node.getLongNumber();
        row[4] = node.isLeaf();
        row[5] = node.isOpened();
        row[6] = node.getChildren() != null;
        Map<?, ?> data = node.getData() instanceof Map ? (Map<?, ?>) node.getData() : null;
        for (int i = 0; i < props.length; i++) {
            Object value = data == null ? null : data.get(props[i]);
            if (value != null && compressed.contains(props[i])) {
                Integer index = indexes.get(value);
                if (index == null) {
                    index = dictionary.size();
                    dictionary.add(value);
                    indexes.put(value, index);
                }
                value = index;
            }
            row[FIXED + i] = value;
        }
        rows.add(row);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                addRows(child, props, compressed, dictionary, indexes, rows);
            }
        }
    }

    /** The root node of rows written by toArray (also after a JSON round trip); null for none. */
    public TreeNode fromArray(List<Object[]> rows) {
        if (rows == null || rows.size() < 2) {
            return null;
        }
        List<Object> header = asList(rows.get(0));
        List<Object> props = header.size() > 0 ? asList(header.get(0)) : new ArrayList<>();
        List<Object> compressed = header.size() > 1 ? asList(header.get(1)) : new ArrayList<>();
        List<Object> dictionary = header.size() > 2 ? asList(header.get(2)) : new ArrayList<>();
        Map<String, TreeNode> nodes = new HashMap<>();
        TreeNode root = null;
        for (int r = 1; r < rows.size(); r++) {
            Object[] row = rows.get(r);
            TreeNode node = new TreeNode(str(row[1]), str(row[0]), str(row[2]));
            node.setLongNumber(str(row[3]));
            node.setLeaf(Boolean.TRUE.equals(row[4]) || "true".equals(str(row[4])));
            node.setIsOpened(Boolean.TRUE.equals(row[5]) || "true".equals(str(row[5])));
            if (Boolean.TRUE.equals(row[6]) || "true".equals(str(row[6]))) {
                node.setChildren(new ArrayList<>());
            }
            Map<String, Object> data = new LinkedHashMap<>();
            for (int i = 0; i < props.size() && FIXED + i < row.length; i++) {
                String prop = str(props.get(i));
                Object value = row[FIXED + i];
                if (value != null && compressed.contains(prop)) {
                    int index = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
                    value = dictionary.get(index);
                }
                // a node's data holds only the properties it had (callers test containsKey, then read the value)
                if (value != null) {
                    data.put(prop, value);
                }
            }
            node.setData(data);
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
            nodes.put(node.getId(), node);
        }
        return root;
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        }
        return list;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
