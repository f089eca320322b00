/*
 * Checks bracket nesting with a single scan and a stack of open brackets, ignoring anything inside
 * quotes.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.ArrayDeque;
import java.util.Deque;

/** Checks on rule formula texts. */
public class ParseUtils {

    /** Whether the round and square brackets pair up (text in quotes aside). */
    public static boolean isBalanced(String formula) {
        // A null formula counts as balanced, so callers get true rather than an exception.
        if (formula == null) {
            return true;
        }
        Deque<Character> open = new ArrayDeque<>();
        // Holds the active quote character, with 0 meaning outside any quote; the other quote kind
        // does not close it, so in "it's" the apostrophe stays part of the double-quoted text.
        char quote = 0;
        for (char ch : formula.toCharArray()) {
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '(' || ch == '[') {
                open.push(ch);
            } else if (ch == ')' || ch == ']') {
                // A closer with nothing open, or a closer of the wrong kind, fails at once; for
                // example "(]" pops '(' against the expected '[' and returns false.
                if (open.isEmpty() || open.pop() != (ch == ')' ? '(' : '[')) {
                    return false;
                }
            }
        }
        // Text that is still open at the end counts as unbalanced, for example "[a" or an unclosed
        // quote.
        return open.isEmpty() && quote == 0;
    }
}
