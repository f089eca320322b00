// Stand-in for the host platform: the list control of a list form: the rows of its entity that meet
// its filter, the rows the user selected, and the listeners of the list's events.
package kd.bos.list;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private final ListContext context = new ListContext();
    private String entityId;
    private QFilter filter;
    private String orderBy;
    private boolean clearSelection;
    private boolean multi = true;
    private String entryEntity = "";
    /** The list's page size: the host reads one page of it (20 rows unless the list sets another). */
    private int pageRow = 20;
    private List<Object> selectedPks;
    private Object focusPk;
    private final List<IListColumn> showListColumns = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<Consumer<ListRowSortEvent>> listRowSortListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private FilterParameter filterParameter = new FilterParameter();
    private final List<AbstractListPlugin> listPlugins = new ArrayList<>();

    public ListContext getContext() {
        return context;
    }

    public String getBillFormId() {
        if (context.billFormId == null && getView() instanceof ListView) {
            return ((ListView) getView()).getBillFormId();
        }
        return context.billFormId;
    }

    public void setBillFormId(String billFormId) {
        context.setBillFormId(billFormId);
    }

    public String getEntityId() {
        return entityId == null ? getBillFormId() : entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The key of the entry the list shows; empty when it lists the header. */
    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity == null ? "" : entryEntity;
    }

    /** Whether the user may select more than one row. */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** Whether the next refresh clears the selection. */
    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public List<IListColumn> getShowListColumns() {
        return showListColumns;
    }

    /** The columns whose fields are controlled: one map a column ("fieldKey", "caption"). */
    public List<Map<String, Object>> getListFieldsControlColumns() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IListColumn column : showListColumns) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("fieldKey", column.getListFieldKey());
            columns.add(map);
        }
        return columns;
    }

    /** The list plug-ins of the form: the host fires the list's events on them (the launcher adds them). */
    public void addListPlugin(AbstractListPlugin plugin) {
        listPlugins.add(plugin);
    }

    /**
     * The rows the list shows now: the current page of the data provider, on the list's filters and
     * those that the plug-ins and the set-filter listeners add.
     */
    public DynamicObjectCollection currentRows() {
        SetFilterEvent event = new SetFilterEvent(this);
        if (filter != null) {
            event.getQFilters().add(filter);
        }
        event.getQFilters().addAll(filterParameter.getQFilters());
        event.setOrderBy(orderBy);
        for (AbstractListPlugin plugin : listPlugins) {
            if (!setFilterListeners.contains(plugin)) {
                plugin.setFilter(event);
            }
        }
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(event);
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins.forEach(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        new ArrayList<>(createListDataProviderListeners).forEach(listener -> listener.createListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setQuery(getEntityId(), event.getMergeQFilters(), event.getOrderBy());
        return provider.getData(0, pageRow);
    }

    /** What the host does when the list opens: the plug-ins and listeners set up its columns. */
    public void createListColumns() {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this);
        args.getListColumns().addAll(showListColumns);
        listPlugins.forEach(plugin -> plugin.beforeCreateListColumns(args));
        new ArrayList<>(createListColumnsListeners).forEach(listener -> listener.createListColumns(args));
        showListColumns.clear();
        showListColumns.addAll(args.getListColumns());
    }

    public void refresh() {
        if (clearSelection) {
            clearSelection();
            clearSelection = false;
        }
    }

    public void refreshData() {
        refresh();
    }

    /** The primary keys of the selected rows: the list view's (the launcher sets them), else the control's own. */
    private List<Object> selected() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).getSelectedPks();
        }
        if (selectedPks == null) {
            selectedPks = new ArrayList<>();
        }
        return selectedPks;
    }

    /** The row in focus: the one last clicked or selected so, else the last selected. */
    public Object getFocusRowPkId() {
        List<Object> pks = selected();
        if (focusPk != null && pks.contains(focusPk)) {
            return focusPk;
        }
        return pks.isEmpty() ? null : pks.get(pks.size() - 1);
    }

    public void clearSelection() {
        selected().clear();
        focusPk = null;
    }

    public void clearPageSelection() {
        clearSelection();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    /** Selects the rows of the current page with these indexes, the focus on the row focus. */
    public void selectRows(int[] rows, int focus) {
        DynamicObjectCollection page = currentRows();
        List<Object> pks = selected();
        pks.clear();
        focusPk = null;
        for (int row : rows) {
            if (row >= 0 && row < page.size() && (multi || pks.isEmpty())) {
                pks.add(page.get(row).getPkValue());
            }
        }
        if (focus >= 0 && focus < page.size()) {
            focusPk = page.get(focus).getPkValue();
        }
    }

    /** The selected rows, each with its primary key, and the number and name it shows (when the list shows it). */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Map<String, DynamicObject> shown = new HashMap<>();
        if (getEntityId() != null && !selected().isEmpty()) {
            currentRows().forEach(row -> shown.put(String.valueOf(row.getPkValue()), row));
        }
        for (Object pk : selected()) {
            rows.add(selectedRow(pk, shown.get(String.valueOf(pk))));
        }
        return rows;
    }

    private static ListSelectedRow selectedRow(Object pk, DynamicObject row) {
        ListSelectedRow selected = new ListSelectedRow(pk);
        if (row != null) {
            selected.setNumber(row.getString("number"));
            selected.setName(row.getString("name"));
        }
        return selected;
    }

    /** Selects the rows of these primary keys. */
    public void putSelectedRows(Object[] pks) {
        selected().clear();
        selected().addAll(Arrays.asList(pks));
    }

    /** Every row of the current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : currentRows()) {
            rows.add(selectedRow(row.getPkValue(), row));
        }
        return rows;
    }

    /** The row in focus, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = getFocusRowPkId();
        return pk == null ? null : new ListSelectedRow(pk);
    }

    public MainEntityType getEntityType() {
        return new MainEntityType(getEntityId());
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The filter of the last query: the list's filter parameter. */
    public FilterParameter getQueryFilterParameter() {
        return filterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public void addListRowSortListeners(Consumer<ListRowSortEvent> listener) {
        listRowSortListeners.add(listener);
    }

    /** What the host does when the user clicks a row of the current page: it is selected, the listeners hear it. */
    public void clickRow(int row) {
        DynamicObjectCollection page = currentRows();
        if (row >= 0 && row < page.size()) {
            DynamicObject clicked = page.get(row);
            selected().clear();
            selected().add(clicked.getPkValue());
            focusPk = clicked.getPkValue();
        }
        ListRowClickEvent event = new ListRowClickEvent(this, row);
        for (AbstractListPlugin plugin : listPlugins) {
            if (!listRowClickListeners.contains(plugin)) {
                plugin.listRowClick(event);
            }
        }
        for (ListRowClickListener listener : new ArrayList<>(listRowClickListeners)) {
            listener.listRowClick(event);
        }
    }

    /**
     * A click on a link cell of a row: the row is clicked, the list plug-ins hear billListHyperLinkClick,
     * the list opens the row's bill unless one cancels it, then the link listeners hear it (with the current row).
     */
    public void hyperLinkClick(String fieldName, int row) {
        clickRow(row);
        HyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, fieldName, row, getCurrentSelectedRowInfo());
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        listPlugins.forEach(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel() && focusPk != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(focusPk);
            getView().showForm(bill);
        }
        new ArrayList<>(hyperClickListeners).forEach(listener -> listener.hyperLinkClick(event));
    }

    /** The rows of the current page as the client gets them: the list plug-ins hear beforePackageData first. */
    public DynamicObjectCollection packagedRows() {
        DynamicObjectCollection rows = currentRows();
        BeforePackageDataEvent event = new BeforePackageDataEvent(getView().getModel(), rows);
        listPlugins.forEach(plugin -> plugin.beforePackageData(event));
        return rows;
    }

    /** The context of a list: the bill form it lists and how it selects. */
    public static class ListContext {
        private String billFormId;
        private boolean lookup;
        private String billListId;
        private boolean isolationOrg;
        private final List<Object> entryEntityDtos = new ArrayList<>();

        public void setBillFormId(String billFormId) {
            this.billFormId = billFormId;
        }

        public void setLookup(boolean lookup) {
            this.lookup = lookup;
        }

        public void setBillListId(String billListId) {
            this.billListId = billListId;
        }

        public void setIsolationOrg(boolean isolationOrg) {
            this.isolationOrg = isolationOrg;
        }

        /** The entries of the listed entity whose columns the list shows. */
        public List<Object> getEntryEntityDtos() {
            return entryEntityDtos;
        }
    }
}
