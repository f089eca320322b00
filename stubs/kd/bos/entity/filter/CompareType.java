// Stand-in for the host platform: CompareType.
package kd.bos.entity.filter;

public class CompareType {
}
