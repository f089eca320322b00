// Stand-in for the host platform: FlexBDValueCondition.
package kd.bos.entity.flex;

public class FlexBDValueCondition {
}
