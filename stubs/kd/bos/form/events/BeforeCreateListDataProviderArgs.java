// Stand-in for the host platform: the list asking its plug-ins for the provider of its rows.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    /** The provider a plug-in gives the list; null for the list's own. */
    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
