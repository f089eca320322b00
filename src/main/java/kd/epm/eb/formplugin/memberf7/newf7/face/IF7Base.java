package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.epm.eb.common.member.f7.F7Constant;

/** What every member F7 page has: the variable nodes of its tree. */
public interface IF7Base {
    /** Whether the tree node is one of the variable nodes (the variable type, its single and multi groups). */
    default boolean hasVarType(Long nodeId) {
        return nodeId != null && (F7Constant.VAR_TYPE_ID.equals(nodeId) || F7Constant.SINGLE_VAR_ID.equals(nodeId)
                || F7Constant.MULTI_VAR_ID.equals(nodeId));
    }
}
