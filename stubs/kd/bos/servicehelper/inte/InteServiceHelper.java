// Stand-in for the host platform: the system's languages (the records of inte_enabledlang: number, name,
// isdefault; with none, the default language alone).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.format.FormatObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.launcher.DataStore;

public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (Map<String, Object> row : DataStore.records("inte_enabledlang")) {
            langs.add(new EnabledLang(String.valueOf(row.get("number")), String.valueOf(row.get("name")),
                    Boolean.TRUE.equals(row.get("isdefault"))));
        }
        if (langs.isEmpty()) {
            langs.add(new EnabledLang(Lang.defaultLang().name(), Lang.defaultLang().getLocale().getDisplayName(), true));
        }
        return langs;
    }

    /** The user's formats of values (the stand-in's defaults for every user). */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
