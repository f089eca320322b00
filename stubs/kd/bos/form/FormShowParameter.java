// Stand-in for the host platform: the parameters a form is opened with.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Holds the parameters a form is opened with as plain fields, with custom parameters kept in
 * insertion order and one OpenStyle object that callers change in place through getOpenStyle. The
 * factory method splits a map into the form id and custom parameters, and toString joins only the
 * settings that differ from their defaults or are set.
 */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formId;
    private String pageId;
    private String parentFormId;
    private String parentPageId;
    private FormConfig formConfig;
    private CloseCallBack closeCallBack;
    private String appId;
    private String caption;
    private boolean showTitle = true;
    private boolean showClose = true;
    private boolean hasRight;
    private long cacheExpireTime;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final List<String> custPlugins = new ArrayList<>();

    /** A parameter from a map: "formId" names the form, every other entry is a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId((String) entry.getValue());
            } else {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    /** The status the form opens in: adding new data (the default), editing or viewing. */
    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public int getStatusValue() {
        return status.getValue();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The page of the main form that this one was opened from, through any others. */
    public String getRootPageId() {
        // Looks the page up among the open views; when no view has this page id, the page id
        // itself is returned.
        IFormView view = AbstractFormView.page(pageId);
        return view == null ? pageId : view.getMainView().getPageId();
    }

    /** The form's name: its caption, or its id. */
    public String getFormName() {
        return caption != null ? caption : formId;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The application that serves the form: the form's own. */
    public String getServiceAppId() {
        return appId != null ? appId : formConfig == null ? null : formConfig.getAppId();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setCacheExpireTime(long cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    @Override
    public String toString() {
        return formId + " [" + openStyle + (parentFormId == null ? "" : ", parent " + parentFormId)
                + (caption == null ? "" : ", caption " + caption)
                + (status == OperationStatus.ADDNEW ? "" : ", " + status)
                + (closeCallBack == null ? "" : ", callback " + closeCallBack)
                + (custPlugins.isEmpty() ? "" : ", plug-ins " + custPlugins) + "] " + customParams;
    }
}
