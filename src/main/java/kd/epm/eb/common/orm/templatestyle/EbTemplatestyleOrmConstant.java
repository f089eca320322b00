/*
 * Declares no constants or methods, so implementing it adds nothing.
 */
package kd.epm.eb.common.orm.templatestyle;

public interface EbTemplatestyleOrmConstant {
}
