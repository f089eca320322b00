// Stand-in for the host platform: a text in several languages, kept by language code.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    private static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    /** A text in the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            text.putAll(map);
        }
        return text;
    }

    @Override
    public String getLocaleValue() {
        String value = get(ResManager.getLanguage());
        if (value == null) {
            value = get(ZH_CN);
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(ResManager.getLanguage(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String getItem(String language) {
        return get(language);
    }

    @Override
    public void setItem(String language, String value) {
        put(language, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
