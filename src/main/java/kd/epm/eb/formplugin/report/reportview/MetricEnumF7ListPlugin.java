/*
 * Drives a selection dialog over the enumeration values of one metric member, which is identified
 * by the "model" and "memberId" show parameters. When new data is created, it reads the member's
 * "selmulti" flag and records multi-select mode in the page cache. It then fills a paged entry
 * grid, which onGetControl swaps for a MetricEnumEntryGridControl. Row selection changes, searches
 * and removals from the side selected list all update a JSON set of enum names kept in the page
 * cache under "selectCache", and the side list is then redrawn from that set. The OK button
 * returns the set to the parent view and closes the dialog.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 服务端插件
 */
public class MetricEnumF7ListPlugin extends AbstractListPlugin
        implements SearchEnterListener, EntryGridBindDataListener, SelectRowsEventListener, F7SelectedListRemoveListener {

    /**
     * 分录标识
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Key of the side list that shows the chosen names; initialize attaches its listeners only
     * when this control exists on the form.
     */
    private static final String F7SELECTED = "f7selectedlistap";

    /**
     * Written only in afterCreateNewData; the selection logic reads the mode from the page cache
     * through isMultiselect() instead of from this field.
     */
    private boolean isMultiselect = false;

    /**
     * Row indexes handed to the grid's renderEntryByPage; setSelect uses its size to choose
     * between clearing a single-select cache and asking the grid to select rows.
     */
    private LinkedHashSet<Integer> selectIndex = new LinkedHashSet<>(16);

    @Override
    public void initialize() {
        super.initialize();
        // Registering entryentity as a custom control makes onGetControl get called for it, so the
        // plugin can substitute its own grid.
        getView().addCustomControls(new String[]{ENTRYENTITY});
        F7SelectedList f7SelectedList = this.getControl(F7SELECTED);
        if (f7SelectedList != null) {
            f7SelectedList.addF7SelectedListRemoveListener(this);
            // The same listener handles single removal and remove-all; RemoveClick treats a null
            // parameter as clearing the whole selection.
            f7SelectedList.addF7SelectedListRemoveAllListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_ok"});
        // Pressing Enter in the search box calls search, which reloads the grid filtered by the
        // typed text.
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (ENTRYENTITY.equals(key)) {
            // The custom grid is configured with split paging, hyperlink and data-bind listeners
            // before it replaces the default control.
            MetricEnumEntryGridControl entryGrid = new MetricEnumEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);
            entryGrid.addDataBindListener(this);
            // Forwards the old and new selected row indexes of each selection change to
            // cacheSelectRow.
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();
                    cacheSelectRow(newRows, oldRows);
                }
            });
            // When the event carries no control, the form tree is searched for it. The existing
            // grid's child items and page row count are then copied so the replacement keeps its
            // columns and page size.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = this.findControl(key);
            }
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
                entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            }
            e.setControl(entryGrid);
        }
    }

    /**
     * Turns row indexes into enum names through the model's entry rows, skipping indexes that have
     * no row. It then updates the cached selection and redraws the side list.
     */
    private void cacheSelectRow(List<Integer> newRows, List<Integer> oldRows) {
        //缓存选择的
        LinkedHashSet<String> oldSelectName = new LinkedHashSet<>(16);
        LinkedHashSet<String> newSelectName = new LinkedHashSet<>(16);
        for (Integer row : oldRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", row);
            if (entryRowEntity != null) {
                oldSelectName.add(entryRowEntity.getString("enumname"));
            }
        }
        for (Integer newRow : newRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", newRow);
            if (entryRowEntity != null) {
                newSelectName.add(entryRowEntity.getString("enumname"));
            }
        }
        if (isMultiselect()) {//多选
            LinkedHashSet<String> needRemove = new LinkedHashSet<>(16);
            LinkedHashSet<String> needAdd = new LinkedHashSet<>(16);
            // Only the difference between the old and new rows is applied, so cached names that
            // are not rows of this event are kept. For example, old {A,B} and new {B,C} give
            // remove {A} and add {C}, which turns a cache of {A,X} into {X,C}. When both sets are
            // empty, nothing changes.
            if (CollectionUtils.isEmpty(newSelectName) && CollectionUtils.isNotEmpty(oldSelectName)) {
                needRemove.addAll(oldSelectName);
            } else if (CollectionUtils.isNotEmpty(newSelectName) && CollectionUtils.isEmpty(oldSelectName)) {
                needAdd.addAll(newSelectName);
            } else if (CollectionUtils.isNotEmpty(newSelectName) && CollectionUtils.isNotEmpty(oldSelectName)) {
                // Both directions are applied: the names that left the selection are removed and
                // the names that joined it are added.
                needRemove = new LinkedHashSet<>(oldSelectName);
                needRemove.removeAll(newSelectName);
                needAdd = new LinkedHashSet<>(newSelectName);
                needAdd.removeAll(oldSelectName);
            }
            String selectCache = this.getPageCache().get("selectCache");
            LinkedHashSet<String> result = new LinkedHashSet<>(16);
            if (StringUtils.isNotEmpty(selectCache)) {
                result = SerializationUtils.fromJsonString(selectCache, LinkedHashSet.class);
            }
            result.removeAll(needRemove);
            result.addAll(needAdd);
            // An empty result removes the key, so later reads see the same state as no selection.
            if (CollectionUtils.isNotEmpty(result)) {
                this.getPageCache().put("selectCache", SerializationUtils.toJsonString(result));
            } else {
                this.getPageCache().remove("selectCache");
            }
        } else {
            // Single select replaces the cache with only the new names. An empty selection still
            // stores a serialized empty set, which is why click checks both a missing value and an
            // empty parsed set.
            this.getPageCache().put("selectCache", SerializationUtils.toJsonString(newSelectName));
        }
        this.updateSelectF7();
    }

    private Control findControl(String key) {
        FormRoot root = this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first search through containers that returns the first control whose key matches, or
     * null when none does.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (org.apache.commons.lang3.StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            } else if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reads the member's selmulti flag, using only the first row. If no row matches, the mode
        // is not cached and the grid metadata is not updated, so the dialog behaves as single
        // select.
        DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(), "selmulti", new QFilter[]{getFilter()});
        if (CollectionUtils.isNotEmpty(query)) {
            DynamicObject dynamicObject = query.get(0);
            this.isMultiselect = dynamicObject.getBoolean("selmulti");
            cacheIsMultiSelect(this.isMultiselect);
            Map<String, Object> isMul = new HashMap<>();
            isMul.put("ismul", this.isMultiselect);
            // The "ismul" metadata tells the grid control whether to allow several rows to be
            // selected.
            this.getView().updateControlMetadata(ENTRYENTITY, isMul);
        }
        // The grid is loaded whether or not the member query found a row.
        reFreshBillList();
    }

    /**
     * Only "true" is ever stored; the absence of the key means single select, and isMultiselect()
     * tests only whether a value is present.
     */
    private void cacheIsMultiSelect(boolean isMultiselect) {
        if (isMultiselect) {
            this.getPageCache().put("isMulSel", "true");
        } else {
            this.getPageCache().remove("isMulSel");
        }
    }

    private boolean isMultiselect() {
        String isMulSel = this.getPageCache().get("isMulSel");
        return StringUtils.isNotEmpty(isMulSel);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reapplies row selection after the data binding has redrawn the grid.
        this.setSelect();
    }

    private void reFreshBillList() {
        this.reFreshBillList(null);
    }

    /**
     * A non-empty search text is wrapped in wildcards and matched against the enum number or the
     * enum name, for example "ab" becomes "%ab%". That condition is ANDed with the model and
     * member filter, while a null or empty text leaves the filter unchanged.
     */
    private void reFreshBillList(String searchText) {
        QFilter filter = this.getFilter();
        if (StringUtils.isNotEmpty(searchText)) {
            searchText = "%" + searchText + "%";
            filter.and(new QFilter("enumnumber", "like", searchText).or(new QFilter("enumname", "like", searchText)));
        }
        MetricEnumEntryGridControl entryGridControl =
                this.getControl("entryentity");
        DynamicObjectCollection dynamicObjectCollection = entryGridControl.buildPageData(filter);
        // When the page query returns no rows, rendering is skipped, but selection and the side
        // list are still refreshed.
        if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            entryGridControl.renderEntryByPage(dynamicObjectCollection, selectIndex, this.getSelectEnum());
        }
        this.setSelect();
        this.updateSelectF7();
    }

    /**
     * Limits rows to the current model id and member id taken from the show parameters.
     */
    private QFilter getFilter() {
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and(new QFilter("id", "=", this.getMemberId()));
        return qFilter;
    }

    @Override
    public Long getModelId() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        return IDUtils.toLong(model);
    }

    public long getMemberId() {
        Object memberId = this.getView().getFormShowParameter().getCustomParam("memberId");
        return IDUtils.toLong(memberId);
    }

    /**
     * Merges the semicolon-separated "select" show parameter with the cached names, putting
     * parameter values first and dropping duplicates through the set. For example, "a;b" with a
     * cache of ["b","c"] yields [a,b,c]. The parameter is cast to String.
     */
    public LinkedHashSet<String> getSelectEnum() {
        Object select = this.getView().getFormShowParameter().getCustomParam("select");
        LinkedHashSet<String> result = new LinkedHashSet<>(16);
        String selectCache = this.getPageCache().get("selectCache");
        if (select == null && StringUtils.isEmpty(selectCache)) {
            return result;
        }
        if (select != null) {
            String value = (String) select;
            String[] split = value.split(";");
            if (split != null && split.length > 0) {
                for (String s : split) {
                    result.add(s);
                }
            }
        }
        if (StringUtils.isNotEmpty(selectCache)) {
            LinkedHashSet<String> list = SerializationUtils.fromJsonString(selectCache, LinkedHashSet.class);
            if (CollectionUtils.isNotEmpty(list)) {
                result.addAll(list);
            }
        }
        return result;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            // Both a missing cache and an empty parsed set show the "please select" tip and keep
            // the dialog open.
            String selectCacheStr = this.getPageCache().get("selectCache");
            if (StringUtils.isEmpty(selectCacheStr)) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                        "MetricEnumF7ListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            LinkedHashSet<String> list = SerializationUtils.fromJsonString(selectCacheStr, LinkedHashSet.class);
            if (CollectionUtils.isEmpty(list)) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                        "MetricEnumF7ListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The selection is returned as a list in insertion order, so the order in which names
            // were chosen is kept.
            List<String> select = new ArrayList<>(list);
            this.getView().returnDataToParent(select);
            this.getView().close();
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        this.reFreshBillList(text);
    }

    private void setSelect() {
        if (CollectionUtils.isNotEmpty(selectIndex)) {
            // In single-select mode, more than one pending index clears the cached selection and
            // empties the side list instead of selecting rows.
            if (!isMultiselect() && selectIndex.size() > 1) {
                this.getPageCache().remove("selectCache");
                this.updateSelectF7();
                return;
            }
            MetricEnumEntryGridControl metricEnumEntryGridControl = (MetricEnumEntryGridControl) this.getControl(ENTRYENTITY);
            metricEnumEntryGridControl.selectRow();
        }
    }

    /**
     * Rebuilds the side list from the cache, using each name as both value and text. A missing
     * cache clears the list with an empty item list, while a cache that parses to an empty set
     * leaves the list as it is.
     */
    private void updateSelectF7() {
        F7SelectedList f7SelectedList = this.getControl(F7SELECTED);
        if (f7SelectedList != null) {
            String selectStr = this.getPageCache().get("selectCache");
            if (StringUtils.isEmpty(selectStr)) {
                f7SelectedList.addItems(new ArrayList<>());
                return;
            }
            LinkedHashSet<String> list = SerializationUtils.fromJsonString(selectStr, LinkedHashSet.class);
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            List<ValueTextItem> valueTextItems = new ArrayList<>(list.size());
            for (String s : list) {
                valueTextItems.add(new ValueTextItem(s, s));
            }
            f7SelectedList.addItems(valueTextItems);
        }
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        Object param = f7SelectedListRemoveEvent.getParam();
        // A null parameter drops the whole selection; otherwise only the named entry is removed,
        // and the key is deleted once the set becomes empty.
        if (param == null) {
            this.getPageCache().remove("selectCache");
        } else {
            String selectCache = this.getPageCache().get("selectCache");
            if (StringUtils.isNotEmpty(selectCache)) {
                LinkedHashSet<String> list = SerializationUtils.fromJsonString(selectCache, LinkedHashSet.class);
                list.remove(param);
                if (CollectionUtils.isNotEmpty(list)) {
                    this.getPageCache().put("selectCache", SerializationUtils.toJsonString(list));
                } else {
                    this.getPageCache().remove("selectCache");
                }
            }
        }
        //更新f7信息
        this.updateSelectF7();
        MetricEnumEntryGridControl metricEnumEntryGridControl = (MetricEnumEntryGridControl) this.getControl(ENTRYENTITY);
        // The grid's selectRow runs after the side list has been redrawn from the reduced cache.
        metricEnumEntryGridControl.selectRow();
    }
}
