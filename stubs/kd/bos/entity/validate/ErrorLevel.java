// Stand-in for the host platform: ErrorLevel.
package kd.bos.entity.validate;

public enum ErrorLevel {
}
