/*
 * Declares no methods, so any class can implement it as a marker.
 */
package kd.epm.eb.olap.api.metadata;

public interface IKDCell {


}
