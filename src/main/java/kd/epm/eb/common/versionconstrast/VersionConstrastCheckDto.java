/*
 * Declares an empty class with no fields, methods or constructors.
 */
package kd.epm.eb.common.versionconstrast;

public class VersionConstrastCheckDto {
}
