package kd.epm.eb.common.utils.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.compress.CompressParams;

/**
 * The move of the system import pages: members chosen in the source tree (left) are copied into
 * the target tree (right) as new members ("isNew" "1"), under the chosen target node, else under the
 * target counterpart of their source parent (same id or number), else under the target root; with
 * their children when the page asks. A member is left out when its number does not meet the rules
 * of member numbers, when the target (its tree or its stored members) already has its number (or,
 * checked by name, its name), or when the target parent may not take new children. Both trees are
 * kept in the page cache; moved source members are shown blue. New members can be taken back out of
 * the target; saved ones stay (the page is told).
 */
public class TreeMoveUtils {
    private static final Set<String> RESERVED = new LinkedHashSet<>(Arrays.asList("all", "none", "null", "other"));

    /** What a move works on: the trees and their cache keys, the members chosen, and the page's hooks. */
    public static class MoveParam {
        public Long modelId;
        public Long dimensionId;
        public Long datasetId;
        public boolean isEb;
        public boolean isNewEB;
        public boolean isAccount;
        public boolean isExpenseItem;
        /** The source is base data of the system (organisations, cost centres), not members. */
        public boolean isSystemBase;
        public boolean isCanMoveRoot = true;

        public boolean isSourceChecked;
        public TreeNode sourceRoot;
        public List<TreeNode> sourceNodes;
        public boolean isTargetChecked;
        public TreeNode targetRoot;
        public TreeNode targetNode;

        public String SOURCE_TREE_KEY;
        public String SOURCE_TREE_CACHE_KEY;
        public String SOURCE_SELECTED_CACHE_KEY;
        public String SOURCE_TREE_MOVE_NODE_ID;
        public String SOURCE_TREE_MOVE_NODE_NUM;
        public String SOURCE_ENTITY_NUMBER;
        public String SOURCE_VIEW_TYPE;
        public Long SOURCE_VIEW_ID;
        public String TARGET_TREE_KEY;
        public String TARGET_TREE_CACHE_KEY;
        public String TARGET_ENTITY_NUMBER;
        public QFilter[] TARGET_FILTERS;
        public Long TARGET_VIEW_ID;
        public CompressParams compressParams;

        /** With all the members below each chosen one. */
        public boolean includeAllChildren;
        /** With the members below each chosen one down to includeLevel levels. */
        public boolean includeChildren;
        public int includeLevel;
        /** Leave out the members that break the rules without stopping (a move of all). */
        public boolean ignOffSpecification;
        public boolean showMoveColor;

        /** The member whose children the hooks load, the levels to load, and whether it is of the target. */
        public TreeNode currentNode;
        public int queryLevel;
        public boolean currentTarget;

        /** The children of currentNode from the source (all levels below it). */
        public Function<MoveParam, List<TreeNode>> childFunction;
        /** The children of currentNode, one level. */
        public Function<MoveParam, List<TreeNode>> stepFunction;
        /** Whether the user may add members under the target node. */
        public Predicate<TreeNode> manageFunction;
        /** Why no member may be added under the target node (empty when it may). */
        public Function<TreeNode, String> checkBizFunction;
        /** Told of each saved member that is not taken back out. */
        public Consumer<TreeNode> cantMoveBackFunction;

        /** Names are checked too (new EB models keep member names unique). */
        public boolean hasVerifyName() {
            return isNewEB;
        }
    }

    /** One move on a page. */
    public static class Move {
        private final IFormView view;
        private final MoveParam param;
        private final IPageCache pageCache;
        private final Set<String> illegalSelectIds = new LinkedHashSet<>();
        private final Set<String> existNumbers = new LinkedHashSet<>();
        private final Set<String> existNames = new LinkedHashSet<>();
        private TreeNode sourceRoot;
        private TreeNode targetRoot;

        private Move(IFormView view, MoveParam param) {
            this.view = view;
            this.param = param;
            this.pageCache = view.getPageCache();
        }

        public static Move get(IFormView view, IDataModel model, MoveParam param) {
            return new Move(view, param);
        }

        public TreeNode getSourceRoot() {
            if (sourceRoot == null) {
                sourceRoot = param.sourceRoot != null ? param.sourceRoot
                        : TreeSearchUtils.getCacheTreeNode(pageCache, param.SOURCE_TREE_CACHE_KEY);
            }
            return sourceRoot;
        }

        private TreeNode getTargetRoot() {
            if (targetRoot == null) {
                targetRoot = param.targetRoot != null ? param.targetRoot
                        : TreeSearchUtils.getCacheTreeNode(pageCache, param.TARGET_TREE_CACHE_KEY);
            }
            return targetRoot;
        }

        /** The ids of the chosen members whose numbers break the rules. */
        public Set<String> getIllegalSelectIds() {
            return illegalSelectIds;
        }

        public Set<String> getExistNumbers() {
            return existNumbers;
        }

        public Set<String> getExistNames() {
            return existNames;
        }

        /** Moves the chosen source members. */
        public void move() {
            if (param.sourceNodes == null || param.sourceNodes.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择要引入的成员。", "TreeMoveUtils_0", "epm-eb-common"));
                return;
            }
            moveNodes(param.sourceNodes);
            if (!param.ignOffSpecification && !(illegalSelectIds.isEmpty() && existNumbers.isEmpty() && existNames.isEmpty())) {
                view.showTipNotification(ResManager.loadKDString("编码不合规或已存在的成员未引入。", "TreeMoveUtils_1", "epm-eb-common"));
            }
        }

        /** Moves the chosen source members, else every member of the source. */
        public void moveAll() {
            List<TreeNode> nodes = param.sourceNodes;
            TreeNode root = getSourceRoot();
            if ((nodes == null || nodes.isEmpty()) && root != null) {
                nodes = new ArrayList<>();
                if (param.isCanMoveRoot && !"-1".equals(root.getId())) {
                    nodes.add(root);
                } else if (root.getChildren() != null) {
                    nodes.addAll(root.getChildren());
                }
            }
            if (nodes != null) {
                moveNodes(nodes);
            }
        }

        private void moveNodes(List<TreeNode> nodes) {
            TreeNode target = getTargetRoot();
            if (target == null) {
                return;
            }
            TreeView targetTree = param.TARGET_TREE_KEY == null ? null : view.getControl(param.TARGET_TREE_KEY);
            Set<String> targetNumbers = new LinkedHashSet<>();
            Set<String> targetNames = new LinkedHashSet<>();
            collect(target, targetNumbers, targetNames);
            Map<String, TreeNode> moved = new HashMap<>();
            Set<String> refused = new LinkedHashSet<>();
            Set<String> movedIds = new LinkedHashSet<>();
            Set<String> movedNumbers = new LinkedHashSet<>();
            for (TreeNode node : nodes) {
                if (!param.isCanMoveRoot && getSourceRoot() != null && node.getId().equals(getSourceRoot().getId())) {
                    continue;
                }
                TreeNode parent = targetParent(node, target, moved);
                if (!mayAdd(parent, refused)) {
                    continue;
                }
                int levels = param.includeAllChildren ? Integer.MAX_VALUE : param.includeChildren ? Math.max(param.includeLevel, 1) : 0;
                moveNode(node, parent, levels, targetTree, targetNumbers, targetNames, moved, movedIds, movedNumbers);
            }
            TreeSearchUtils.cacheTreeNode(pageCache, param.TARGET_TREE_CACHE_KEY, target, param.compressParams);
            if (targetTree != null) {
                targetTree.expand(target.getId());
            }
            if (param.showMoveColor && !movedIds.isEmpty()) {
                colorSource(movedIds, movedNumbers);
            }
        }

        private void moveNode(TreeNode node, TreeNode parent, int levels, TreeView targetTree, Set<String> targetNumbers,
                              Set<String> targetNames, Map<String, TreeNode> moved, Set<String> movedIds, Set<String> movedNumbers) {
            if (moved.containsKey(node.getId())) {
                return;
            }
            String number = property(node, "number");
            String name = property(node, "name");
            if (!isLegalNumber(number)) {
                illegalSelectIds.add(node.getId());
                return;
            }
            if (targetNumbers.contains(number.toUpperCase(Locale.ROOT)) || storedNumber(number)) {
                existNumbers.add(number);
                return;
            }
            if (param.hasVerifyName() && name != null && targetNames.contains(name)) {
                existNames.add(name);
                return;
            }
            TreeNode copy = new TreeNode(parent.getId(), node.getId(), node.getText());
            Map<String, Object> data = node.getData() instanceof Map ? new HashMap<>((Map<String, Object>) node.getData()) : new HashMap<>();
            data.put("isNew", "1");
            data.put("parentid", parent.getId());
            copy.setData(data);
            copy.setLongNumber(node.getLongNumber());
            copy.setLeaf(true);
            parent.setLeaf(false);
            parent.addChild(copy);
            if (targetTree != null) {
                targetTree.addNode(copy);
                targetTree.expand(parent.getId());
            }
            targetNumbers.add(number.toUpperCase(Locale.ROOT));
            if (name != null) {
                targetNames.add(name);
            }
            moved.put(node.getId(), copy);
            movedIds.add(node.getId());
            movedNumbers.add(number);
            if (levels > 0) {
                for (TreeNode child : children(node)) {
                    moveNode(child, copy, levels - 1, targetTree, targetNumbers, targetNames, moved, movedIds, movedNumbers);
                }
            }
        }

        /** The node's children in the source, loaded through the page's hook when not loaded yet. */
        private List<TreeNode> children(TreeNode node) {
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                return new ArrayList<>(node.getChildren());
            }
            if (node.isLeaf() || param.childFunction == null && param.stepFunction == null) {
                return new ArrayList<>();
            }
            param.currentNode = node;
            param.currentTarget = false;
            param.queryLevel = 1;
            List<TreeNode> loaded = param.stepFunction != null ? param.stepFunction.apply(param) : param.childFunction.apply(param);
            return loaded == null ? new ArrayList<>() : loaded;
        }

        /** Where the member goes: the chosen target, else its source parent's counterpart, else the root. */
        private TreeNode targetParent(TreeNode node, TreeNode target, Map<String, TreeNode> moved) {
            if (param.targetNode != null) {
                TreeNode chosen = target.getTreeNode(param.targetNode.getId());
                return chosen != null ? chosen : target;
            }
            String parentId = node.getParentid();
            if (parentId != null && !parentId.isEmpty()) {
                if (moved.containsKey(parentId)) {
                    return moved.get(parentId);
                }
                TreeNode same = target.getTreeNode(parentId);
                if (same != null) {
                    return same;
                }
                TreeNode sourceParent = getSourceRoot() == null ? null : getSourceRoot().getTreeNode(parentId);
                String parentNumber = sourceParent == null ? null : property(sourceParent, "number");
                TreeNode byNumber = parentNumber == null ? null : findByNumber(target, parentNumber);
                if (byNumber != null) {
                    return byNumber;
                }
            }
            return target;
        }

        private boolean mayAdd(TreeNode parent, Set<String> refused) {
            if (refused.contains(parent.getId())) {
                return false;
            }
            boolean may = param.manageFunction == null || param.manageFunction.test(parent);
            if (may && param.checkBizFunction != null) {
                String reason = param.checkBizFunction.apply(parent);
                if (reason != null && !reason.isEmpty()) {
                    view.showTipNotification(reason);
                    may = false;
                }
            }
            if (!may) {
                refused.add(parent.getId());
            }
            return may;
        }

        /** Whether the target's stored members have the number. */
        private boolean storedNumber(String number) {
            if (param.TARGET_ENTITY_NUMBER == null) {
                return false;
            }
            QFBuilder builder = new QFBuilder();
            if (param.TARGET_FILTERS != null) {
                for (QFilter filter : param.TARGET_FILTERS) {
                    builder.add(filter);
                }
            } else {
                builder.add("model", "=", param.modelId);
                builder.add("dimension", "=", param.dimensionId);
            }
            builder.add("number", "=", number);
            return QueryServiceHelper.exists(param.TARGET_ENTITY_NUMBER, builder.toArray());
        }

        /** Takes the chosen new members (the target tree's ticked nodes, else its focused one) back out of the target. */
        public void remove() {
            TreeNode target = getTargetRoot();
            TreeView targetTree = param.TARGET_TREE_KEY == null ? null : view.getControl(param.TARGET_TREE_KEY);
            if (target == null || targetTree == null) {
                return;
            }
            List<String> ids = new ArrayList<>(targetTree.getTreeState().getCheckedNodeIds());
            if (ids.isEmpty()) {
                ids.addAll(targetTree.getTreeState().getSelectedNodeId());
            }
            List<TreeNode> nodes = new ArrayList<>();
            for (String id : ids) {
                TreeNode node = target.getTreeNode(id);
                if (node != null && node != target) {
                    nodes.add(node);
                }
            }
            removeNodes(target, targetTree, nodes);
        }

        /** Takes every new member back out of the target. */
        public void removeAll() {
            TreeNode target = getTargetRoot();
            TreeView targetTree = param.TARGET_TREE_KEY == null ? null : view.getControl(param.TARGET_TREE_KEY);
            if (target == null || targetTree == null) {
                return;
            }
            List<TreeNode> nodes = new ArrayList<>();
            collectNew(target, nodes);
            removeNodes(target, targetTree, nodes);
        }

        private void removeNodes(TreeNode target, TreeView targetTree, List<TreeNode> nodes) {
            Set<String> removedIds = new LinkedHashSet<>();
            Set<String> removedNumbers = new LinkedHashSet<>();
            boolean told = false;
            for (TreeNode node : nodes) {
                if (!"1".equals(property(node, "isNew"))) {
                    if (param.cantMoveBackFunction != null && !told) {
                        param.cantMoveBackFunction.accept(node);
                        told = true;
                    }
                    continue;
                }
                if (target.getTreeNode(node.getId()) == null) {
                    continue;
                }
                List<TreeNode> gone = new ArrayList<>();
                collectAll(node, gone);
                gone.forEach(n -> {
                    removedIds.add(n.getId());
                    removedNumbers.add(property(n, "number"));
                });
                target.deleteChildNode(node.getId());
                targetTree.deleteNode(node.getId());
            }
            TreeSearchUtils.cacheTreeNode(pageCache, param.TARGET_TREE_CACHE_KEY, target, param.compressParams);
            if (param.showMoveColor && !removedIds.isEmpty()) {
                uncolorSource(removedIds, removedNumbers);
            }
        }

        /** Shows the moved source members blue and keeps their ids and numbers for the page. */
        private void colorSource(Set<String> ids, Set<String> numbers) {
            keep(param.SOURCE_TREE_MOVE_NODE_ID, ids, true);
            keep(param.SOURCE_TREE_MOVE_NODE_NUM, numbers, true);
            paint(ids, "blue");
        }

        private void uncolorSource(Set<String> ids, Set<String> numbers) {
            keep(param.SOURCE_TREE_MOVE_NODE_ID, ids, false);
            keep(param.SOURCE_TREE_MOVE_NODE_NUM, numbers, false);
            paint(ids, null);
        }

        private void paint(Set<String> ids, String color) {
            TreeNode root = getSourceRoot();
            TreeView sourceTree = param.SOURCE_TREE_KEY == null ? null : view.getControl(param.SOURCE_TREE_KEY);
            if (root == null) {
                return;
            }
            for (String id : ids) {
                TreeNode node = root.getTreeNode(id);
                if (node != null) {
                    node.setColor(color);
                    if (sourceTree != null) {
                        sourceTree.updateNode(node);
                    }
                }
            }
            if (param.SOURCE_TREE_CACHE_KEY != null) {
                TreeSearchUtils.cacheTreeNode(pageCache, param.SOURCE_TREE_CACHE_KEY, root, param.compressParams);
            }
        }

        private void keep(String cacheKey, Collection<String> values, boolean add) {
            if (cacheKey == null) {
                return;
            }
            String cached = pageCache.get(cacheKey);
            Set<String> kept = cached == null || cached.isEmpty() ? new LinkedHashSet<>()
                    : new LinkedHashSet<>(JSON.parseArray(cached, String.class));
            if (add) {
                kept.addAll(values);
            } else {
                kept.removeAll(values);
            }
            pageCache.put(cacheKey, JSON.toJSONString(kept));
        }
    }

    /**
     * The rules of member numbers: half-width characters without spaces or marks such as "!", not
     * starting with ".", "_" or "-", no ".." , not ending with "._inv", and not a reserved word.
     */
    public static boolean isLegalNumber(String number) {
        if (number == null || number.isEmpty() || !number.matches("[\\x21-\\x7E&&[^!'\"\\\\,]]+")) {
            return false;
        }
        char first = number.charAt(0);
        String lower = number.toLowerCase(Locale.ROOT);
        return first != '.' && first != '_' && first != '-' && !number.contains("..")
                && !lower.endsWith("._inv") && !RESERVED.contains(lower);
    }

    private static String property(TreeNode node, String key) {
        Object data = node.getData();
        if (data instanceof Map) {
            Object value = ((Map<?, ?>) data).get(key);
            if (value == null) {
                value = ((Map<?, ?>) data).get(key.toUpperCase(Locale.ROOT));
            }
            return value == null ? null : value.toString();
        }
        if ("number".equals(key) && node.getText() != null) {
            // a node without data shows "number name"
            int space = node.getText().indexOf(' ');
            return space > 0 ? node.getText().substring(0, space) : node.getText();
        }
        return null;
    }

    private static void collect(TreeNode node, Set<String> numbers, Set<String> names) {
        String number = property(node, "number");
        if (number != null) {
            numbers.add(number.toUpperCase(Locale.ROOT));
        }
        String name = property(node, "name");
        if (name != null) {
            names.add(name);
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, numbers, names));
        }
    }

    private static TreeNode findByNumber(TreeNode node, String number) {
        if (number.equalsIgnoreCase(property(node, "number"))) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = findByNumber(child, number);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The new members of the tree that are not below another new one. */
    private static void collectNew(TreeNode node, List<TreeNode> nodes) {
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            if ("1".equals(property(child, "isNew"))) {
                nodes.add(child);
            } else {
                collectNew(child, nodes);
            }
        }
    }

    private static void collectAll(TreeNode node, List<TreeNode> nodes) {
        nodes.add(node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collectAll(child, nodes));
        }
    }
}
