/*
 * Declares no methods. Implementing it only gives a class this type.
 */
package kd.epm.eb.spread.listener;

public interface ISpreadRightClickSupport {


}
