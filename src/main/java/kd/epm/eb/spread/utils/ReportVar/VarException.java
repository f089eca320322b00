/*
 * An unchecked exception type that adds no fields, constructors or methods.
 */
package kd.epm.eb.spread.utils.ReportVar;

public class VarException extends RuntimeException {


}
