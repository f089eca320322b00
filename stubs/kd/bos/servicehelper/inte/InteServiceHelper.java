// Stand-in for the host platform: the system's languages (the stand-in enables its default one).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.format.FormatObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        langs.add(new EnabledLang(Lang.defaultLang().name(), Lang.defaultLang().getLocale().getDisplayName(), true));
        return langs;
    }

    /** The user's formats of values (the stand-in's defaults for every user). */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
