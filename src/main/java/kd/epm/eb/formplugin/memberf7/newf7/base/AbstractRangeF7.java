/*
 * Routes a member range F7 page's lifecycle and control events to protected hooks that subclasses
 * override. Creating new data calls initData, and binding calls initUI then showUI. Each
 * registered button key selects one click hook. Every hook is empty except click_cancel, which
 * closes the view, so a subclass supplies the behavior, using getF7Parameter for the F7's
 * parameter.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the member F7 that lists the chosen members with their ranges ("entryentity"): the page
 * is set up in steps (initData, then initUI and showUI), and its buttons go to hooks named after
 * them ("btn_moveup", "btn_movedown", "btn_remove", "btn_clear", "btn_sure", "btn_cancel", and the
 * search box "searchlist" with "searchup"/"searchdown").
 */
public abstract class AbstractRangeF7 extends AbstractFormPlugin
        implements EntryGridBindDataListener, RowClickEventListener, SearchEnterListener {
    protected static final Log log = LogFactory.getLog(AbstractRangeF7.class);

    protected abstract MemberF7Parameter getF7Parameter();

    @Override
    public void registerListener(EventObject e) {
        // Clicks reach click only from the keys registered here, so a new button needs both an
        // entry in this list and a case in the switch below.
        addClickListeners("btn_moveup", "btn_movedown", "btn_remove", "btn_clear", "btn_sure", "btn_cancel",
                "searchup", "searchdown");
        EntryGrid grid = getControl("entryentity");
        // The grid or search box may be absent from a page, so listeners are added only when the
        // control exists and, for the search box, has the expected type.
        if (grid != null) {
            grid.addDataBindListener(this);
            grid.addRowClickListener(this);
        }
        Control search = getControl("searchlist");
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
        // initUI runs before showUI, so controls are shown or hidden for the parameter before the
        // chosen members are displayed.
        initUI(e);
        showUI();
    }

    @Override
    public void click(EventObject evt) {
        // The event source is cast to Control, and a key with no case falls to default and is
        // ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_moveup":
                click_moveUp(evt);
                break;
            case "btn_movedown":
                click_moveDown(evt);
                break;
            case "btn_remove":
                click_remove(evt);
                break;
            case "btn_clear":
                click_clearSelected(evt);
                break;
            case "btn_sure":
                click_submit(evt);
                break;
            case "btn_cancel":
                click_cancel(evt);
                break;
            case "searchup":
                click_searchUp(evt);
                break;
            case "searchdown":
                click_searchDown(evt);
                break;
            default:
                break;
        }
    }

    /** Fills the chosen members from the parameter. */
    protected void initData() {
    }

    /** Shows and hides controls for the parameter. */
    protected void initUI(EventObject e) {
    }

    /** Shows the chosen members. */
    protected void showUI() {
    }

    /**
     * Called while the entryentity grid binds its rows, because registerListener adds this plugin
     * as that grid's bind listener.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * Enter in the searchlist box arrives here, while the searchup and searchdown buttons go
     * through click to click_searchUp and click_searchDown.
     */
    @Override
    public void search(SearchEnterEvent evt) {
    }

    protected void click_moveUp(EventObject evt) {
    }

    protected void click_moveDown(EventObject evt) {
    }

    protected void click_remove(EventObject evt) {
    }

    protected void click_clearSelected(EventObject evt) {
    }

    protected void click_submit(EventObject evt) {
    }

    /**
     * This is the only hook with a default body: cancelling closes the page, and an override
     * replaces that behavior.
     */
    protected void click_cancel(EventObject evt) {
        getView().close();
    }

    protected void click_searchUp(EventObject evt) {
    }

    protected void click_searchDown(EventObject evt) {
    }
}
