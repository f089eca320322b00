/*
 * Defines depth-first walks over a tree whose nodes implement this interface. An implementor
 * supplies iterate and getChildren; the default methods visit a node, then each child subtree in
 * list order. The IterateBreakType form lets the callback skip a node's children (CHILDLOOP) or
 * end everything (ALLLOOP). A true result passes back up through every recursive call and stops
 * the walk.
 */
package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.epm.eb.common.enums.IterateBreakType;

/**
 * 可遍历的对象（如树节点）：对自身及其下级逐个回调，回调返回 true 时停止；返回是否已停止
 */
public interface IterableObj<T> {
    boolean iterate(Function<T, Boolean> callback);

    /** 下级节点，无下级时为 null 或空 */
    List<T> getChildren();

    /** 对自身及全部下级逐个回调 */
    default void iterateAll(Consumer<T> callback) {
        // Always returning false means this callback never stops the walk, so every node that
        // iterate reaches is handed to the consumer.
        iterate(node -> {
            callback.accept(node);
            return false;
        });
    }

    /**
     * 对自身及下级逐个回调：回调返回 CHILDLOOP 时跳过该节点的下级，返回 ALLLOOP 时停止整个遍历；
     * 返回是否已停止
     */
    @SuppressWarnings("unchecked")
    default boolean iterateAll(Function<T, IterateBreakType> callback) {
        IterateBreakType breakType = callback.apply((T) this);
        if (breakType == IterateBreakType.ALLLOOP) {
            return true;
        }
        // CHILDLOOP returns false, not true, so the parent goes on with this node's siblings; only
        // ALLLOOP ends the walk. Example: for root with children a (child a1) and b, CHILDLOOP at
        // a visits root, a, b and skips a1.
        if (breakType == IterateBreakType.CHILDLOOP) {
            return false;
        }
        return iterateAllChild(callback);
    }

    /** 同 iterateAll，但只遍历下级（不含自身） */
    default boolean iterateAllChild(Function<T, IterateBreakType> callback) {
        List<T> children = getChildren();
        // A null child list is handled like an empty one, and the node counts as a leaf.
        if (children != null) {
            for (T child : children) {
                // Each child must itself implement IterableObj, or this cast throws
                // ClassCastException. A true from any subtree returns at once, so the remaining
                // siblings are skipped.
                if (((IterableObj<T>) child).iterateAll(callback)) {
                    return true;
                }
            }
        }
        return false;
    }
}
