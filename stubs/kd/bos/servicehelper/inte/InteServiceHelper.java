// Stand-in for the host platform: the system's languages (the stand-in enables its default one).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        langs.add(new EnabledLang(Lang.defaultLang().name(), Lang.defaultLang().getLocale().getDisplayName(), true));
        return langs;
    }
}
