package kd.epm.eb.common.utils;

/** Marks the plug-ins that share the product's common form methods. */
public interface CommonMethod {
}
