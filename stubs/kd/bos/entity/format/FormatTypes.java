// Stand-in for the host platform: FormatTypes.
package kd.bos.entity.format;

public enum FormatTypes {
}
