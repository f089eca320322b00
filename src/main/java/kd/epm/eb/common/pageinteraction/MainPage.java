package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * A page that holds sub pages (floating panels, side pages) and exchanges messages with them.
 * Messages for this page arrive through {@link #dispatchMsg}; messages to its sub pages go out
 * through {@link #sendMsg}.
 */
public interface MainPage {

    /** Acts on a message sent to this page; a page that takes none ignores it. */
    default void dealMsg(CommandParam com) {
    }

    /** Takes a message for this page, shown in the given view. */
    default void dispatchMsg(IFormView view, CommandParam com) {
        dealMsg(com);
    }

    /** Sends the message to the page of the view and to its sub pages, those that show the receiving form. */
    default void sendMsg(IFormView view, CommandParam com) {
        PageMessages.toSubPages(view, com);
    }

    /** The page id of the sub page shown for the form, kept in the page cache so that it is reused. */
    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        return PageMessages.pageId(pageCache, formId);
    }
}
