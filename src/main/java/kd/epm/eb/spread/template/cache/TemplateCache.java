package kd.epm.eb.spread.template.cache;

import kd.epm.eb.spread.template.ITemplateModel;

public class TemplateCache {

    public static ITemplateModel getTemplate(long arg0, String arg1) {
        throw new UnsupportedOperationException("getTemplate");
    }

    public static void remove() {
        throw new UnsupportedOperationException("remove");
    }
}
