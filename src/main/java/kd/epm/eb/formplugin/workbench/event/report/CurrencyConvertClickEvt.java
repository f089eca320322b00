/*
 * Opens the currency-conversion parameter form eb_currconvertparampage as a modal dialog, whose
 * close callback "currency_convert" goes to the parent plugin. For workbench parents,
 * beforeExecute first refuses the command with a tip once the report can no longer be edited.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;

/**
 * @title 多币种转换
 */
public class CurrencyConvertClickEvt extends AbstractReportClickEvt{
    public CurrencyConvertClickEvt(String cmd, IFormView view, IFormPlugin parentPlugin) {
        super(cmd, view, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        // Parents that are not WorkbenchReportPlugin skip the edit check, so the dialog opens for
        // them whatever the report state.
        if (getParentPlugin() instanceof WorkbenchReportPlugin) {
            WorkbenchReportProcessHelper reportProcessHelper = new WorkbenchReportProcessHelper((WorkbenchReportPlugin) getParentPlugin());
            if (!reportProcessHelper.isReportCanEdit()){
                getFormView().showTipNotification(ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        //定义多币种转换表单对象
        FormShowParameter formShowParameter = new FormShowParameter();
        //设置页面标识
        formShowParameter.setFormId("eb_currconvertparampage");
        //设置弹出界面打开方式为模态  即只能操作弹出的界面，其他界面无法操作
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        //设置弹出界面回调事件
        formShowParameter.setCloseCallBack(new CloseCallBack(getParentPlugin(), "currency_convert"));
        //显示多币种转换界面
        getFormView().showForm(formShowParameter);
        // Nothing is returned here, and whatever the dialog produces reaches the parent plugin
        // only through the close callback.
        return null;
    }
}
