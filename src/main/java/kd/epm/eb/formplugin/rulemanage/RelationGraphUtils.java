/*
 * Builds a tree from a directed graph of rule ids by layering: start from the nodes without
 * predecessors, then admit a node to the next layer only once all its predecessors are placed. The
 * layer number becomes the node's depth, and the placement order becomes its order index. A node
 * with several predecessors hangs, as the same object, under each of them. The list method walks
 * that tree breadth first and keeps each id once.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.MutableGraph;

import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;

/**
 * The tree of a relation graph of rules: under a root (DEFAULT_ROOT_NODE_ID_STRING) the nodes that
 * nothing leads to, under each node the nodes it leads to. A node's depth is its longest path from
 * the root, so sorting by depth puts every rule after the rules it depends on.
 */
public class RelationGraphUtils {
    public static final String DEFAULT_ROOT_NODE_ID_STRING = "DEFAULT_ROOT_NODE_ID_STRING";

    public static RelationGraphNodePojoTree getRelationGraphNodePojoTree(MutableGraph<String> graph) {
        Map<String, Integer> deepMap = new HashMap<>(graph.nodes().size() * 2);
        Set<String> done = new LinkedHashSet<>();
        List<String> layer = new ArrayList<>();
        // Nodes without incoming edges form the first layer, at depth 1.
        for (String node : graph.nodes()) {
            if (graph.inDegree(node) == 0) {
                layer.add(node);
            }
        }
        int deep = 1;
        while (!layer.isEmpty()) {
            List<String> next = new ArrayList<>();
            for (String node : layer) {
                deepMap.put(node, deep);
                done.add(node);
            }
            for (String node : layer) {
                for (String successor : graph.successors(node)) {
                    // Requiring all predecessors to be placed first makes depth 1 plus the deepest
                    // predecessor. With A→B, A→C and B→C, C waits for B and gets depth 3, not 2.
                    // Nodes on a cycle, or reachable only through one, never qualify and are left
                    // out of the tree.
                    if (!done.contains(successor) && !next.contains(successor) && done.containsAll(graph.predecessors(successor))) {
                        next.add(successor);
                    }
                }
            }
            layer = next;
            deep++;
        }
        Map<String, RelationGraphNodePojoTree> treeNodes = new HashMap<>(done.size() * 2);
        // done keeps layer order, so the order index rises with depth.
        int order = 0;
        for (String node : done) {
            treeNodes.put(node, new RelationGraphNodePojoTree(node, order++, deepMap.get(node)));
        }
        // The synthetic root has order -1 and depth 0, below every real node.
        RelationGraphNodePojoTree root = new RelationGraphNodePojoTree(DEFAULT_ROOT_NODE_ID_STRING, -1, 0);
        for (String node : done) {
            RelationGraphNodePojoTree treeNode = treeNodes.get(node);
            if (graph.inDegree(node) == 0) {
                root.getChildrenList().add(treeNode);
            }
            for (String successor : graph.successors(node)) {
                // Skips successors that never got a layer, the ones left out by a cycle.
                if (treeNodes.containsKey(successor)) {
                    treeNode.getChildrenList().add(treeNodes.get(successor));
                }
            }
        }
        return root;
    }

    /** The nodes of the tree, each once, the root first. */
    public static List<RelationGraphNodePojoTree> getItemRelationGraphNodePojoTreeList(RelationGraphNodePojoTree root) {
        List<RelationGraphNodePojoTree> list = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        List<RelationGraphNodePojoTree> queue = new ArrayList<>();
        queue.add(root);
        // An index loop lets the queue grow while it is walked.
        for (int i = 0; i < queue.size(); i++) {
            RelationGraphNodePojoTree node = queue.get(i);
            // Dedupes by id, so a node shared by several parents is listed once, at its first
            // breadth-first visit.
            if (seen.add(node.getCurrentString())) {
                list.add(node);
                queue.addAll(node.getChildrenList());
            }
        }
        return list;
    }
}
