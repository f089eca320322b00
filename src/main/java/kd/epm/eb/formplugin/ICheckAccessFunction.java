/*
 * Default methods that stop a form from opening when it looks as if it was opened by hyperlink and
 * a system parameter does not allow that. preOpenFormCheckAccess combines isCanOpenPageByHyperlink
 * and isHyperlinkView. On refusal, it cancels the event, sets the cancel message and also passes
 * the message through setCustomLicWindowMsg by reflection.
 */
package kd.epm.eb.formplugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 *@Description 视图权限、合并升级等页面接入拦截功能
 */
public interface ICheckAccessFunction {

    /**
     * 打开页面时的超链接访问拦截逻辑
     * @param e
     */
    default void preOpenFormCheckAccess(PreOpenFormEventArgs e) {
        if (e.getSource() instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
            // Both conditions must hold. A form with a parent form opens normally even when
            // hyperlinks are disallowed, and when the parameter allows hyperlinks the parent is
            // not examined.
            if(!isCanOpenPageByHyperlink() && this.isHyperlinkView(formShowParameter)) {
                // 需要屏蔽超链接打开，并且确实又是通过超链接打开的页面，那么拦截
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("不允许通过超链接直接打开页面。", "ICheckAccessFunction_1", "epm-eb-formplugin", new Object[0]));
                setCustomLicWindowMsg(e, ResManager.loadKDString("不允许通过超链接直接打开页面。", "ICheckAccessFunction_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 是否超链接打开的视图
     * @param formShowParameter
     * @return
     */
    default boolean isHyperlinkView(FormShowParameter formShowParameter) {
        // 无父视图或父视图为 eb_testformid 时视为超链接打开
        return formShowParameter == null
                || StringUtils.isEmpty(formShowParameter.getParentFormId())
                || "eb_testformid".equals(formShowParameter.getParentFormId());
    }

    /**
     * 是否允许超链接打开
     * @return
     */
    default boolean isCanOpenPageByHyperlink() {
        // 是否允许超链接打开
        String value = ParamServiceHelper.queryParam("isCanOpenPageByHyperlink", "");
        // An absent or empty parameter means hyperlinks are not allowed; otherwise the value is
        // converted with false as the fallback, so only a value Convert reads as true allows
        // opening by hyperlink.
        return StringUtils.isNotEmpty(value) && Convert.toBool(value, false);
    }
    /**
     * 通过反射机制，强行设置单据提示框内容
     * @param evt
     * @param customMsg
     */
    static void setCustomLicWindowMsg(PreOpenFormEventArgs evt, String customMsg) {
        try {
            // getDeclaredMethod finds only a method declared on PreOpenFormEventArgs itself. If
            // the lookup or the call fails, the exception is swallowed, and only the cancel
            // message set by the caller remains.
            Method invokeShowMessageWindowMethod = PreOpenFormEventArgs.class.getDeclaredMethod("setCancelFormShowParameter", String.class);
            if (invokeShowMessageWindowMethod != null) {
                invokeShowMessageWindowMethod.invoke(evt, customMsg);
            }
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException | SecurityException e) {
        }
    }

}
