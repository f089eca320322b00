package kd.epm.eb.olap.impl.utils.rule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The functions rule formulas may call (those the rule calculation knows). */
public class FunctionServiceHelper {

    private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList("sum", "max", "min", "abs", "round"));

    /** Whether a key of a rule formula piece is a function name. */
    public static boolean isFunctionKey(String key) {
        return key != null && FUNCTIONS.contains(key.toLowerCase(Locale.ROOT));
    }
}
