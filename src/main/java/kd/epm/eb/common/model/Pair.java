/*
 * Holds a key and a value as a serializable pair whose equality and hash depend on both parts, so
 * pairs can serve as map keys or set elements.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Objects;

/** Two values kept together: a key and its value. */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K key;
    private V value;

    /**
     * The no-argument form leaves both parts null, and two such pairs are equal because
     * Objects.equals treats two nulls as equal.
     */
    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
