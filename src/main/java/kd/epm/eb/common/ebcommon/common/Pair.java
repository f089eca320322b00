package kd.epm.eb.common.ebcommon.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组；可作映射的键
 */
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
