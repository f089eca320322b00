package kd.epm.eb.common.utils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

/** Figures about maps of members by dimension. */
public class MapUtils {

    /** The number of cells of a range: the product of the numbers of members of its dimensions (an empty range has none). */
    public static BigInteger calcDescartes(Map<String, ? extends Collection<String>> memberMap) {
        if (memberMap == null || memberMap.isEmpty()) {
            return BigInteger.ZERO;
        }
        BigInteger cells = BigInteger.ONE;
        for (Collection<String> members : memberMap.values()) {
            cells = cells.multiply(BigInteger.valueOf(members == null ? 0 : members.size()));
        }
        return cells;
    }
}
