package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the member F7 that shows members in a tree ("lefttree"): the page is set up in steps
 * (init_base, init_view, init_leftTree, then initUI), and its events go to hooks named after the
 * controls ("view", "cbshowdisable", "comboshowtype", the search box "treesearch" and its up and
 * down buttons, "vartree"'s search box "varsearch", and, when a page listens to them, the custom
 * property tree's search box "propertysearch" and its buttons "propertyup" and "propretydown"); a tree loaded step by step asks
 * treeNode_stepLoad for a node's children.
 */
public abstract class AbstractTreeF7 extends AbstractFormPlugin
        implements TreeNodeClickListener, TreeNodeCheckListener, TreeNodeQueryListener, SearchEnterListener {
    protected static final Log log = LogFactory.getLog(AbstractTreeF7.class);

    protected abstract MemberF7Parameter getF7Parameter();

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("treesearchup", "treesearchdown");
        TreeView tree = getControl("lefttree");
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
            tree.addTreeNodeCheckListener(this);
            tree.addTreeNodeQueryListener(this);
        }
        for (String key : new String[]{"treesearch", "varsearch"}) {
            Control search = getControl(key);
            if (search instanceof Search) {
                ((Search) search).addEnterListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    /** Sets the page up: init_base, init_view, then init_leftTree. */
    protected void initData() {
        init_base();
        init_view();
        init_leftTree(getF7Parameter());
    }

    @Override
    public void afterBindData(EventObject e) {
        initUI();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        String key = source instanceof Control ? ((Control) source).getKey() : null;
        if ("view".equals(key)) {
            beforeF7Select_view(evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("view".equals(key)) {
            propertyChanged_view(e);
        } else if ("cbshowdisable".equals(key)) {
            propertyChanged_showDisable(e);
        } else if ("comboshowtype".equals(key)) {
            propertyChanged_comboShowType(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("treesearchup".equals(key)) {
            click_TreeSearchUp(evt);
        } else if ("treesearchdown".equals(key)) {
            click_TreeSearchDown(evt);
        } else if ("propertyup".equals(key)) {
            click_PropertySearchUp(evt);
        } else if ("propretydown".equals(key)) {
            click_PropertySearchDown(evt);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        if ("varsearch".equals(search.getKey())) {
            searchVar(search, evt.getText());
        } else if ("propertysearch".equals(search.getKey())) {
            searchProperty(search, evt.getText());
        } else {
            searchTree(search, evt.getText());
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        treeNode_stepLoad(evt);
    }

    /** Reads what the page needs from the parameter. */
    protected void init_base() {
    }

    /** Sets the view field. */
    protected void init_view() {
    }

    /** Builds the tree. */
    protected void init_leftTree(MemberF7Parameter f7Param) {
    }

    /** Shows and hides controls for the parameter. */
    protected void initUI() {
    }

    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
    }

    protected void propertyChanged_view(PropertyChangedArgs evt) {
    }

    protected void propertyChanged_showDisable(PropertyChangedArgs evt) {
    }

    protected void propertyChanged_comboShowType(PropertyChangedArgs evt) {
    }

    protected void click_TreeSearchUp(EventObject evt) {
    }

    protected void click_TreeSearchDown(EventObject evt) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    /** The children of a node of a tree loaded step by step. */
    protected void treeNode_stepLoad(TreeNodeEvent evt) {
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }

    protected void searchTree(Search search, String searchText) {
    }

    protected void searchVar(Search search, String searchText) {
    }

    /** The search box of the custom property tree ("propertysearch"). */
    protected void searchProperty(Search search, String searchText) {
    }

    protected void click_PropertySearchUp(EventObject evt) {
    }

    protected void click_PropertySearchDown(EventObject evt) {
    }
}
