/*
 * Base form plugin that keeps a distribution-scheme context and answers operation messages from a
 * consumer service. getSchemeContext loads the context lazily: first from the instance field, then
 * from a Base64-serialized copy in the page cache, then from the "schemeContext" form custom
 * parameter. cacheSchemeContext writes both the field and the page cache. receiveMessage routes an
 * op key to validate, storeData or getSaveData, which subclasses override, and wraps the result or
 * any exception in an EpbsOperationResult.
 */
package kd.epm.eb.formplugin.erp.scheme;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.erp.constant.ErpFormPluginConstant;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class AbstractErpBaseDataFormPlugin extends AbstractListPlugin implements ErpFormPluginConstant, IConsumerService {

    protected static final Log logger = LogFactory.getLog(AbstractErpBaseDataFormPlugin.class);
    /**
     * Instance copy that avoids deserializing again within one plugin instance; the page-cache
     * entry is the copy that later calls read back.
     */
    private DisSchemeContext schemeContext;
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public DisSchemeContext getSchemeContext() {
        if (schemeContext != null){
            return schemeContext;
        }
        // The page cache is checked before the form parameter, so a context stored through
        // cacheSchemeContext takes the place of the one passed in when the form opened; if neither
        // source has a value, the result is null.
        if(StringUtils.isNotEmpty(this.getPageCache().get("schemeContext"))){
            this.schemeContext = (DisSchemeContext) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("schemeContext"));
        }else if(this.getFormCustomParam("schemeContext")!=null){
            this.schemeContext = (DisSchemeContext) SerializationUtils.deSerializeFromBase64((String) this.getFormCustomParam("schemeContext"));
        }
        return schemeContext;
    }

    public void cacheSchemeContext(DisSchemeContext schemeContext) {
        // A null argument is ignored, so it never clears a context that is already cached.
        if (schemeContext != null){
            this.schemeContext = schemeContext;
            this.getPageCache().put("schemeContext", SerializationUtils.serializeToBase64(schemeContext));
        }
    }

    public EpbsOperationResult receiveMessage(IContext iContext) {
        Object result = null;
        try {
            // Switching on a null op key throws NullPointerException, which the catch below turns
            // into a failed result; an unknown key falls to default and succeeds with null data.
            switch (iContext.getOpKey()) {
                case "validate" :
                    result = validate(iContext);
                    break;
                case "storeData" :
                    result = this.storeData(iContext);
                    break;
                case "getSaveData" :
                    result = this.getSaveData(iContext);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception from a handler is logged, and its message is returned as a failed
            // result with no data.
            logger.info("", e);
            return new EpbsOperationResult(false, e.getMessage());
        }
        EpbsOperationResult r = new EpbsOperationResult(true, null);
        r.setData(result);
        return r;
    }

    /**
     * Default accepts everything; subclasses override to reject.
     */
    protected boolean validate(IContext iContext) {
        return true;
    }

    /**
     * Default echoes the current scheme context, which may be null if none was passed or cached.
     */
    protected DisSchemeContext storeData(IContext iContext) {
        DisSchemeContext schemeContext = this.getSchemeContext();
        return schemeContext;
    }

    /**
     * Default reports nothing to save, as an empty mutable map.
     */
    protected Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(IContext iContext) {
        return Maps.newHashMap();
    }
}
