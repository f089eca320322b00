package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;

public class DateProxy {

    public static DateExpr parse2StringExpr(String arg0) {
        throw new UnsupportedOperationException("parse2StringExpr");
    }
}
