package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/** Small helpers for lambdas: run blocks that may throw, find items, split lists. */
public class LambdaUtils {

    /** A block that may throw any exception. */
    public interface Block {
        void run() throws Exception;
    }

    /** A value maker that may throw any exception. */
    public interface Maker<T> {
        T get() throws Exception;
    }

    /** An item of a list with its index. */
    public static class IndexTarget<T> {
        private final Integer indexInteger;
        private final T target;

        IndexTarget(Integer indexInteger, T target) {
            this.indexInteger = indexInteger;
            this.target = target;
        }

        public Integer getIndexInteger() {
            return indexInteger;
        }

        public T getTarget() {
            return target;
        }
    }

    /** Runs the block; a checked exception comes out wrapped in a runtime one. */
    public static void run(Block block) {
        try {
            block.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the block and hands what it throws to the handler. */
    public static void run(Block block, Consumer<Throwable> handler) {
        try {
            block.run();
        } catch (Throwable e) {
            handler.accept(e);
        }
    }

    public static <T> T get(Maker<T> maker) {
        try {
            return maker.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Does nothing: for the places where a failure is meant to be ignored. */
    public static void doNothing(Object... ignored) {
    }

    public static <T> Function<T, T> selfFunction() {
        return item -> item;
    }

    /** The first item that matches, or null. */
    public static <T> T getTarget(Iterable<T> items, Predicate<T> match) {
        if (items != null) {
            for (T item : items) {
                if (match.test(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The index of the first item that matches, or null. */
    public static <T> Integer getTargetIndexInteger(Iterable<T> items, Predicate<T> match) {
        if (items != null) {
            int i = 0;
            for (T item : items) {
                if (match.test(item)) {
                    return i;
                }
                i++;
            }
        }
        return null;
    }

    /** The item at the index, or null when the list is not that long. */
    public static <T> T getIndexTarget(List<T> items, int index) {
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** The list of size items made from their indexes. */
    public static <T> List<T> getList(int size, IntFunction<T> maker) {
        List<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(maker.apply(i));
        }
        return list;
    }

    /** The items that match (left) and the others (right). */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(List<T> items, Predicate<T> match) {
        List<T> matched = new ArrayList<>();
        List<T> others = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                (match.test(item) ? matched : others).add(item);
            }
        }
        return Pair.of(matched, others);
    }

    /** The items with their indexes. */
    public static <T> List<IndexTarget<T>> getTargetPojoList(List<T> items) {
        List<IndexTarget<T>> list = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                list.add(new IndexTarget<>(i, items.get(i)));
            }
        }
        return list;
    }

    /** Collects into a map that keeps the order of the stream; a later duplicate key wins. */
    public static <T, K, U> Collector<T, ?, LinkedHashMap<K, U>> toLinkedHashMap(Function<? super T, ? extends K> key,
                                                                     Function<? super T, ? extends U> value) {
        return Collectors.toMap(key, value, (a, b) -> b, LinkedHashMap::new);
    }
}
