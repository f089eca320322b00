package kd.epm.eb.business.workbench;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;

/**
 * The organization tree of the report workbench. Each node keeps the member's name and number in
 * its data (a map with "name" and "number").
 */
public class WorkbenchTreeNodeHelper {
    private WorkbenchTreeNodeHelper() {
    }

    /** Adds to found every node below root whose number contains the text (any case). */
    public static void searchTreeByNumber(TreeNode root, List<TreeNode> found, String text) {
        if (root == null || text == null) {
            return;
        }
        String wanted = text.toLowerCase();
        if (root.getChildren() == null) {
            return;
        }
        for (TreeNode child : root.getChildren()) {
            String number = valueOf(child, "number");
            if (number != null && number.toLowerCase().contains(wanted)) {
                found.add(child);
            }
            searchTreeByNumber(child, found, text);
        }
    }

    /** Sets the text of the nodes and of their children as the display type (its index) says. */
    public static void switchTreeNodeShowName(List<TreeNode> nodes, String showType) {
        if (nodes == null) {
            return;
        }
        MemberDisplayTypeEnum type;
        try {
            type = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(Integer.valueOf(showType));
        } catch (NumberFormatException e) {
            type = MemberDisplayTypeEnum.NAME;
        }
        for (TreeNode node : nodes) {
            String name = valueOf(node, "name");
            String number = valueOf(node, "number");
            if (name != null || number != null) {
                node.setText(text(type, name, number));
            }
            switchTreeNodeShowName(node.getChildren(), showType);
        }
    }

    private static String text(MemberDisplayTypeEnum type, String name, String number) {
        switch (type) {
            case NUMBER:
            case LONGNUMBER:
                return number;
            case NAMEANDNUMBER:
            case LONGNAMENUMBER:
                return name + " " + number;
            case NUMBERANDNAME:
            case LONGNUMBERNAME:
                return number + " " + name;
            default:
                return name;
        }
    }

    private static String valueOf(TreeNode node, String key) {
        Object data = node.getData();
        Object value = data instanceof Map ? ((Map<?, ?>) data).get(key) : null;
        return value == null ? null : value.toString();
    }
}
