/*
 * A dialog that renames and renumbers an existing template record. The opening form passes
 * templateName, templateNumber, modelId and templateId as custom parameters. On creation, the name
 * and number are copied into two editable fields. Pressing the OK button checks that the number is
 * not used by another template of the same model. It then saves the template, hands "success" back
 * to the parent and closes.
 */
package kd.epm.eb.formplugin.erp.receive.template;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

public class ErpTemplateModifyFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never fire for the OK button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // If a parameter is missing, the cast yields null and the field stays empty.
        String templateName = (String) this.getView().getFormShowParameter().getCustomParam("templateName");
        String templateNumber = (String) this.getView().getFormShowParameter().getCustomParam("templateNumber");
        this.getModel().setValue("tempname", templateName);
        this.getModel().setValue("tempnumber", templateNumber);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)){
            updateTemplate();
        }

    }

    /**
     * The number is checked against the other templates of the model, so the one being edited may
     * keep its own number.
     */
    private void updateTemplate() {

        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
        Long templateId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
        String tempNumber = (String) this.getModel().getValue("tempnumber");

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", tempNumber);
        qFilter.and("id", "!=", templateId);
        // For example, when editing template 9 of model 5 with number "T01", a clash with template
        // 8 that also has "T01" shows a tip, saves nothing and leaves the dialog open.
        boolean hasTemplate = QueryServiceHelper.exists("eb_templateentity", qFilter.toArray());
        if(hasTemplate){
            this.getView().showTipNotification(FormPluginTipUtils.tempNumberExist(tempNumber));
            return;
        }
        // The stored entity is reloaded by id, so only its number and name change and its other
        // fields keep their saved values.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        template.set("number", this.getModel().getValue("tempnumber"));
        template.set("name", this.getModel().getValue("tempname"));
        SaveServiceHelper.save(new DynamicObject[]{ template});

        // The parent only receives "success" after the save has run.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

}
