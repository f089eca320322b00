package kd.epm.eb.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Base of the budgeting forms' plug-ins: the form counterpart of AbstractListPlugin. It mixes in
 * the permission checks (EBPermission) and the common helpers (CommonMethod).
 */
public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements EBPermission,
        CommonMethod, BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    public boolean isCheckModel() {
        return true;
    }

    /** The model of the form: the page cache's "model", 0 when the form has none. */
    public Long getModelId() {
        String modelId = getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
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

    @Override
    public void destory() {
        super.destory();
        // The model and member-property caches live for one request of the form.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }
}
