/*
 * Checks for and then opens the description form of the template currently selected on a report
 * page. beforeExecute returns false with a message unless a template id is present and an
 * eb_weavedescentity record refers to it. doExecute shows the bgm_report_desc form inside the
 * weavedescription container and routes its close event to the parent plugin as "weaveDes".
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class WeavedescClickEvt extends AbstractReportClickEvt {
    public WeavedescClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        //当前选中模板（有编制说明）
        String customParam = param.getCustomParam("current_rpt", getFormView());
        // An empty id gets the same message as a template without a description, and returning
        // false stops the command here.
        if (StringUtils.isEmpty(customParam)) {
            getFormView().showMessage(ResManager.loadKDString("当前模板没有设置编制说明。", "WeavedescClickEvt_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        // The string id is converted with IDUtils.toLong before it is compared with the
        // description entity's template field.
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", IDUtils.toLong(customParam))});
        //当前模板已经设置编制说明
        if (!exist) {
            getFormView().showMessage(ResManager.loadKDString("当前模板没有设置编制说明。", "WeavedescClickEvt_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The container is made visible first because the form below is shown into it by target
        // key.
        getFormView().setVisible(true, new String[]{"weavedescription"});
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_report_desc");
        String templateId=param.getCustomParam("current_rpt",getFormView());
        // The id is read again rather than carried over from beforeExecute; when it is empty the
        // form opens without a templateId parameter.
        if(kd.bos.util.StringUtils.isNotEmpty(templateId)){
            formShowParameter.setCustomParam("templateId",templateId);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(getParentPlugin(), "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("weavedescription");
        getFormView().showForm(formShowParameter);
        return null;
    }
}
