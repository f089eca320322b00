package kd.epm.eb.formplugin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * Base of the bill lists whose filter container chooses the model: the model chosen in the filter
 * (getModelIDFilterKey) is kept in the page cache, the filters that depend on it are named by
 * getResetContainerFilterMap, and the model F7 offers the models the user manages.
 */
public abstract class filterContainerModelListPlugin extends AbstractListPlugin {
    protected static final String CACHE_MODEL_ID = "modelId";

    /** The models the user may choose, once they were looked up. */
    protected Set<Long> modelIdSet;

    /** The filter field of the model's id in the filter container. */
    protected String getModelIDFilterKey() {
        return "model.id";
    }

    /** The filter field of the model's name in the filter container. */
    protected String getModelFilterKey() {
        return "model.name";
    }

    /** A special entity of the report app to list instead of the form's own, or null. */
    public String getBGRPSpecialEntity() {
        return null;
    }

    /** For a filter field, the filter fields to reset when its value changes. */
    protected Map<String, List<String>> getResetContainerFilterMap() {
        return Collections.emptyMap();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> current = args.getCurrentCommonFilter();
        if (current == null || current.get("FieldName") == null || current.get("Value") == null
                || current.get("FieldName").isEmpty() || current.get("Value").isEmpty()) {
            return;
        }
        String field = String.valueOf(current.get("FieldName").get(0));
        Object value = current.get("Value").get(0);
        if (getModelIDFilterKey().equals(field) && value != null) {
            getPageCache().put(CACHE_MODEL_ID, value.toString());
        }
    }

    /** The models the current user manages (epm_model). */
    protected DynamicObject[] queryHasPremModel() {
        Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(null);
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return QueryServiceHelper.query("epm_model", "id,number,name,reporttype",
                new QFilter("id", "in", ids).toArray(), "number").toArray(new DynamicObject[0]);
    }

    protected Set<Long> getPermModelIdSet(DynamicObject[] models) {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (models != null) {
            for (DynamicObject model : models) {
                ids.add(model.getLong("id"));
            }
        }
        return ids;
    }
}
