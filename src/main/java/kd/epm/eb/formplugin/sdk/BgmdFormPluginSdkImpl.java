/*
 * Adapts an arbitrary plugin object to EBPermission by calling its no-argument getModelId,
 * getBizAppId, getView and isCheckModel methods through Commons BeanUtils MethodUtils. When the
 * wrapped object is null, each getter returns a fixed fallback: 0L, "", a null view, or true.
 * Reflection failures are rethrown as KDBizException carrying the message of the original
 * exception.
 */
package kd.epm.eb.formplugin.sdk;

import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.EBPermission;

import org.apache.commons.beanutils.MethodUtils;

public class BgmdFormPluginSdkImpl implements EBPermission {

    /**
     * The wrapped plugin; when it is null, every getter returns its fallback instead of calling
     * it.
     */
    private Object invoke = null;

    public BgmdFormPluginSdkImpl(Object invoke) {
        this.invoke = invoke;
    }

    public Long getModelId() {
        if (invoke == null) {
            return 0L;
        }
        try {
            // A missing or inaccessible method, or an exception thrown by the target, ends in the
            // KDBizException below; a return value that is not a Long fails at the cast instead.
            return (Long) MethodUtils.invokeMethod(invoke, "getModelId", null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public String getBizAppId() {
        if (invoke == null) {
            return "";
        }
        try {
            return (String) MethodUtils.invokeMethod(invoke, "getBizAppId", null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public IFormView getView() {
        if (invoke == null) {
            return null;
        }
        try {
            return (IFormView) MethodUtils.invokeMethod(invoke, "getView", null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public boolean isCheckModel() {
        if (invoke == null) {
            return true;
        }
        try {
            // The result is unboxed, so a null returned by the target surfaces as a
            // NullPointerException rather than a KDBizException.
            return (Boolean) MethodUtils.invokeMethod(invoke, "isCheckModel", null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
