package kd.epm.eb.olap.impl.execute.impl;

public class ParseExceptionCatcher {

    public static void fixStringContainSpStr(String arg0) {
        throw new UnsupportedOperationException("fixStringContainSpStr");
    }
}
