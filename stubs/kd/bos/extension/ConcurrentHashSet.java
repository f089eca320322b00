// Stand-in for the host platform: a set that threads may share.
package kd.bos.extension;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> {
    private final Map<E, Boolean> map;

    public ConcurrentHashSet(int capacity) {
        map = new ConcurrentHashMap<>(capacity);
    }

    @Override
    public boolean add(E e) {
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
