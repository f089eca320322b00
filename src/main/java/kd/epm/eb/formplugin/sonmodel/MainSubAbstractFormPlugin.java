package kd.epm.eb.formplugin.sonmodel;

import java.util.Map;

import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * Base of the form plug-ins under the main/sub model control: before a toolbar item runs, the
 * form readies its data (mainSubReadyForDataBeforeItemClick) and the item is checked against the
 * control (a refused item throws).
 */
public abstract class MainSubAbstractFormPlugin extends AbstractBasePlugin
        implements BgmdMainSubController {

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
        String itemKey = evt.getItemKey();
        // only a controlled item hands the control its data
        canDoOperation(itemKey, getControlTypeMap().containsKey(itemKey) ? getMainSubParams(evt) : null);
    }

    /** Readies what getNumbers reads before a toolbar item is checked. */
    public void mainSubReadyForDataBeforeItemClick() {
    }

    /** The dimension (model, view, member) the form manages; a form that manages none has none. */
    protected DimManagerInfo getDimManagerInfo() {
        return null;
    }

    /** The sub models' copies of the data of getDataMeta with the number are no longer leaves. */
    @Override
    public void updateSubSign(String controlType, String number, Map<String, Object> otherParams) {
        BgmdMainSubController.super.updateSubSign(controlType, number, otherParams);
    }
}
