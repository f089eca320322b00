/*
 * Whether an import only adds members or also updates existing ones.
 */
package kd.epm.eb.olap.service.view.context;

public enum MemberOperEnum {

    ADD, ADD_AND_UPDATE;
}
