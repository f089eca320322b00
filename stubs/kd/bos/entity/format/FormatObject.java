// Stand-in for the host platform: FormatObject.
package kd.bos.entity.format;

public class FormatObject {
}
