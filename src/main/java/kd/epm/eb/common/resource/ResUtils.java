package kd.epm.eb.common.resource;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/** Texts of the product in every language they are given in. */
public class ResUtils {

    /** The text in each of its languages with its places (%1, %2 ...) filled from the arguments. */
    public static ILocaleString loadLocale(ILocaleString text, String... args) {
        LocaleString filled = new LocaleString();
        for (Map.Entry<String, String> language : text.entrySet()) {
            filled.setItem(language.getKey(), ResManager.loadResFormat(language.getValue(), null, null, (Object[]) args));
        }
        return filled;
    }
}
