package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import kd.bos.exception.KDBizException;

/** A rule formula that cannot be parsed. */
public class ParseException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
