/*
 * Splits a collection into consecutive lists of at most the given size, in iteration order, and
 * hands each list to the consumer; e.g. five items with size 2 give [a,b], [c,d], [e].
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/** Handles a large collection in batches of a given size. */
public class BatchUtils {

    public static <T> void batchConsume(Collection<T> items, int size, Consumer<List<T>> consumer) {
        if (items == null || items.isEmpty()) {
            return;
        }
        List<T> batch = new ArrayList<>(Math.min(size, items.size()));
        for (T item : items) {
            batch.add(item);
            if (batch.size() >= size) {
                consumer.accept(batch);
                // A fresh list rather than clear(), so a consumer that keeps its batch is not
                // changed afterwards.
                batch = new ArrayList<>(size);
            }
        }
        // Hands over the shorter remainder.
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
