package kd.epm.eb.ebBusiness.template.multilang.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The prefixes and suffixes of a template's formula cells in every language, as the designer
 * edits them (by cell, "B3:B3"), until the template is saved.
 */
public class TemplateFormulaSettingContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, LocaleString> preTexts = new HashMap<>(16);
    private final Map<String, LocaleString> sufTexts = new HashMap<>(16);

    public Map<String, LocaleString> getPreTexts() {
        return preTexts;
    }

    public Map<String, LocaleString> getSufTexts() {
        return sufTexts;
    }
}
