package kd.epm.eb.common.pageinteraction;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pageinteraction.model.Page;

/**
 * A page whose sub pages are made as needed (e.g. one tab per report), which exchanges messages
 * with them like a main page, and whose controls added at run time are kept as a Page model in
 * the page cache.
 */
public interface DynamicPage extends MainPage {

    /** Page cache key of the run-time page model. */
    String PAGE_CACHE_KEY = "dynamic_page_model";

    /** The run-time page model kept for the view; null when none was set. */
    default Page getPage(IFormView view) {
        String text = view == null ? null : view.getPageCache().get(PAGE_CACHE_KEY);
        return text == null ? null : SerializationUtils.deSerializeFromBase64(text);
    }

    /** Keeps the run-time page model for the view. */
    default void setPage(IFormView view, Page page) {
        if (view != null) {
            view.getPageCache().put(PAGE_CACHE_KEY, page == null ? null : SerializationUtils.serializeToBase64(page));
        }
    }
}
