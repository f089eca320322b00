package kd.epm.eb.common.memberimport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.inte.InteServiceHelper;

/** The languages enabled in the system, for multi-language import and export. */
public class LanguageHelper {

    /** The enabled languages, the default one first. */
    public static List<EnabledLang> getEnabledLangList() {
        List<EnabledLang> langs = new ArrayList<>();
        List<EnabledLang> enabled = InteServiceHelper.getEnabledLang();
        if (enabled != null) {
            for (EnabledLang lang : enabled) {
                if (Boolean.TRUE.equals(lang.getIsDefault())) {
                    langs.add(0, lang);
                } else {
                    langs.add(lang);
                }
            }
        }
        return langs;
    }

    /** Whether the members of the model are exported with a name column per language: more than one language is enabled. */
    public static boolean isExportMulLang(Long modelId) {
        return getEnabledLangList().size() > 1;
    }
}
