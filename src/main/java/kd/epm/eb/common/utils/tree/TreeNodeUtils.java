package kd.epm.eb.common.utils.tree;

/** Trees of nodes held in memory: kd.epm.eb.common.utils.TreeNodeUtils. */
public class TreeNodeUtils extends kd.epm.eb.common.utils.TreeNodeUtils {
}
