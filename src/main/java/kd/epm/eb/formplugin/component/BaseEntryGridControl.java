/*
 * Turns a form's entry grid into a paged grid whose page loading is handed to a list-page
 * implementation. The constructor takes over the grid declared for the event's key. It finds that
 * grid in the event or by searching the form's control tree, copies its child items and page size,
 * and installs itself as the event's control. Page fetches are forwarded to the implementation.
 * Changing the page size or page index refreshes the grid at once.
 */
package kd.epm.eb.formplugin.component;

import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.business.utils.BosUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class BaseEntryGridControl extends EntryGrid {

    /**
     * Page-cache key. While its value is blank, onFetchPageData replaces the requested row count
     * with the value from BosUtils.getUserConfigPageRowsInt.
     */
    public static final String INITED = "INITED";

    private IBaseEntryGridListPage pageImpl = null;

    public BaseEntryGridControl(@NotNull IBaseEntryGridListPage pageImpl, @NotNull OnGetControlArgs e) {
        this.pageImpl = pageImpl;

        setView(pageImpl.getView());
        setKey(e.getKey());
        setEntryKey(e.getKey());
        setSplitPage(true);

        // The event's control takes priority. Otherwise the form tree is searched for the same
        // key, so the declared columns and page size carry over to this replacement.
        Control oldGrid = e.getControl();
        if (oldGrid == null) {
            oldGrid = findControl(e.getKey());
        }
        if (oldGrid instanceof EntryGrid) {
            getItems().addAll(((EntryGrid) oldGrid).getItems());
            this.setPageRow(((EntryGrid) oldGrid).getPageRow());
        }

        if (e != null) {
            e.setControl(this);
        }
    }

    private Control findControl(String key) {
        FormRoot root = getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first search that checks each control's own key before its children and returns the
     * first match, or null if none is found.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }

            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    protected boolean onFetchPageData(final int pageIndex, int pageRows) {
        if (StringUtils.isBlank(getView().getPageCache().get(INITED))) { // 首次调用读取用户自己的默认值
            pageRows = BosUtils.getUserConfigPageRowsInt(this);
        }
        return pageImpl.onFetchPageData(pageIndex, pageRows);
    }

    public void renderList(boolean userSmallCache){
        pageImpl.deleteEntryData();
        // The grid restarts at page 1, and the data entity gets the page size and total count with
        // start index 0 before the view is refreshed.
        getEntryState().setCurrentPageIndex(1);
        final int pageRow = getPageRow(); // 每页多少条
        final int rowCount = getTotalRowCount(); // 总共多少条
        pageImpl.setEntryPageInfo(pageRow, rowCount, 0);
        this.getView().updateView(this.getKey());
    }

    protected abstract int getTotalRowCount();

    /**
     * 改变PageSize的时候，立马生效
     */
    @Override
    public void setPageRows(int rows){
        super.setPageRows(rows);

        getView().updateView(key);
    }

    /**
     * 改变PageIndex的时候，立马生效
     */
    @Override
    public void setPageIndex(int pageIndex){
        super.setPageIndex(pageIndex);

        getView().updateView(key);
        // The index is kept under the page-cache key "currentPageIndex" as a decimal string.
        getView().getPageCache().put("currentPageIndex", String.valueOf(pageIndex));
    }

}
