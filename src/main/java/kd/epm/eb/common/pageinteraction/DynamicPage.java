package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** A page whose sub pages are made as needed (e.g. one tab per report), which exchanges messages with them. */
public interface DynamicPage {

    /** Acts on a message sent to this page; a page that takes none ignores it. */
    default void dealMsg(CommandParam com) {
    }

    /** Sends the message to the sub pages of the view that show the receiving form. */
    default void sendMsg(IFormView view, CommandParam com) {
        PageMessages.toSubPages(view, com);
    }

    /** The page id of the sub page shown for the key, kept in the page cache so that it is reused. */
    default String getPageIdAndCache(IPageCache pageCache, String key) {
        return PageMessages.pageId(pageCache, key);
    }
}
