package kd.epm.eb.formplugin.sonmodel;

import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * Base of the list plug-ins under the main/sub model control: before a toolbar item runs, the
 * form readies its data (mainSubReadyForDataBeforeItemClick) and the item is checked against the
 * control (a refused item throws).
 */
public abstract class MainSubAbstractListPlugin extends AbstractListPlugin
        implements BgmdMainSubController, IDataModelChangeListener {

    /** The model of the page (custom parameter "model"). */
    @Override
    public Long getModelId() {
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model == null) {
            return super.getModelId();
        }
        return model instanceof Number ? ((Number) model).longValue() : Long.valueOf(model.toString());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        mainSubReadyForDataBeforeItemClick();
        canDoOperation(evt.getItemKey());
    }

    /** Readies what getNumbers reads before a toolbar item is checked. */
    public void mainSubReadyForDataBeforeItemClick() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }
}
