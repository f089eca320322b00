package kd.epm.eb.common.utils.base;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.pojo.CallbackPojo;

/** Callback popups: hands the popup's callback parameters back to the page that opened it. */
public class CallbackUtils {

    /**
     * The control key that confirmed the popup; the callback parameters kept in the popup's page
     * cache (CacheUtils.put) go back to the parent page.
     */
    public static void deal(String key, AbstractFormPlugin plugin) {
        if (plugin == null || plugin.getView() == null) {
            return;
        }
        CallbackPojo callbackPojo = CacheUtils.get(plugin.getPageCache(), CallbackPojo.class);
        plugin.getView().returnDataToParent(callbackPojo);
    }
}
