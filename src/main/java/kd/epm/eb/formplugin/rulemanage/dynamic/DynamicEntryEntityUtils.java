/*
 * Opens a popup form that receives a DynamicEntryEntityPojo, serialized to JSON, as a custom
 * parameter under the pojo's class name. The popup opens in add-new status, so its
 * afterCreateNewData can read the parameter. Missing or blank inputs fall back to defaults: form
 * id "eb_dynamic_entry_entity", Modal show type, and an 800px by 600px size. The caller's
 * CloseCallBack is attached to the form, so it is handed whatever the popup returns when it
 * closes.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class DynamicEntryEntityUtils {

    private static final Log log = LogFactory.getLog(DynamicEntryEntityUtils.class);

    public static final String btnok = "btnok";
    public static final String btncancel = "btncancel";
    public static final String btnclose = "btnclose";
    public static final String entryentity = "entryentity";
    public static final String value = "value";
    public static final String number = "number";
    public static final String name = "name";

    /**
     * 打开动态分录列表传参界面
     *
     * @param currentFormView            currentFormView
     * @param dynamicEntryEntityPojo     dynamicEntryEntityPojo
     * @param closeCallBack         closeCallBack
     */
    public static void openDynamicEntryEntity (IFormView currentFormView, DynamicEntryEntityPojo dynamicEntryEntityPojo,
                                               CloseCallBack closeCallBack)
    {
        // Delegates with a null form id, which the full overload replaces with the default
        // "eb_dynamic_entry_entity".
        openDynamicEntryEntity (currentFormView, null, dynamicEntryEntityPojo, closeCallBack);
    }

    /**
     * 打开动态分录列表传参界面
     *
     * @param currentFormView            currentFormView
     * @param formIdString               formIdString
     * @param dynamicEntryEntityPojo     dynamicEntryEntityPojo
     * @param closeCallBack         closeCallBack
     */
    public static void openDynamicEntryEntity (IFormView currentFormView, String formIdString,
                                               DynamicEntryEntityPojo dynamicEntryEntityPojo,
                                               CloseCallBack closeCallBack)
    {
        // Without a view to show from or a pojo to pass there is nothing to open, so the call
        // returns silently and no callback ever fires.
        if(currentFormView == null || dynamicEntryEntityPojo == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        if(StringUtils.isBlank(formIdString)) {
            formIdString = "eb_dynamic_entry_entity";
        }
        // A fresh page id on every call means repeated openings never share a page instance or its
        // page cache.
        formShowParameter.setPageId(StrUtils.getSimpleUuidIdString());
        formShowParameter.setFormId(formIdString);
        formShowParameter.setParentPageId(currentFormView.getPageId());
        //强制让弹出界面执行`afterCreateNewData`事件
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        String showTypeEnumString = dynamicEntryEntityPojo.getShowTypeEnumString();
        // EnumUtils.getEnum matches the exact constant name and returns null for a null or unknown
        // string, so "Modal" resolves, while "modal" or "" fall back to Modal below.
        ShowType showType = EnumUtils.getEnum(ShowType.class, showTypeEnumString);
        if(showType == null) {
            showType = ShowType.Modal;
            // The resolved name is written back into the pojo before it is serialized, so the
            // popup reads the show type that was actually used.
            dynamicEntryEntityPojo.setShowTypeEnumString(showType.name());
        }
        formShowParameter.getOpenStyle().setShowType(showType);
        // Inline width and height are set only for modal dialogs; for other show types any style
        // in the pojo is ignored.
        if(ShowType.Modal.equals(showType)) {
            StylePojo stylePojo = dynamicEntryEntityPojo.getStylePojo();
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth(getWidthString(stylePojo));
            styleCss.setHeight(getHeightString(stylePojo));
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        // The pojo is serialized only after the show type default has been filled in, and the
        // receiving form must read it under this same class-name key.
        formShowParameter.setCustomParam(DynamicEntryEntityPojo.class.getName(),
                JsonUtils.getJsonString(dynamicEntryEntityPojo));
        String pageTitleString = dynamicEntryEntityPojo.getPageTitleString();
        // A blank title leaves the form's own caption in place.
        if(StringUtils.isNotBlank(pageTitleString)) {
            formShowParameter.setCaption(pageTitleString);
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        currentFormView.showForm(formShowParameter);
    }

    /**
     * Falls back to "600px" when there is no style or its height is blank; any other string is
     * passed through unchanged.
     */
    private static String getHeightString(StylePojo stylePojo) {
        if(stylePojo == null || StringUtils.isBlank(stylePojo.getHeightString())) {
            return "600px";
        }
        else {
            return stylePojo.getHeightString();
        }
    }

    /**
     * Falls back to "800px" when there is no style or its width is blank; any other string is
     * passed through unchanged.
     */
    private static String getWidthString(StylePojo stylePojo) {
        if(stylePojo == null || StringUtils.isBlank(stylePojo.getWidthString())) {
            return "800px";
        }
        else {
            return stylePojo.getWidthString();
        }
    }
}
