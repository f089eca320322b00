package kd.epm.eb.ebBusiness.template.multilang.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The prefixes and suffixes of a fixed template's dynamic titles in every language, as the
 * designer edits them (by title range), until the template is saved.
 */
public class TemplateDynTitleContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, LocaleString> prefixes = new HashMap<>(16);
    private final Map<String, LocaleString> suffixes = new HashMap<>(16);

    public Map<String, LocaleString> getPrefixes() {
        return prefixes;
    }

    public Map<String, LocaleString> getSuffixes() {
        return suffixes;
    }
}
