// Stand-in for the host platform: a text field with a text per language.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
