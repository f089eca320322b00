/*
 * Parent of the main receive-scheme form plugin, holding the scheme context and the first binding
 * of the form. The current context is kept gzip-compressed in the page cache under
 * "schemeContext". A snapshot copy is kept under "schemeContext_old" using plain serialization.
 * hasReceivedData decides whether a notice already has received data. originAfterBind looks up the
 * target model and business model names, shows or hides the save and receive buttons, and starts
 * the step wizard. The notice bean itself comes from a JSON form parameter or, failing that, from
 * the notice service by id.
 */
package kd.epm.eb.formplugin.erp.receive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.erp.constant.ErpFormPluginConstant;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.business.spi.IPluginProviderService;

import org.apache.commons.lang.StringUtils;

public class ErpSchemeReceiveMainParentPlugin extends AbstractFormPlugin implements ErpFormPluginConstant, IPluginProviderService {

    /**
     * 异步打开当前表单的 参数
     */
    private ReceiveSchemeContext schemeContext;

    /**
     * 获得参数对象
     *
     * @return 参数对象
     */
    public ReceiveSchemeContext getSchemeContext() {
        if (schemeContext != null) {
            return schemeContext;
        }
        // Unlike the list plugin base, there is no fallback to the form parameter here, so the
        // context is null until cacheSchemeContext has run on this view.
        String cache = getPageCache().get("schemeContext");
        if (StringUtils.isNotEmpty(cache)) {
            schemeContext = (ReceiveSchemeContext) NewGzipUtils.unCompressFormBase64(cache);
        }
        return schemeContext;
    }

    /**
     * 缓存参数
     *
     * @param schemeContext 参数对象
     */
    public void cacheSchemeContext(ReceiveSchemeContext schemeContext) {
        // The object is stored in the field and compressed into the cache in the same call, so
        // later reads in this request return the same instance.
        this.schemeContext = schemeContext;
        getPageCache().put("schemeContext", NewGzipUtils.compressToBase64(schemeContext));
    }

    /**
     * The copy is serialized at call time, so later changes to the current context do not reach
     * it.
     */
    public void cacheOldSchemeContext(ReceiveSchemeContext schemeContext) {
        getPageCache().put("schemeContext_old", SerializationUtils.serializeToBase64(schemeContext));
    }

    public ReceiveSchemeContext getOldSchemeContext() {
        String cache = getPageCache().get("schemeContext_old");
        if (StringUtils.isNotEmpty(cache)) {
            return SerializationUtils.deSerializeFromBase64(cache);
        }
        return null;
    }

    public Long getSchemeId() {
        return getSchemeContext().getMcSchemeNoticeBean().getSchemeId();
    }

    public boolean hasReceivedData(McSchemeNoticeBean mcSchemeNoticeBean) {
        // 根据公示对象判断
        if (McSchemeNoticeStatusEnum.FINISH_CONFIRM.getCode().equals(mcSchemeNoticeBean.getStatus())) {
            return true;
        }
        // 全部映射准备进行中
        if (McSchemeNoticeStatusEnum.NOT_CONFIRM.getCode().equals(mcSchemeNoticeBean.getStatus())) {
            return true;
        }
        // 根据接收到的数据情况判断
        return EbReceiveDataService.getInstance().exists(mcSchemeNoticeBean);
    }

    public void originAfterBind(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
        ReceiveSchemeContext schemeContext = getSchemeContext();
        McSchemeNoticeBean mcSchemeNoticeBean = schemeContext.getMcSchemeNoticeBean();
        QFilter modelFilter = new QFilter("id", "=", mcSchemeNoticeBean.getTarModelId());
        DynamicObject modelDynamicObject = QueryServiceHelper.queryOne("epm_model", "name", modelFilter.toArray());
        // If no epm_model row matches, the target model id, converted to a string, is shown
        // instead of a name; the business model below uses the same fallback.
        String modelNameString = ObjUtils.getString(mcSchemeNoticeBean.getTarModelId());
        if (modelDynamicObject != null) {
            modelNameString = modelDynamicObject.getString("name");
        }

        QFilter bizmodelFilter = new QFilter("id", "=", mcSchemeNoticeBean.getTarBizModelId());
        DynamicObject bizmodelDynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "name", bizmodelFilter.toArray());
        String bizModelNameString = ObjUtils.getString(mcSchemeNoticeBean.getTarBizModelId());
        if (bizmodelDynamicObject != null) {
            bizModelNameString = bizmodelDynamicObject.getString("name");
        }

        // The save and receive buttons are visible only when the context is in edit mode.
        erpSchemeMainPlugin.getView().setVisible(schemeContext.isEdit(), new String[]{"barsave", "barreceive"});

        erpSchemeMainPlugin.getModel().setValue("target_model", modelNameString);
        erpSchemeMainPlugin.getModel().setValue("target_bizmodel", bizModelNameString);

        // updateView pushes the values just set on the model to the client controls.
        erpSchemeMainPlugin.getView().updateView("target_model");
        erpSchemeMainPlugin.getView().updateView("target_bizmodel");

        ErpSchemeReceiveMainHelper.initStep(erpSchemeMainPlugin);


    }

    public McSchemeNoticeBean getMcSchemeNoticeBean() {
        // A JSON notice bean in the form parameters takes precedence. Otherwise the "noticeId"
        // parameter, cast to Long, is used to load the notice from the service.
        String noticeParam = ObjUtils.getString(getView().getFormShowParameter().getCustomParam("MC_SCHEME_NOTICE_BEAN"));
        if (StringUtils.isNotEmpty(noticeParam)) {
            return SerializationUtils.fromJsonString(noticeParam, McSchemeNoticeBean.class);
        } else {
            return McSchemeNoticeService.getInstance().get((Long) this.getFormCustomParam("noticeId"));
        }
    }

}
