package kd.epm.eb.common.helper.template;

import java.util.HashSet;

import kd.epm.eb.common.template.style.AlignAndFontPojo;

/** Template style helpers. */
public final class TemplateProcessHelper {

    /** Default font size of template cells. */
    private static final int DEFAULT_FONT_SIZE = 12;

    private TemplateProcessHelper() {
    }

    /** The alignment and font of a cell without its own style: left, vertically centred, plain, size 12. */
    public static AlignAndFontPojo getDefaultAlignAndFontPojo() {
        AlignAndFontPojo pojo = new AlignAndFontPojo();
        pojo.setHorizontalString("left");
        pojo.setVerticalString("mid");
        pojo.setFontStyleStringSet(new HashSet<>());
        pojo.setFontSizeInteger(DEFAULT_FONT_SIZE);
        return pojo;
    }
}
