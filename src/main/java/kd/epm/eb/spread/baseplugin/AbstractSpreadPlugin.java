package kd.epm.eb.spread.baseplugin;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;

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
}
