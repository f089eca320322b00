package kd.epm.eb.common.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * The function permission checks of the budgeting forms, mixed into their plug-ins: a button, an
 * item, an operation or a link is allowed when the user holds the permission item of the form's
 * entity for the form's model (the model's managers hold them all); a refused check throws
 * KDBizException, a refused view cancels the opening.
 */
public interface EBPermission {

    /** The model the form works on; 0 when it has none. */
    Long getModelId();

    /** The app the permissions are checked in. */
    default String getBizAppId() {
        return getBizAppId4BGRP();
    }

    IFormView getView();

    /** Whether the checks are made for the form's model. */
    default boolean isCheckModel() {
        return true;
    }

    default Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * The app of the form; in the report app (bgrp), which works on the budgeting models, the
     * app of the form's model.
     */
    default String getBizAppId4BGRP() {
        IFormView view = getView();
        String appId = view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId) || ApplicationTypeEnum.BGRP.getAppnum().equalsIgnoreCase(appId)) {
            return getAppIdFromMsgCentral4BGRP(appId, getModelId());
        }
        return appId;
    }

    /**
     * The app of a form opened from the message centre (no app) or in the report app: the app of
     * the model (epm_model.reporttype); the given app when the model is unknown.
     */
    default String getAppIdFromMsgCentral4BGRP(String appId, Long modelId) {
        if (modelId == null || modelId == 0L) {
            return appId;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,reporttype", new QFilter("id", "=", modelId).toArray());
        ApplicationTypeEnum app = model == null ? null : ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
        return app == null ? appId : app.getAppnum();
    }

    /** The entity whose permissions replace those of the form's entity; none by default. */
    default String getBGRPSpecialEntity() {
        return null;
    }

    /** Keeps the time the form is opened in its custom parameter "openPageTime". */
    default void setOpenPageTime(PreOpenFormEventArgs e) {
        ((FormShowParameter) e.getSource()).setCustomParam("openPageTime", System.currentTimeMillis());
    }

    /**
     * Cancels the opening of the form when the user may not view it: the view permission item of
     * the form's entity (or the special entity). A form opened with "isHasRight" is not checked.
     */
    default void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter) e.getSource();
        if (Boolean.TRUE.equals(fs.getCustomParam("isHasRight")) || !isCheckModel()) {
            return;
        }
        String appId = getBizAppId();
        AppInfo app = StringUtils.isEmpty(appId) ? null : AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            return;
        }
        String entity = fs.getFormId();
        if (fs instanceof ListShowParameter && StringUtils.isNotEmpty(((ListShowParameter) fs).getBillFormId())) {
            // A list form (bos_list) shows the entity of its bill form.
            entity = ((ListShowParameter) fs).getBillFormId();
        }
        if (StringUtils.isNotEmpty(getBGRPSpecialEntity())) {
            entity = getBGRPSpecialEntity();
        }
        Long userId = getUserId();
        Long modelId = getModelId();
        if (checkItemPermission(userId, modelId == null ? 0L : modelId, app.getId(), entity, "47150e89000000ac") == 0
                && !MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您没有此页面的查看权限。", "EBPermission_2", "epm-eb-common", new Object[0]));
        }
    }

    /** Marks in the page cache ("bgmark") the application the form is opened in. */
    default void setBgMarkOnSetView(IFormView view) {
        if (view == null || view.getPageCache() == null || view.getFormShowParameter() == null) {
            return;
        }
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isNotEmpty(appId)) {
            view.getPageCache().put("bgmark", ApplicationTypeEnum.getEnumByNumber(appId, view).getAppnum());
        }
    }

    /** Sets the mark again before the data is bound, when the view had no page cache at setView. */
    default void setBgMarkBeforeBindData() {
        IFormView view = getView();
        if (view != null && view.getPageCache() != null && StringUtils.isEmpty(view.getPageCache().get("bgmark"))) {
            setBgMarkOnSetView(view);
        }
    }

    /**
     * Fills the form's empty "model" field with the form's model, then lets the plug-in set the
     * fields that follow from it (afterSetBgDefaultField).
     */
    default void setBgDefaultField() {
        IFormView view = getView();
        IDataModel model = view == null ? null : view.getModel();
        if (model != null && model.getDataEntityType() != null
                && model.getDataEntityType().getProperties().containsKey("model") && model.getValue("model") == null) {
            Long modelId = getModelId();
            if (modelId != null && modelId != 0L) {
                model.setValue("model", modelId);
            }
        }
        afterSetBgDefaultField();
    }

    /** Hook after setBgDefaultField. */
    default void afterSetBgDefaultField() {
    }

    /** After the model of the form changed: the fields that follow from the model are set again. */
    default void dealModelChanged4Bg(PropertyChangedArgs e) {
        afterSetBgDefaultField();
    }

    /** Checks the permission of a button, item or operation of the form (by its key). */
    default void checkPermission(IFormView view, String itemKey) {
        String entity = getBGRPSpecialEntity();
        checkPermission(StringUtils.isNotEmpty(entity) ? entity : view.getEntityId(), itemKey);
    }

    /**
     * Checks the permission of a key on an entity: the keys of adding, modifying, deleting and
     * viewing need their permission items; other keys are not checked.
     */
    default void checkPermission(String entityNumber, String itemKey) {
        if (itemKey == null) {
            return;
        }
        String key = itemKey.toLowerCase();
        if (key.startsWith("btn_")) {
            key = key.substring(4);
        } else if (key.startsWith("bar_")) {
            key = key.substring(4);
        }
        String permItemId;
        String permItemDesc;
        if ("new".equals(key) || "add".equals(key) || "addnew".equals(key) || "copy".equals(key)) {
            permItemId = "47156aff000000ac";
            permItemDesc = ResManager.loadKDString("新增", "EBPermission_6", "epm-eb-common", new Object[0]);
        } else if ("modify".equals(key) || "edit".equals(key) || "save".equals(key)) {
            permItemId = "4715a0df000000ac";
            permItemDesc = ResManager.loadKDString("修改", "EBPermission_7", "epm-eb-common", new Object[0]);
        } else if ("delete".equals(key) || "del".equals(key)) {
            permItemId = "4715e1f1000000ac";
            permItemDesc = ResManager.loadKDString("删除", "EBPermission_8", "epm-eb-common", new Object[0]);
        } else if ("view".equals(key)) {
            permItemId = "47150e89000000ac";
            permItemDesc = ResManager.loadKDString("查看", "EBPermission_9", "epm-eb-common", new Object[0]);
        } else {
            return;
        }
        doEBCheckPermission(entityNumber, permItemId, permItemDesc);
    }

    /** Throws KDBizException when the user lacks the permission item of the entity for the form's model. */
    default void doEBCheckPermission(String entityNumber, String permItemId, String permItemDesc) {
        doEBCheckPermission(getModelId(), getUserId(), getBizAppId(), entityNumber, permItemId, permItemDesc);
    }

    default void doEBCheckPermission(Long modelId, Long userId, String appId, String entityNumber, String permItemId,
            String permItemDesc) {
        AppInfo app = StringUtils.isEmpty(appId) ? null : AppMetadataCache.getAppInfo(appId);
        String appKey = app == null ? appId : app.getId();
        if (checkItemPermission(userId, modelId == null ? 0L : modelId, appKey, entityNumber, permItemId) != 0
                || MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return;
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
        if (met != null) {
            throw new KDBizException(ResManager.loadResFormat("暂无“%1”的“%2”操作权限。", "EBPermission_1", "epm-eb-common",
                    met.getDisplayName(), permItemDesc));
        }
        throw new KDBizException(ResManager.loadResFormat("暂无“%1”的操作权限。", "EBPermission_5", "epm-eb-common",
                permItemDesc));
    }

    /**
     * 1 when the user holds the permission item of the entity for the dimension object (the
     * model; 0 for none), else 0: the model's managers hold every item; the others as the host's
     * permission service grants it (for all objects or for this one).
     */
    default int checkItemPermission(long userId, long dimObjId, String appId, String entityNumber, String permItemId) {
        if (dimObjId != 0L && MemberPermHelper.ifUserHasRootPermByModel(userId, dimObjId)) {
            return 1;
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
        if (result == null) {
            return 0;
        }
        if (result.hasAllOrgPerm() || (result.getHasPermOrgs() != null && result.getHasPermOrgs().contains(dimObjId))) {
            return 1;
        }
        return 0;
    }
}
