// Stand-in for the host platform: the base class of list plug-ins: a form plug-in that also hears
// the list's events, which do nothing unless a plug-in overrides them.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener, HyperLinkClickListener {
    /** The rows the user selected in the list (none when the view is not a list's). */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (getView() instanceof ListView) {
            ((ListView) getView()).getSelectedPks().forEach(pk -> rows.add(new ListSelectedRow(pk)));
        }
        return rows;
    }

    /** The primary key of the list's row in focus (null when the view is not a list's). */
    public Object getFocusRowPkId() {
        Object list = getView() instanceof ListView ? getView().getControl("billlistap") : null;
        return list instanceof BillList ? ((BillList) list).getFocusRowPkId() : null;
    }

    /** Before the list queries its rows: a plug-in adds filters or sets the order. */
    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** A plug-in may give the list its own data provider. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** A click on a hyperlink cell of the list. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** A click on a hyperlink of the list's grid. */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
    }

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

    /** Before the list fills its cells. */
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    /** A cell of the list being filled; a plug-in may change the shown value. */
    public void packageData(PackageDataEvent e) {
    }
}
