/*
 * A blank dialog whose toolbar button runs a callback registered by the page that opened it, and
 * whose exit button closes it. Callbacks live in the shared static map under LOADING_CACHE_KEY
 * plus the parent's page id. A click removes the callback before running it, so each registration
 * runs at most once.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

@SuppressWarnings("unused")
public class EmptyPagePlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(EmptyPagePlugin.class);

    public static final String eb_empty_page = "eb_empty_page";
    public static final String toolbarap = "toolbarap";
    public static final String button_click = "button_click";
    public static final String button_exit = "button_exit";
    public static final String LOADING_CACHE_KEY = "LOADING_CACHE_KEY";

    /**
     * Callbacks keyed by LOADING_CACHE_KEY plus the page id of the page that opens this one; a
     * concurrent map because different request threads register and remove entries.
     */
    public static volatile Map<String, Consumer<EmptyPagePlugin>> CONSUMER_MAP = new ConcurrentHashMap<>(2);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on the toolbar, itemClick is never called for button_click or
        // button_exit.
        addItemClickListeners(new String[] { toolbarap });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();

            switch (itemKeyString) {
                case button_click: {
                    //取出并执行打开本页面的页面登记的回调
                    Consumer<EmptyPagePlugin> consumer = CONSUMER_MAP.remove(LOADING_CACHE_KEY + this.getView().getParentView().getPageId());
                    // If no callback is registered for the parent, or an earlier click already
                    // removed it, the click does nothing.
                    if(consumer != null) {
                        consumer.accept(this);
                    }
                }
                break;
                case button_exit: {
                    this.getView().close();
                }
                break;
                default:
                    break;

            }
        }
        catch (Exception e) {
            // Any exception from the callback or from closing the view is passed to the common
            // handler and is not rethrown.
            CommonServiceHelper.dealException(this, "EmptyPagePlugin#itemClick", e);
        }
    }
}
