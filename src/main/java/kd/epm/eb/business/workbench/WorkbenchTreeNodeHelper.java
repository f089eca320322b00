/*
 * Builds the organization tree of the report workbench and works on it. buildOrgTreeNode turns the
 * organization members of a view into linked TreeNodes, each carrying a name/number map as its
 * data. searchTreeByNumber and switchTreeNodeShowName walk such a tree recursively and read that
 * map through valueOf: the first collects nodes by number, the second resets their text. The class
 * only holds static methods and cannot be instantiated.
 */
package kd.epm.eb.business.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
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
        // A null root or a null search text finds nothing and leaves found as it was.
        if (root == null || text == null) {
            return;
        }
        // The text is lowered once here and each number is lowered when compared, so a search for
        // ab matches AB12.
        String wanted = text.toLowerCase();
        if (root.getChildren() == null) {
            return;
        }
        // Root itself is never tested, only its descendants. A child is searched below even when
        // it matched, so a match and its matching children are all added, each parent before its
        // children.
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
            // A display type that is not a number, null included, throws NumberFormatException and
            // falls back to showing the name.
            type = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(Integer.valueOf(showType));
        } catch (NumberFormatException e) {
            type = MemberDisplayTypeEnum.NAME;
        }
        for (TreeNode node : nodes) {
            String name = valueOf(node, "name");
            String number = valueOf(node, "number");
            // Nodes with neither a name nor a number in their data keep their text, but their
            // children are still renamed.
            if (name != null || number != null) {
                node.setText(text(type, name, number));
            }
            switchTreeNodeShowName(node.getChildren(), showType);
        }
    }

    /**
     * The long display types give the same text as the short ones, since the node's data keeps
     * only name and number. With name Sales and number S01, NAMEANDNUMBER gives "Sales S01" and
     * NUMBERANDNAME gives "S01 Sales".
     */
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

    /**
     * Data that is not a map, or a map without the key, gives null instead of failing.
     */
    private static String valueOf(TreeNode node, String key) {
        Object data = node.getData();
        Object value = data instanceof Map ? ((Map<?, ?>) data).get(key) : null;
        return value == null ? null : value.toString();
    }

    /**
     * The tree of the given organizations in the view, with their parents up to the root so that
     * it holds together; null when none of them is in the view.
     */
    public static TreeNode buildOrgTreeNode(IModelCacheHelper cache, Long viewId, Set<Long> orgIds) {
        Map<Long, Member> members = new LinkedHashMap<>(16);
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                // Walks from each organization up through its parents and stops at one already
                // collected, so a shared ancestor is added once and the chain above it is not
                // walked again. An organization that is not in the view gives a null member and
                // adds nothing.
                for (Member m = cache.getMember("Entity", viewId, orgId); m != null && !members.containsKey(m.getId()); m = m.getParent()) {
                    members.put(m.getId(), m);
                }
            }
        }
        Map<Long, TreeNode> nodes = new HashMap<>(members.size() * 2);
        for (Member member : members.values()) {
            Long parentId = member.getParentId();
            // A member without a parent gets an empty parent id, and ids become strings for the
            // node.
            TreeNode node = new TreeNode(parentId == null ? "" : String.valueOf(parentId), String.valueOf(member.getId()), member.getName());
            Map<String, String> data = new HashMap<>(4);
            data.put("name", member.getName());
            data.put("number", member.getNumber());
            node.setData(data);
            node.setLongNumber(member.getLongNumber());
            // Only the given organizations are enabled; parents added to connect them are shown
            // disabled.
            node.setDisabled(!orgIds.contains(member.getId()));
            nodes.put(member.getId(), node);
        }
        TreeNode root = null;
        List<Member> ordered = new ArrayList<>(members.values());
        // Sorting by level, then by seq within a level, fixes the order in which siblings are
        // added under their parent and which parentless node is met first.
        ordered.sort((a, b) -> a.getLevel() != b.getLevel() ? Integer.compare(a.getLevel(), b.getLevel()) : Integer.compare(a.getSeq(), b.getSeq()));
        for (Member member : ordered) {
            TreeNode node = nodes.get(member.getId());
            TreeNode parent = member.getParentId() == null ? null : nodes.get(member.getParentId());
            // The first node met without a parent in the map becomes the root and is opened. A
            // later node without a parent in the map is not added to the tree.
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
                root.setIsOpened(true);
            }
        }
        // Null when orgIds is null or empty, or when none of its ids is in the view.
        return root;
    }
}
