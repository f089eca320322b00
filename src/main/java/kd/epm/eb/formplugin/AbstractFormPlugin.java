package kd.epm.eb.formplugin;

import kd.bos.entity.datamodel.IDataModel;
import java.util.EventObject;
import java.util.function.Supplier;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.formplugin.sdk.BgmdFormPluginSdk;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.cache.TemplateCache;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the budgeting forms' plug-ins: the form counterpart of AbstractListPlugin. It mixes in
 * the permission checks (EBPermission), the licence gate (EBLicense, in preOpenForm), the member
 * permissions (EbMembPerm) and the common helpers (CommonMethod).
 */
public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements EBPermission,
        EBLicense, EbMembPerm, CommonMethod, HyperLinkClickListener, BeforeF7SelectListener, AfterF7SelectListener,
        IDataModelListener, IDataModelChangeListener {
    /** The log of the budgeting plug-ins. */
    protected static final Log loggerv = LogFactory.getLog(AbstractFormPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Platform handling first, then the licence gate: a refused licence cancels the opening.
        super.preOpenForm(e);
        ebPreOpen(e);
    }

    /**
     * A hyperlink of the form edits the data: it needs the modify permission of the form's entity
     * for the model, or the model's root permission; otherwise KDBizException stops it.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Long userId = getUserId();
        Long modelId = getModelId();
        AppInfo app = AppMetadataCache.getAppInfo(getBizAppId());
        int is = checkItemPermission(userId, modelId, app == null ? null : app.getId(), getView().getEntityId(),
                "4715a0df000000ac");
        if (is == 0 && !MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        dealMemberF7CloseCallback(afterF7SelectEvent);
    }

    public boolean isCheckModel() {
        return true;
    }

    /**
     * The model of the form: the page cache's "model", else the "model" its opener passed (a
     * child form's custom parameter); 0 when the form has none.
     */
    public Long getModelId() {
        String modelId = getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            Object passed = getView().getFormShowParameter().getCustomParam("model");
            if (passed instanceof Number) {
                return ((Number) passed).longValue();
            }
            return passed instanceof String && ((String) passed).matches("\\d+") ? Long.valueOf((String) passed) : 0L;
        }
        return Long.valueOf(modelId);
    }

    /** The app the form was opened in. */
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    /** The custom parameter of the form's show parameter, cast to what the caller expects. */
    @SuppressWarnings("unchecked")
    public <T> T getFormCustomParam(String key) {
        return (T) getView().getFormShowParameter().getCustomParam(key);
    }

    /** The form about to be opened skips the special permission check. */
    public void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("isHasRight", true);
    }

    @Deprecated
    public void writeLog(String opName, String opDescription) {
        String bizAppId = getBizAppId();
        if (bizAppId != null) {
            OperationLogUtil.log(bizAppId, getBizEntityNumber(), opName, opDescription);
        }
    }

    /** Writes the operation log of the form's entity. */
    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        writeLog(null, opKey, opName, opDescription, null);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription,
            boolean status) {
        writeLog(null, opKey, opName, opDescription, null, status);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription,
            String[] opDescArgs) {
        writeLog(null, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription, String... opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription,
            String[] opDescArgs, boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs,
                status);
    }

    /** Writes the operation log of another entity. */
    public void writeLogWithEntityNumber(String entityNumber, String keyWord, String opKey,
            MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), entityNumber, keyWord, opKey, opName, opDescription, opDescArgs);
    }

    /** The cache helper of the form's model. */
    public IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * Whether the user may do the operation on the member of the dimension in the view: a model
     * administrator may; otherwise the member must be one the user manages.
     */
    public boolean checkDimPermission(String operate, String dimNum, String memberNum, Long viewId) {
        return BgmdFormPluginSdk.checkDimPermission(this, operate, dimNum, memberNum, viewId);
    }

    /** Whether the form is open to edit existing data. */
    public boolean isEditStatus() {
        return OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
    }

    /** The current user. */
    public Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The value of a field of the form; for a reference field, the property of the referenced
     * data (e.g. getValue("org", "id")); with no property, the field's value itself.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, String property) {
        Object value = getModel().getValue(key);
        if (property != null && value instanceof DynamicObject) {
            return (T) ((DynamicObject) value).get(property);
        }
        return (T) value;
    }

    /** The key of the control an event came from, or null. */
    public String getClickCtrlKey(EventObject evt) {
        return evt != null && evt.getSource() instanceof Control ? ((Control) evt.getSource()).getKey() : null;
    }

    /** Keeps a value in the page cache (as JSON) for the next requests; null removes it. */
    public void putCache(String key, Object value) {
        if (value == null) {
            getPageCache().remove(key);
        } else {
            getPageCache().put(key, SerializationUtils.toJsonString(value));
        }
    }

    /** The value kept by putCache, or null. */
    public <T> T getCache(String key, Class<T> type) {
        String json = getPageCache().get(key);
        if (json == null || json.isEmpty()) {
            return null;
        }
        return SerializationUtils.fromJsonString(json, type);
    }

    /** The value kept by putCache, or the default when none is kept. */
    public <T> T getCache(String key, Class<T> type, Supplier<T> defaultValue) {
        T value = getCache(key, type);
        return value != null ? value : defaultValue.get();
    }

    /** Keeps an object in the page cache (serialized, Base64) for the next requests; null removes it. */
    public void putBase64Cache(String key, Object value) {
        if (value == null) {
            getPageCache().remove(key);
        } else {
            getPageCache().put(key, SerializationUtils.serializeToBase64(value));
        }
    }

    /** The object kept by putBase64Cache, or null. */
    public Object getBase64Cache(String key) {
        String text = getPageCache().get(key);
        return text == null || text.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(text);
    }

    public void removeCache(String key) {
        getPageCache().remove(key);
    }

    /** The tree kept in the page cache under this key (as JSON), or null. */
    public TreeNode getTreeNodeCache(String key) {
        return getCache(key, TreeNode.class);
    }

    @Override
    public void destory() {
        super.destory();
        // The model, member-property and template caches live for one request of the form.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        TemplateCache.remove();
    }

    /** The form's data model, open to the product's helpers and interfaces (the host keeps it protected). */
    @Override
    public IDataModel getModel() {
        return super.getModel();
    }
}
