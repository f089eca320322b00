package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;

/** A page shown inside a main page, which gets and sends messages from and to it. */
public interface SubPage {

    /** Acts on a message sent to this page. */
    void dealMsg(CommandParam com);

    /** Sends the message to the main page that holds the view. */
    default void sendMsg(IFormView view, CommandParam com) {
        IFormView parent = view.getParentView();
        if (!PageMessages.deliver(parent, MainPage.class, com)) {
            PageMessages.deliver(parent, DynamicPage.class, com);
        }
    }
}
