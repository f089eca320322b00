/*
 * An empty class with no fields or methods.
 */
package kd.epm.eb.spread.analyze;

public class DiffAnalyzeScheme {


}
