package kd.epm.eb.olap.impl.execute.impl.expr;

public class ParseUtils {

    public static boolean isBalanced(String arg0) {
        throw new UnsupportedOperationException("isBalanced");
    }
}
