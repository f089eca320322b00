package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/** The common helpers of the budgeting forms' plug-ins: emptiness tests, parameters, caches, listeners. */
public interface CommonMethod {

    IFormView getView();

    /** The model the form works on: the page cache's "KEY_MODEL_ID", else the custom parameter "modelId"; 0 when none. */
    default Long getModelId() {
        String cached = getView().getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(cached)) {
            return Long.valueOf(cached);
        }
        Object param = getView().getFormShowParameter().getCustomParam("modelId");
        return param == null || param.toString().isEmpty() ? 0L : Long.valueOf(param.toString());
    }

    /** The cache helper of the form's model. */
    default IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /** Null, an empty or blank text, an empty collection, map or array, or the id 0. */
    default boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue() == 0L;
        }
        return false;
    }

    default boolean notEmpty(Object value) {
        return !isEmpty(value);
    }

    default boolean isNotEmptyColl(Collection<?> coll) {
        return coll != null && !coll.isEmpty();
    }

    /** The custom parameter of the form's show parameter, cast to what the caller expects. */
    @SuppressWarnings("unchecked")
    default <T> T getCustomFormParam(String key) {
        return (T) getView().getFormShowParameter().getCustomParam(key);
    }

    /** Whether the form is opened in the budget management application (the new one). */
    default boolean isNewEbForm() {
        return NewEbAppUtil.isNewEbForm(getView());
    }

    /**
     * Keeps or reads a value of the page cache: a given value is stored under the key (as JSON
     * when json, else serialized with its classes) and returned; with none, the stored value or
     * the default. An empty collection or map is stored only when cacheEmpty.
     */
    @SuppressWarnings("unchecked")
    default <T> T getOrCacheObj(Object value, Object defValue, String key, boolean json, Class<?> type, boolean cacheEmpty) {
        IPageCache cache = getView().getPageCache();
        if (value != null && (cacheEmpty || notEmpty(value) || value instanceof Number)) {
            cache.put(key, json ? SerializationUtils.toJsonString(value) : SerializationUtils.serializeToBase64(value));
            return (T) value;
        }
        String text = cache.get(key);
        if (text == null || text.isEmpty()) {
            return (T) (value != null ? value : defValue);
        }
        return json ? (T) SerializationUtils.fromJsonString(text, type) : (T) SerializationUtils.deSerializeFromBase64(text);
    }

    /** As getOrCacheObj; when nothing is given, kept or defaulted, a new empty instance of the type. */
    @SuppressWarnings("unchecked")
    default <T> T getOrCacheObjWithDef(Object value, Object defValue, String key, boolean json, Class<?> type, boolean cacheEmpty) {
        T result = getOrCacheObj(value, defValue, key, json, type, cacheEmpty);
        if (result == null && type != null) {
            try {
                result = (T) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return result;
    }

    /** Adds the listener to the basedata fields (F7) of these keys. */
    default void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = getView().getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    default void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = getView().getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addAfterF7SelectListener(listener);
            }
        }
    }

    default void addTreeNodeClickListener(TreeNodeClickListener listener, String... keys) {
        for (String key : keys) {
            Control control = getView().getControl(key);
            if (control instanceof TreeView) {
                ((TreeView) control).addTreeNodeClickListener(listener);
            }
        }
    }

    /** The value of an entry field in a row; for a reference, its property (when given). */
    default Object getEntryValue(String key, String property, int row) {
        Object value = getView().getModel().getValue(key, row);
        return property != null && value instanceof DynamicObject ? ((DynamicObject) value).get(property) : value;
    }

    /** The value of a field of a row of the entry; for a reference, its property (when given). */
    default Object getEntryValue(String entryKey, String key, String property, int row) {
        DynamicObject rowEntity = getView().getModel().getEntryRowEntity(entryKey, row);
        Object value = rowEntity == null ? null : rowEntity.get(key);
        return property != null && value instanceof DynamicObject ? ((DynamicObject) value).get(property) : value;
    }

    /** The plug-in listens to the selections of the basedata fields (members and other F7s) of the form. */
    default void addMemberF7AfterSelListener() {
        IDataModel model = getView().getModel();
        if (!(this instanceof AfterF7SelectListener) || model == null || model.getDataEntityType() == null) {
            return;
        }
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp) {
                addAfterF7SelectListener((AfterF7SelectListener) this, property.getName());
            }
        }
    }

    /** After a selection: the field shows the picked member. */
    default void dealMemberF7CloseCallback(AfterF7SelectEvent event) {
        if (event != null && event.getSource() instanceof Control) {
            getView().updateView(((Control) event.getSource()).getKey());
        }
    }
}
