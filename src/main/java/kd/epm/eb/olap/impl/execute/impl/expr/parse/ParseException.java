package kd.epm.eb.olap.impl.execute.impl.expr.parse;

public class ParseException extends RuntimeException {


}
