/*
 * Backs the dimension receive page. Each lifecycle and UI event first runs the receive-base
 * handling through super. It then passes this plugin to ErpReceiveDimensionHelper, which holds the
 * page logic. The helper also answers the model ID, business model ID, storeData and validate
 * calls, so the base class decides when these run and the helper decides what they return.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.formplugin.erp.receive.AbstractErpReceiveBaseFormPlugin;
import kd.epm.epbs.common.bean.IContext;

/**
 * 维度接收页面
 */
public class ErpReceiveDimensionPlugin extends AbstractErpReceiveBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Base listeners are registered before the helper adds its own, so both sets stay active.
        super.registerListener(e);
        ErpReceiveDimensionHelper.registerListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The base click handling runs first; the helper then reacts to the same event.
        ErpReceiveDimensionHelper.click(this, evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ErpReceiveDimensionHelper.afterBindData(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        ErpReceiveDimensionHelper.hyperLinkClick(this, hyperLinkClickEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ErpReceiveDimensionHelper.propertyChanged(this, e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ErpReceiveDimensionHelper.closedCallBack(this, closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        ErpReceiveDimensionHelper.confirmCallBack(this, messageBoxClosedEvent);
    }

    /**
     * 接收模型
     */
    @Override
    public Long getModelId() {
        // The helper computes this on every call, and nothing is cached in this plugin.
        return ErpReceiveDimensionHelper.getReceiveModelId(this);
    }

    /**
     * 接收业务模型
     */
    @Override
    public Long getBizModelId() {
        return ErpReceiveDimensionHelper.getReceiveBizModelId(this);
    }

    @Override
    protected ReceiveSchemeContext storeData(IContext iContext) {
        // The base class passes in its context, and the helper builds the ReceiveSchemeContext
        // handed back to it.
        return ErpReceiveDimensionHelper.storeData(this, iContext);
    }

    @Override
    protected boolean validate(IContext iContext) {
        // The helper's result is returned unchanged, so a false from the helper is what the base
        // class acts on.
        return ErpReceiveDimensionHelper.validate(this, iContext);
    }

}
