// Stand-in for the host platform: MuliLangTextProp.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
