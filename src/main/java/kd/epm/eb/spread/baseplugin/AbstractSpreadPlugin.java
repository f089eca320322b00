package kd.epm.eb.spread.baseplugin;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Base of the plug-ins of forms that show a spread: the spread control (its key and container)
 * and the hooks the spread's events and the report's life cycle call. The hooks do nothing here.
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin {

    /** Key of the spread control on the form. */
    public static final String SPREAD_KEY = "report";

    protected ISpreadContainer spreadContainer;

    /** The key of the spread control; plug-ins with another control key override it. */
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /** Makes the container of the form's spread control, unless one was handed in. */
    @Override
    public void initialize() {
        initService();
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        Object spread = getView() == null ? null : getView().getControl(getSpreadKey());
        if (spread instanceof Spread) {
            ((Spread) spread).setDataModelService(getSpreadDataModelService());
        }
    }

    /** The service that the spread's events go to: values typed on it go into the report's sheet. */
    protected Object getSpreadDataModelService() {
        return new SpreadJsAction(this, getSpreadKey());
    }

    /** The plug-in's own start, without the form's spread control (a report worked on without a form keeps the container it was given). */
    protected void initService() {
        super.initialize();
    }

    /** The container that sends commands to the spread control of this form. */
    public ISpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    public ISpreadContainer getSpreadContainer() {
        return getspreadContainer();
    }

    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    /** The model cache of the form's model. */
    public IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /** The model cache of a model. */
    public IModelCacheHelper getModelCacheHelper(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /** The model cache of a model, reloaded first when asked. */
    public IModelCacheHelper getModelCacheHelper(Long modelId, boolean reload) {
        return ModelCacheContext.getOrCreate(modelId, reload);
    }

    /** A cell's value was changed on the spread. */
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
    }

    /** A locked cell was double-clicked. */
    public void doubleClickLockedCell(int row, int col) {
    }

    /**
     * The web spread's events on this form's spread: a double-click on a locked cell
     * ("doubleClickLockedCell", {"r": row, "c": col}) goes to doubleClickLockedCell.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (getSpreadKey().equals(e.getKey()) && "doubleClickLockedCell".equals(e.getEventName())) {
            JSONObject cell = JSON.parseObject(e.getEventArgs());
            doubleClickLockedCell(cell.getIntValue("r"), cell.getIntValue("c"));
        }
    }

    /** The spread (in virtual mode) asks for the data of a range. */
    public void virtualModelCallBack(Object dataInfo) {
    }

    /** Called before the spread's JSON is set on the control. */
    protected void beforeSetSpreadJson() {
    }

    /** Builds and sets the spread's JSON. */
    protected void invokeSpreadJson() {
    }

    /** Called before the styles of the cells are worked out. */
    protected void beforeResolveStyles() {
    }

    /** Called after the styles of the cells are worked out. */
    protected void afterResolveStyles() {
    }

    /** Locks the cells that may not be edited. */
    protected void resolveSpreadLock() {
    }

    /** Shows or hides the items of the context menu. */
    protected void hideOrShowMenu() {
    }

    /** Called after the spread was refreshed. */
    public void afterRefreshSpread() {
    }

    /** Sets the styles of the cells. */
    public void setCellStyles() {
    }

    /** A cell of the spread was clicked: the selection is kept. */
    public void cellClick(SpreadSelector selector) {
        setSpreadSelector(selector);
    }

    /** A value chosen in an F7 of a spread cell is to be filled back. Nothing happens here. */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
    }

    /** The spread looks up the values of an F7 of a cell as the user types. Nothing is found here. */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    /** The logger of the plug-in's class. */
    protected final Log log = LogFactory.getLog(getClass());

    /** The page cache key of the spread's current selection (read by child forms as well). */
    private static final String CACHE_SPREAD_SELECTOR = "spread_selector_cache_key";
    private SpreadSelector spreadSelector;

    /** The spread's current selection, from the page cache when not set on this instance; null when none. */
    public SpreadSelector getSpreadSelector() {
        if (spreadSelector == null && getView() != null) {
            String serial = getPageCache().get(CACHE_SPREAD_SELECTOR);
            if (serial != null && !serial.isEmpty()) {
                spreadSelector = ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadSelector;
    }

    /** Sets the spread's current selection and keeps it in the page cache. */
    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
        cacheSpreadSelector();
    }

    /** Keeps the current selection in the page cache. */
    public void cacheSpreadSelector() {
        if (getView() == null) {
            return;
        }
        if (spreadSelector == null) {
            getPageCache().remove(CACHE_SPREAD_SELECTOR);
        } else {
            getPageCache().put(CACHE_SPREAD_SELECTOR, ObjectSerialUtil.toByteSerialized(spreadSelector));
        }
    }

    /** Ends the batch of commands sent to the spread. */
    public void endSpreadProxy() {
        getspreadContainer().endProxy();
    }

    /**
     * Shows the member's text in the cell as the display type (MemberDisplayTypeEnum index) wants
     * it, from the name given and the cell's user objects (number, shnum = the number shown,
     * simplename, longname, longnumber, dimnumber); the long forms only for the dimensions listed.
     */
    public void setCellValueByDisplayType(int displayType, ECell cell, String name, List<String> longDisplayDimNums) {
        Object shown = cell.getUserObject("shnum");
        String number = shown != null ? String.valueOf(shown) : text(cell.getUserObject("number"));
        Object dimNumber = cell.getUserObject("dimnumber");
        if (DisplayUtils.displayLongNameNumberBoolean(displayType) && longDisplayDimNums != null && dimNumber != null
                && longDisplayDimNums.contains(String.valueOf(dimNumber))) {
            Object longName = cell.getUserObject("longname");
            Object longNumber = cell.getUserObject("longnumber");
            cell.setValue(DisplayUtils.getLongNameNumberString(displayType, longName == null ? name : String.valueOf(longName),
                    longNumber == null ? number : String.valueOf(longNumber), null));
        } else {
            cell.setValue(DisplayUtils.getNotLongDisplayString(displayType, name, number, text(cell.getUserObject("simplename"))));
        }
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
