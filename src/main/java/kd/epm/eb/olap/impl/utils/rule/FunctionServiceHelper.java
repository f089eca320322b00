package kd.epm.eb.olap.impl.utils.rule;

public class FunctionServiceHelper {

    public static boolean isFunctionKey(String arg0) {
        throw new UnsupportedOperationException("isFunctionKey");
    }
}
