/*
 * Holds the DisSchemeContext for the scheme editor in a field and, Base64-serialized, in the page
 * cache. getSchemeContext restores it from the cache when the field is empty. A second cache key
 * keeps the old context. Unlike the current one, it is deserialized again on every read and never
 * kept in a field.
 */
package kd.epm.eb.formplugin.erp.scheme.main;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.erp.constant.ErpFormPluginConstant;
import kd.epm.epbs.business.spi.IPluginProviderService;

import org.apache.commons.lang.StringUtils;

public class ErpSchemeMainParentPlugin extends AbstractFormPlugin implements ErpFormPluginConstant, IPluginProviderService {

    /**
     * Null until it is cached or restored from the page cache.
     */
    private DisSchemeContext schemeContext;

    /**
     * 获取上下文
     * @return 上下文
     */
    public DisSchemeContext getSchemeContext() {
        if (schemeContext!=null){
            return schemeContext;
        }
        String cache=getPageCache().get("schemeContext");
        if (StringUtils.isNotEmpty(cache)){
            // Once restored, later calls return the field. If the cache holds no entry, null is
            // returned.
            schemeContext= (DisSchemeContext) SerializationUtils.deSerializeFromBase64(cache);
        }
        return schemeContext;
    }

    /**
     * 缓存上下文
     * @param schemeContext 上下文
     */
    public void cacheSchemeContext(DisSchemeContext schemeContext) {
        this.schemeContext = schemeContext;
        this.getPageCache().put("schemeContext", SerializationUtils.serializeToBase64(schemeContext));
    }

    /**
     * 缓存旧上下文
     */
    public void cacheOldSchemeContext(DisSchemeContext schemeContext) {
        // Sets no field, so each getOldSchemeContext call builds a new object.
        this.getPageCache().put("schemeContext_old", SerializationUtils.serializeToBase64(schemeContext));
    }

    /**
     * 获取旧上下文
     * @return 上下文
     */
    public DisSchemeContext getOldSchemeContext() {
        String cache=getPageCache().get("schemeContext_old");
        if (StringUtils.isNotEmpty(cache)){
            return (DisSchemeContext) SerializationUtils.deSerializeFromBase64(cache);
        }
        return null;
    }

    /**
     * 获取方案ID
     * @return 方案ID
     */
    public Long getSchemeId(){
        // Read from the form's custom parameters. The cast throws if the value passed in is not a
        // Long.
        return (Long)this.getFormCustomParam("schemeId");
    }
}
