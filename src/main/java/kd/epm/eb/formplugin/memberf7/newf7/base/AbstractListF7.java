package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

/**
 * Base of the member F7 that lists members (the view's members in "billlistap", the dimension's in
 * "basemembers") beside a tree ("lefttree"): the page is set up in steps (initData, then initUI and
 * showData), and its events go to hooks named after the controls ("cbchildren", "btn_sure",
 * "btn_cancel", "btn_disable"/"btn_enable"); the rows chosen in the list shown are the page's selection
 * (ISelectedF7Cache) when the chosen members are returned, enabled or disabled.
 */
public abstract class AbstractListF7 extends AbstractListPlugin
        implements IDataModelChangeListener, TreeNodeClickListener, SearchEnterListener, ISelectedF7Cache {
    protected static final Log log = LogFactory.getLog(AbstractListF7.class);

    public abstract MemberF7Parameter getF7Parameter();

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_sure", "btn_cancel", "btn_disable", "btn_enable");
        TreeView tree = getControl("lefttree");
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        Control search = getControl("searchap");
        if (search instanceof Search) {
            ((Search) search).addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override
    public void afterBindData(EventObject e) {
        initUI(e);
        showData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("cbchildren".equals(e.getProperty().getName())) {
            propertyChanged_children(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (!"btn_cancel".equals(key)) {
            cacheListSelection();
        }
        if ("btn_sure".equals(key)) {
            click_submit(evt);
        } else if ("btn_cancel".equals(key)) {
            click_cancel(evt);
        } else if ("btn_disable".equals(key) || "btn_enable".equals(key)) {
            clickDisableOrEnable(evt);
        }
    }

    /** Keeps the rows chosen in the list shown (not the variables' grid) as the selection in the page cache. */
    protected void cacheListSelection() {
        MemberF7Parameter f7Param = getF7Parameter();
        BillList list = getControl(f7Param != null && f7Param.isView() ? "billlistap" : "basemembers");
        if (list == null || "v".equals(getPageCache().get("NODE_MEMBER_CACHE_SELECT_DT"))) {
            return;
        }
        Map<String, Map<String, String>> selected = new LinkedHashMap<>(16);
        for (ListSelectedRow row : list.getSelectedRows()) {
            Map<String, String> values = new LinkedHashMap<>(4);
            values.put("id", String.valueOf(row.getPrimaryKeyValue()));
            values.put("nu", row.getNumber());
            values.put("na", row.getName());
            selected.put(values.get("id"), values);
        }
        cacheSelectMember(getPageCache(), selected);
    }

    /** Fills the page's data from the parameter. */
    protected void initData() {
    }

    /** Shows and hides controls for the parameter. */
    protected void initUI(EventObject e) {
    }

    /** Shows the lists. */
    protected void showData() {
    }

    /** "Include children" was switched. */
    protected void propertyChanged_children(PropertyChangedArgs evt) {
    }

    protected void click_submit(EventObject evt) {
    }

    protected void click_cancel(EventObject evt) {
        getView().close();
    }

    /** The chosen members are enabled or disabled. */
    protected void clickDisableOrEnable(EventObject evt) {
    }

    public void beforePackageData(BeforePackageDataEvent evt) {
    }

    public void packageData(PackageDataEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    protected void pagerClick(PagerClickEvent evt) {
    }

    /** Whether the members under a chosen one are taken too ("cbchildren"). */
    protected boolean isIncludeChildren() {
        return Boolean.TRUE.equals(getModel().getValue("cbchildren"));
    }

    /** Shows the list of the parameter's kind (view members or dimension members) again. */
    protected void refreshList(MemberF7Parameter f7Param) {
        BillList list = getControl(f7Param != null && f7Param.isView() ? "billlistap" : "basemembers");
        if (list != null) {
            list.refresh();
        }
    }
}
