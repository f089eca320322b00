/*
 * Adds budget-model permission, license and logging behaviour to a report form. Opening runs the
 * preopen and view-permission checks. Each click, toolbar item and form operation is then checked
 * against the key or operation type that triggered it. Hyperlink clicks use an item-permission
 * check with a root-permission fallback. The model id comes from the page cache, and the log
 * helpers record events under the business app and data entity. Destroying the form clears the
 * model and member-property caches.
 */
package kd.epm.eb.formplugin.executeanalyse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.jetbrains.annotations.NotNull;

public class ReportFormPlugin extends AbstractReportFormPlugin implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod {

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // setBgMarkOnSetView runs only after super.setView has attached the view.
        setBgMarkOnSetView(formView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The preopen step runs before the view permission check.
        ebPreOpen(e);
        checkViewPermPreOpen(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only sources that are Controls are checked, using the control's key.
        if (evt.getSource() instanceof Control) {
            checkPermission(getView(),((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(getView(), evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Form operations are checked by operation type, not by control key.
        if (args.getSource() instanceof FormOperate) {
            checkPermission(getView(), ((FormOperate)args.getSource()).getType());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Long userId = getUserId();
        Long modelId = getModelId();
        // A result of 0 from the item-permission check does not block by itself. The user still
        // passes with root permission on the model, and only otherwise is a KDBizException thrown;
        // any other result lets the click proceed.
        int is = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(getBizAppId()).getId(), getView().getEntityId(), "4715a0df000000ac");
        if (is == 0) {
            if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin"));
            }
        }
    }

    public boolean isCheckModel() {
        return true;
    }

    public Long getModelId() {
        // The model id is read from the page cache key "model"; when it is absent or empty, 0L is
        // returned.
        String modelId = getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    public String getBizAppId() {
        return getBizAppId4BGRP();
    }

    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    public void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
        // Marks the show parameter with isHasRight true for the form about to be opened.
        formShowParameter.setCustomParam("isHasRight", true);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        // The shorter overloads pass a null wordKey and null description arguments.
        writeLog(null , opKey, opName, opDescription,  null);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, boolean status) {
        writeLog(null , opKey, opName, opDescription,  null, status);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        // Logs under the business app id and the name of the model's data entity type.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber() , wordKey, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber() , wordKey, opKey, opName, opDescription, opDescArgs, status);
    }

    @Override
    public void destory() {
        // The thread-bound model cache and member property cache are cleared after the base class
        // is destroyed.
        super.destory();
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    public <T> T getFormCustomParam(String settingid) {
        // The cast is unchecked, so a wrong expected type only fails where the caller uses the
        // value.
        return (T)this.getView().getFormShowParameter().getCustomParam(settingid);
    }
}
