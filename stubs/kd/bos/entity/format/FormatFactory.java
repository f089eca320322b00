// Stand-in for the host platform: FormatFactory.
package kd.bos.entity.format;

public class FormatFactory {
}
