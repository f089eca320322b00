package kd.epm.eb.common.pojo;

import java.util.function.Function;

/**
 * 可遍历的对象（如树节点）：对自身及其下级逐个回调，回调返回 true 时停止；返回是否已停止
 */
public interface IterableObj<T> {
    boolean iterate(Function<T, Boolean> callback);
}
