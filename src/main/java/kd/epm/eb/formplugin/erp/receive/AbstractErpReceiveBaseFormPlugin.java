/*
 * Base list plugin for receive forms that carries the receive scheme context and answers messages
 * from the consumer service. The context is resolved lazily: the field first, then the page cache,
 * then the form's custom parameter. receiveMessage routes the "validate", "storeData" and
 * "getSaveData" keys to overridable hooks and wraps their return value in a success result. Any
 * exception becomes a failure result carrying its message. The model, business model, batch and
 * tenant accessors all read the notice bean from the context, so they need one to be available.
 */
package kd.epm.eb.formplugin.erp.receive;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.erp.constant.ErpFormPluginConstant;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class AbstractErpReceiveBaseFormPlugin extends AbstractListPlugin implements ErpFormPluginConstant, IConsumerService {

    protected static final Log logger = LogFactory.getLog(AbstractErpReceiveBaseFormPlugin.class);
    /**
     * 异步打开当前表单的 参数
     */
    private ReceiveSchemeContext schemeContext;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public ReceiveSchemeContext getSchemeContext() {
        if (schemeContext != null) {
            return schemeContext;
        }
        // The page cache wins over the form parameter. A context taken from the form parameter is
        // kept only in the field and is not written to the page cache.
        if (StringUtils.isNotEmpty(getPageCache().get("schemeContext"))) {
            schemeContext = SerializationUtils.deSerializeFromBase64(getPageCache().get("schemeContext"));
        } else if (getFormCustomParam("schemeContext") != null) {
            schemeContext = SerializationUtils.deSerializeFromBase64((String) getFormCustomParam("schemeContext"));
        }
        return schemeContext;
    }

    public void cacheSchemeContext(ReceiveSchemeContext schemeContext) {
        // A null argument is ignored, so an existing cached context is never cleared through this
        // method.
        if (schemeContext == null) {
            return;
        }
        this.schemeContext = schemeContext;
        getPageCache().put("schemeContext", SerializationUtils.serializeToBase64(schemeContext));
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext iContext) {
        Object result = null;
        try {
            // An unknown op key leaves result null, and the method still reports success with null
            // data.
            switch (iContext.getOpKey()) {
                case "validate":
                    result = validate(iContext);
                    break;
                case "storeData":
                    result = storeData(iContext);
                    break;
                case "getSaveData":
                    result = getSaveData(iContext);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The exception is logged and its message becomes the failure text; no data is
            // attached in this case.
            logger.info("", e);
            return new EpbsOperationResult(false, e.getMessage());
        }
        EpbsOperationResult r = new EpbsOperationResult(true, null);
        r.setData(result);
        return r;
    }

    /**
     * 校验逻辑: 参考其他分录插件中的重写
     * @param iContext iContext
     * @return 是否成功
     */
    protected boolean validate(IContext iContext) {
        // By default every request passes validation; subclasses override this to reject input.
        return true;
    }

    /**
     * 存储逻辑：参考其他分录插件中的重写
     * @param iContext iContext
     * @return 临时存储对象
     */
    protected ReceiveSchemeContext storeData(IContext iContext) {
        // By default the stored object is just the current scheme context, unchanged.
        ReceiveSchemeContext schemeContext = this.getSchemeContext();
        return schemeContext;
    }

    /**
     * 获得界面需要保存的数据
     * @param iContext iContext
     * @return 返回需要保存的数据
     */
    protected Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(IContext iContext) {
        return Maps.newHashMap();
    }

    @Override
    public Long getModelId() {
        return getSchemeContext().getMcSchemeNoticeBean().getTarModelId();
    }

    public Long getBizModelId() {
        return getSchemeContext().getMcSchemeNoticeBean().getTarBizModelId();
    }

    public Long getBatchId() {
        return getSchemeContext().getMcSchemeNoticeBean().getBatchId();
    }

    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    public String getTenantString() {
        return EbReceiveDataService.getInstance().getTenantString(getSchemeContext().getMcSchemeNoticeBean().getTenantinfo());
    }

}
