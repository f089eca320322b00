// Stand-in for the host platform: a text in several languages, by language code ("zh_CN", "en_US").
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    /** The text in the current language (or in another one when it has none). */
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    String getItem(String language);

    void setItem(String language, String value);
}
