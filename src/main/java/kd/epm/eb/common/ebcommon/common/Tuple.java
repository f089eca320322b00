/*
 * Holds three immutable references and compares them by value, so equal parts give equal tuples
 * and equal hash codes, as HashMap keys need.
 */
package kd.epm.eb.common.ebcommon.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 三元组；可作映射的键
 */
public class Tuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final A p1;
    public final B p2;
    public final C p3;

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so tuples of any type arguments can be compared, and Objects.equals
        // lets a null part match only another null.
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> other = (Tuple<?, ?, ?>) obj;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2) && Objects.equals(p3, other.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }
}
