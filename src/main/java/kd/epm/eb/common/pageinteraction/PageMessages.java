package kd.epm.eb.common.pageinteraction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** What the main and sub pages share: the pool of sub pages in the page cache and the delivery of messages. */
final class PageMessages {

    /** Page cache key of the JSON map from sub page id to the form it shows. */
    static final String PAGE_POOL = "pagePool";

    private PageMessages() {
    }

    /** The page id kept under the key, made and kept on first use. */
    static String pageId(IPageCache cache, String key) {
        String pageId = cache.get(key);
        if (pageId == null || pageId.isEmpty()) {
            pageId = UUID.randomUUID().toString().replace("-", "");
            cache.put(key, pageId);
        }
        return pageId;
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> pool(IPageCache cache) {
        String json = cache == null ? null : cache.get(PAGE_POOL);
        if (json == null || json.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, String> map = JSON.parseObject(json, Map.class);
        return map == null ? new HashMap<>() : map;
    }

    /** Hands the message to the page of the view that takes messages of the given kind, if there is one. */
    static <T> boolean deliver(IFormView view, Class<T> kind, CommandParam cmd) {
        if (view == null) {
            return false;
        }
        T page = view.getService(kind);
        if (page instanceof MainPage) {
            ((MainPage) page).dispatchMsg(view, cmd);
            return true;
        }
        if (page instanceof SubPage) {
            ((SubPage) page).dealMsg(cmd);
            return true;
        }
        if (page instanceof DynamicPage) {
            ((DynamicPage) page).dealMsg(cmd);
            return true;
        }
        return false;
    }

    /** Sends the message to the view's own page when it shows the receiving form, and to the sub pages in its pool that show it. */
    static void toSubPages(IFormView view, CommandParam cmd) {
        if (cmd.getReceiver() != null && cmd.getReceiver().equals(view.getFormShowParameter().getFormId())) {
            deliver(view, MainPage.class, cmd);
        }
        for (Map.Entry<String, String> e : pool(view.getPageCache()).entrySet()) {
            if (cmd.getReceiver() == null || cmd.getReceiver().equals(e.getValue())) {
                deliver(view.getView(e.getKey()), SubPage.class, cmd);
            }
        }
    }
}
