/*
 * Fills the error page's label with a localized failure message that includes the trace id from
 * the TRACE_ID custom parameter; nothing is set when the label control is absent.
 */
package kd.epm.eb.formplugin.error;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.Label;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

public class EpmErrorPlugin extends AbstractFormPlugin {
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        Label label = (Label) this.getControl("labelap");
        if(label != null){
            label.setText(ResManager.loadResFormat("功能发生异常，程序员正在紧张修复中（tranceId:%1）。","EpmErrorPlugin_0","epm-eb-formplugin",(String) PluginUtils.getCustomParams(getView(),"TRACE_ID")));
        }
    }
}
