// Stand-in for the host platform: the base class of list plug-ins: a form plug-in that also hears
// the list's events, which do nothing unless a plug-in overrides them.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
    /** Before the list opens one of its bills. */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void chat(ChatEvent e) {
    }
}
