package kd.epm.eb.common.control.dimmaterule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DimmateruleUtils {

    private static final DimmateruleUtils INSTANCE = new DimmateruleUtils();

    private DimmateruleUtils() {
    }

    public static DimmateruleUtils getInstance() {
        return INSTANCE;
    }

    /** The opening brackets of a stored condition's "before" text. */
    public String getBeforeMark(String text) {
        return marks(text, '(');
    }

    /** The closing brackets of a stored condition's "after" text. */
    public String getAfterMark(String text) {
        return marks(text, ')');
    }

    private static String marks(String text, char mark) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            for (char c : text.toCharArray()) {
                if (c == mark) {
                    sb.append(mark);
                }
            }
        }
        return sb.toString();
    }

    /**
     * New priorities 1..n for the rule's cards, in the order of the cards' real sequence (ties keep
     * the card order), keyed by each card's current seq.
     */
    public Map<Integer, Integer> sortPrioritys(List<DynamicObject> cards, List<Integer> realSeqs) {
        List<Integer> order = new ArrayList<>(cards.size());
        for (int i = 0; i < cards.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingInt(i -> i < realSeqs.size() && realSeqs.get(i) != null ? realSeqs.get(i) : Integer.MAX_VALUE));
        Map<Integer, Integer> priorities = new HashMap<>(cards.size());
        for (int rank = 0; rank < order.size(); rank++) {
            priorities.put(cards.get(order.get(rank)).getInt("seq"), rank + 1);
        }
        return priorities;
    }
}
