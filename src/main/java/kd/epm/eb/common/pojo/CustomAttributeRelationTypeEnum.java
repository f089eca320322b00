/*
 * The constant names are lowercase, so name() and valueOf use intersection and union.
 */
package kd.epm.eb.common.pojo;

/**
 * 多个自定义属性条件之间的关系：交集或并集
 */
public enum CustomAttributeRelationTypeEnum {
    intersection,
    union
}
