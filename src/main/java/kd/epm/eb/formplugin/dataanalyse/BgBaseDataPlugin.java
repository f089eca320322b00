package kd.epm.eb.formplugin.dataanalyse;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Base of the pages that work on the stored data of a data set: the model ("model"), business
 * model ("busmodel") and data set ("dataset") chosen on the page, each defaulting from the one
 * before, and the data set's dimensions in the entry "dimensions" (dimnumber, dimname, and the
 * member numbers chosen, membernums, comma separated).
 */
public abstract class BgBaseDataPlugin extends AbstractBasePlugin {
    protected static final String DIMENSIONS = "dimensions";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("selectmembers");
    }

    @Override
    public void click(EventObject evt) {
        if ("selectmembers".equals(((Control) evt.getSource()).getKey())) {
            click_selectMembers();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            propertyChanged_model(e);
        } else if ("busmodel".equals(key)) {
            propertyChanged_busModel(e);
        } else if ("dataset".equals(key)) {
            propertyChanged_dataset(e);
        }
    }

    protected void propertyChanged_model(PropertyChangedArgs event) {
    }

    protected void propertyChanged_busModel(PropertyChangedArgs event) {
    }

    protected void propertyChanged_dataset(PropertyChangedArgs event) {
    }

    /** The members of the chosen dimension row are picked. */
    protected void click_selectMembers() {
    }

    /** Runs after the page's default model, business model and data set were set. */
    public void afterSetBgDefaultField() {
    }

    protected Object getPropertyChangedValue(PropertyChangedArgs e) {
        ChangeData[] changes = e.getChangeSet();
        return changes == null || changes.length == 0 ? null : changes[0].getNewValue();
    }

    protected DynamicObject getBizModel() {
        return (DynamicObject) getModel().getValue("model");
    }

    protected DynamicObject getBusModel() {
        return (DynamicObject) getModel().getValue("busmodel");
    }

    protected DynamicObject getDataset() {
        return (DynamicObject) getModel().getValue("dataset");
    }

    @Override
    public Long getModelId() {
        DynamicObject model = getBizModel();
        return model == null ? 0L : model.getLong("id");
    }

    protected Long getBusModelId() {
        DynamicObject busModel = getBusModel();
        return busModel == null ? 0L : busModel.getLong("id");
    }

    protected Long getDatasetId() {
        DynamicObject dataset = getDataset();
        return dataset == null ? 0L : dataset.getLong("id");
    }

    protected IModelCacheHelper getModelCacheHelper(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /** The first business model of the model. */
    protected void setDefaultBusModel(DynamicObject model) {
        if (model == null) {
            getModel().setValue("busmodel", null);
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_businessmodel", "id",
                new QFilter("model", "=", model.getLong("id")).toArray(), "number", 1);
        getModel().setValue("busmodel", rows.isEmpty() ? null : rows.get(0).getLong("id"));
    }

    /** The first data set of the business model. */
    protected void setDefaultDataset(DynamicObject model, DynamicObject busModel) {
        if (model == null || busModel == null) {
            getModel().setValue("dataset", null);
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{
                new QFilter("model", "=", model.getLong("id")), new QFilter("businessmodel", "=", busModel.getLong("id"))},
                "number", 1);
        getModel().setValue("dataset", rows.isEmpty() ? null : rows.get(0).getLong("id"));
        afterSetBgDefaultField();
    }

    /** Lists the data set's dimensions in the entry "dimensions". */
    protected void loadDimension(DynamicObject model, DynamicObject dataset) {
        getModel().deleteEntryData(DIMENSIONS);
        if (model == null || dataset == null) {
            return;
        }
        List<Dimension> dimensions = getModelCacheHelper(model.getLong("id")).getDimensionList(dataset.getLong("id"));
        if (dimensions == null || dimensions.isEmpty()) {
            return;
        }
        int[] rows = getModel().batchCreateNewEntryRow(DIMENSIONS, dimensions.size());
        for (int i = 0; i < rows.length; i++) {
            getModel().setValue("dimnumber", dimensions.get(i).getNumber(), rows[i]);
            getModel().setValue("dimname", dimensions.get(i).getName(), rows[i]);
        }
    }

    /** The member numbers chosen per dimension (only dimensions with members chosen). */
    protected Map<String, Set<String>> getMemberNums() {
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : getModel().getEntryEntity(DIMENSIONS)) {
            String numbers = row.getString("membernums");
            if (numbers == null || numbers.trim().isEmpty()) {
                continue;
            }
            Set<String> set = new LinkedHashSet<>();
            for (String number : numbers.split(",")) {
                if (!number.trim().isEmpty()) {
                    set.add(number.trim());
                }
            }
            result.put(row.getString("dimnumber"), set);
        }
        return result;
    }

    protected boolean verifyModel() {
        return verifyFilled(getBizModel(), ResManager.loadKDString("请选择体系。", "BgBaseDataPlugin_0", "epm-eb-formplugin"));
    }

    protected boolean verifyBusModel() {
        return verifyFilled(getBusModel(), ResManager.loadKDString("请选择业务模型。", "BgBaseDataPlugin_1", "epm-eb-formplugin"));
    }

    protected boolean verifyDataset() {
        return verifyFilled(getDataset(), ResManager.loadKDString("请选择数据集。", "BgBaseDataPlugin_2", "epm-eb-formplugin"));
    }

    private boolean verifyFilled(Object value, String tip) {
        if (value == null) {
            getView().showTipNotification(tip);
            return false;
        }
        return true;
    }
}
