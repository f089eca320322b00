/*
 * Backs the dimension view receive page. It forwards listener registration, clicks and data
 * binding to ErpReceiveViewHelper after the base handling runs. It also gets the receive model and
 * business model IDs from that helper.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.EventObject;

import kd.epm.eb.formplugin.erp.receive.AbstractErpReceiveBaseFormPlugin;

/**
 * 维度视图接收页面
 */
public class ErpReceiveViewPlugin extends AbstractErpReceiveBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ErpReceiveViewHelper.registerListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ErpReceiveViewHelper.click(this, evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The helper rebuilds entryentity here, after the base class has bound its data.
        ErpReceiveViewHelper.afterBindData(this);
    }

    /**
     * 接收模型
     */
    @Override
    public Long getModelId() {
        return ErpReceiveViewHelper.getReceiveModelId(this);
    }

    /**
     * 接收业务模型
     */
    @Override
    public Long getBizModelId() {
        return ErpReceiveViewHelper.getReceiveBizModelId(this);
    }


}
