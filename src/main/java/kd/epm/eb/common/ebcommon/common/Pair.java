/*
 * Adds to kd.epm.eb.common.Pair only a constructor and the onePair factory, which returns this
 * package's subtype so callers need no cast.
 */
package kd.epm.eb.common.ebcommon.common;

/**
 * 二元组；可作映射的键；即 kd.epm.eb.common.Pair
 */
public class Pair<A, B> extends kd.epm.eb.common.Pair<A, B> {
    private static final long serialVersionUID = 1L;

    public Pair(A p1, B p2) {
        super(p1, p2);
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }
}
