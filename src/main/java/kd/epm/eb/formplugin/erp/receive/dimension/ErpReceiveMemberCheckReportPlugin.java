/*
 * Form plugin for the member receive check report that forwards listener registration, data
 * binding and clicks to ErpReceiveMemberCheckReportHelper after the base handling runs.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 成员接收校验报告
 */
public class ErpReceiveMemberCheckReportPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ErpReceiveMemberCheckReportHelper.registerListener(this);
    }



    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        ErpReceiveMemberCheckReportHelper.afterBindData(this,e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ErpReceiveMemberCheckReportHelper.click(this, evt);
    }


    @Override
    public IDataModel getModel() {
        // Returns the base model unchanged, giving the helper a public way to fill the report
        // entry.
        return super.getModel();
    }
}
