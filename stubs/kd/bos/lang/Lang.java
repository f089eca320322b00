// Stand-in for the host platform: the languages of the platform.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    en_US(Locale.US),
    zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLangTag() {
        return locale.toLanguageTag();
    }
}
