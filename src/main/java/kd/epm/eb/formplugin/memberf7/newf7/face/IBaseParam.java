/*
 * Resolves the member F7 parameter for a form, preferring the copy in the page cache over the
 * page's custom parameters, then validates and loads it and stores the model id, dimension id and
 * dimension number in the cache. A parameter read from the page parameters gets a new global id as
 * its version, is serialized to the cache, and has that version stored under its own key.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.jetbrains.annotations.NotNull;

public interface IBaseParam {

    /**
     * Returns null when neither source yields a parameter, after showing a tip notification on the
     * view.
     */
    default MemberF7Parameter loadF7Parameter(@NotNull IFormView formView, @NotNull IPageCache pageCache) {
        boolean isLoadFromCache = false;
        MemberF7Parameter f7Parameter = getF7FromCache(pageCache);
        if (f7Parameter == null) {

            f7Parameter = getF7FromPageParam(formView);
        } else {
            isLoadFromCache = true;
        }

        if (f7Parameter == null) {
            formView.showTipNotification(ResManager.loadKDString("维度成员f7初始化失败（参数为空）。","AbstractBaseF7_0","epm-eb-formplugin",new Object[0]));
        } else {
            // check and loadData run on both paths, so a cached copy is also re-checked and
            // reloaded on each call.
            f7Parameter.check();
            f7Parameter.loadData();
            pageCache.put("KEY_MODEL_ID", IDUtils.toString(f7Parameter.getModelId()));
            pageCache.put("dimensionId", IDUtils.toString(f7Parameter.getDimensionId()));
            pageCache.put("dimensionNumber", f7Parameter.getDimensionNumber());
            // Only a freshly parsed parameter is cached, so the stored version changes only when
            // the page parameters are read again.
            if (!isLoadFromCache) {
                cacheF7Parameter(pageCache, f7Parameter);
            }
        }
        return f7Parameter;
    }

    /**
     * 从Cache获取F7参数
     */
    default MemberF7Parameter getF7FromCache(@NotNull IPageCache pageCache) {
        String f7ParamStr = pageCache.get("Member_F7_Cache");
        // fastjson returns null for a null or empty string, so a missing cache entry falls back to
        // the page parameters.
        return JSON.parseObject(f7ParamStr, MemberF7Parameter.class);
    }

    /**
     * 从页面参数中获取对象
     */
    default MemberF7Parameter getF7FromPageParam(@NotNull IFormView formView) {
        String f7Param = (String) PluginUtils.getCustomParams(formView, "Member_F7_Param");
        // 未传明文参数时，读取加密参数并解密
        if (StringUtils.isEmpty(f7Param)) {
            f7Param = (String) PluginUtils.getCustomParams(formView, "Member_F7_Param_Safe");
            if (StringUtils.isNotEmpty(f7Param)) {
                f7Param = EncryptUtils.aesDecrypt(f7Param);
            }
        }

        return JSON.parseObject(f7Param, MemberF7Parameter.class);
    }

    default void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull MemberF7Parameter f7Parameter) {
        // The version is set before serializing so the cached JSON and the separate version key
        // hold the same value.
        f7Parameter.setVersion(DBServiceHelper.genGlobalLongId());
        pageCache.put("Member_F7_Cache", JSON.toJSONString(f7Parameter));
        cacheF7ParamVersion(pageCache, f7Parameter.getVersion().toString());
    }

    default void cacheF7ParamVersion(@NotNull IPageCache pageCache, @NotNull String version) {
        pageCache.put("Member_F7_Cache_Version", version);
    }

    default String getF7ParamVersion(@NotNull IPageCache pageCache) {
        return pageCache.get("Member_F7_Cache_Version");
    }

}
