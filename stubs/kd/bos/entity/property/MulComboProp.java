// Stand-in for the host platform: MulComboProp.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
