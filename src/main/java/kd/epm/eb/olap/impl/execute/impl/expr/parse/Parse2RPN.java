package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import kd.epm.eb.olap.impl.execute.face.IExpress;

public class Parse2RPN {

    private IExpress expr;

    public IExpress getExpr() {
        return expr;
    }

    public Object parse() {
        throw new UnsupportedOperationException("parse");
    }
}
