/*
 * Adds methods that read back cached ids, record the chosen view for the parent form, and hand the
 * user's selection back either to the parent view or to a template command. returnSelectedData
 * checks for a required selection, stores the view id in the parent page cache, returns the data
 * built by NewF7Utils and closes the form. returnSelectedData2Template builds the same return data
 * but wraps it in a positional command parameter list and closes nothing. Implementers must supply
 * getModelCache with an explicit cache flag.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.member.f7.InContainerF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public interface IMemberF7Parameter extends IBaseParam {

    /**
     * 从页面缓存中获取模型id
     */
    default Long getModelIdByCache(@NotNull IPageCache pageCache) {
        // Reads the key written by loadF7Parameter and returns null when nothing has been cached
        // yet, instead of converting an empty string.
        String modelIdStr = pageCache.get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr)) {
            return IDUtils.toLong(modelIdStr);
        }
        return null;
    }

    /**
     * 从页面缓存中获取维度id
     */
    default Long getDimensionIdByCache(@NotNull IPageCache pageCache) {
        String dimensionIdStr = pageCache.get("dimensionId");
        if (StringUtils.isNotEmpty(dimensionIdStr)) {
            return IDUtils.toLong(dimensionIdStr);
        }
        return null;
    }

    default void cacheViewId(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param) {
        String sign = (String) view.getFormShowParameter().getCustomParam("sign");
        // Without a sign custom parameter, the key falls back to the dimension number, so a
        // dimension numbered Entity stores its view under EntityviewId in the parent page cache.
        if (sign == null) {
            sign = f7Param.getDimensionNumber();
        }
        IFormView parentView = CommonServiceHelper.getParentView(view);
        if (parentView != null) {
            Object service = parentView.getService(IPageCache.class);
            if (service != null) {
                Long viewId = f7Param.getViewId();
                // When no view id is set, only the sign key is overwritten with null, and the view
                // sign key is left untouched.
                if (IDUtils.isNotNull(viewId)) {
                    ((IPageCache) service).put(sign + "viewId", String.valueOf(viewId));
                    if(StringUtils.isNotEmpty(f7Param.getViewSign())) {
                        ((IPageCache) service).put(f7Param.getViewSign() + "viewId", String.valueOf(viewId));
                    }
                } else {
                    ((IPageCache) service).put(sign + "viewId", null);
                }
            }
        }
    }

    default void returnSelectedData(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, Map<String, Map<String, String>> selectData, @NotNull Map<String, Object> dataParams) {
        // A null or empty selection is rejected only when the parameter demands one; the form
        // stays open and nothing is returned.
        if (f7Param.isMustSelected() && (selectData == null || selectData.isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请选择数据。","MemberListF7_4","epm-eb-formplugin",new Object[0]));
            return;
        }
        cacheViewId(view, f7Param);
        view.returnDataToParent(NewF7Utils.returnData(f7Param, selectData, dataParams));
        view.close();
    }

    default CommandParam returnSelectedData2Template(MemberF7Parameter f7Param, Map<String, Map<String, String>> selectData, Map<String, Object> dataParams, String operation, String sender, String propsettingString) {
        CommandParam commandParam = new CommandParam(sender, "eb_templatef7", operation);

        Object returnData = NewF7Utils.returnData(f7Param, selectData, dataParams);
        List<Object> params = new ArrayList<>(6);
        params.add(returnData);
        params.add(f7Param.getDimensionNumber());
        params.add(f7Param.getViewId());
        InContainerF7Param inContainerF7Param = f7Param.getInContainerF7Param();
        // The receiver gets three entries, or six when the F7 runs inside a container, so the
        // template area, focus node number and property settings are present only in that case.
        if (inContainerF7Param != null) {
            params.add(inContainerF7Param.getTemplateArea());
            params.add(inContainerF7Param.getRowColFocusNodeNumber());
            params.add(propsettingString);
        }
        commandParam.setParam(params);
        return commandParam;
    }

    default IModelCacheHelper getModelCache(@NotNull Long modelId) {
        // Delegates with useCache set to false.
        return getModelCache(modelId, false);
    }

    IModelCacheHelper getModelCache(@NotNull Long modelId, boolean useCache);

}
