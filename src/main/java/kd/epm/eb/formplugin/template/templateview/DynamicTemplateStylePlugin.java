/*
 * Backs a dialog that names a style scheme, either to create a new one or to rename an existing
 * one, chosen by the dialog's status. On OK, the current-locale name is checked for uniqueness
 * within the model. The scheme passed in as Base64 under "stylePojo" is then deserialized. ADDNEW
 * gives the scheme a fresh id and number and saves it through TemplateService; any other status
 * loads the stored record and updates its name, modifier and modify time. The scheme id is then
 * returned to the parent and the dialog closes.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DynamicTemplateStylePlugin extends AbstractFormPlugin {
    private static String NAME = "name";  //方案名称
    private static String BTN_CANCEL = "btn_cancel";  //取消按钮
    private static String BTN_OK = "btn_ok";  //确定按钮

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BTN_CANCEL, BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String keyStr = control.getKey();
        if (BTN_OK.equals(keyStr)) {
            // The dirty flag is cleared up front, presumably so the later close() does not raise
            // an unsaved-changes prompt.
            this.getModel().setDataChanged(false);
            // The name field is multilingual, and only the text in the current locale is checked
            // for duplicates.
            OrmLocaleValue value = (OrmLocaleValue) this.getModel().getValue(NAME);
            String localeValue = value.getLocaleValue();

            // On a duplicate, checkNameRepeat has already shown a tip, and the dialog stays open
            // for another try.
            if (checkNameRepeat(localeValue)){
                String stylePojo = (String) this.getView().getFormShowParameter().getCustomParam("stylePojo");
                // Without a "stylePojo" parameter nothing is saved and the dialog stays open.
                if (stylePojo != null){
                    TemplateStylePojo templateStylePojo = (TemplateStylePojo) SerializationUtils.deSerializeFromBase64(stylePojo);

                    //新增样式方案
                    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)){
                        // A new global id and number keep the new scheme from colliding with the
                        // scheme it was built from. The whole multilingual name is stored as a
                        // Base64 string.
                        templateStylePojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                        templateStylePojo.setNumberString(GlobalIdUtil.genStringId());
                        templateStylePojo.setNameString(SerializationUtils.serializeToBase64(value));
                        TemplateService.getInstance().saveTemplateStyle(this.getModelId(), templateStylePojo);
                    }else {
                        //修改样式方案名称
                        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_templatestyle",
                                "id,name,modifierfield,modifydatefield", new QFilter[]{new QFilter("id",
                                        "=", templateStylePojo.getIdLong())});
                        // If the record is not found, nothing is saved, yet the dialog still
                        // returns the id and closes.
                        if (dynamicObjects.length > 0){
                            DynamicObject dynamicObject = dynamicObjects[0];
                            dynamicObject.set("name", value);
                            dynamicObject.set("modifierfield",UserUtils.getUserId());
                            dynamicObject.set("modifydatefield", TimeServiceHelper.now());
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }

                    // The parent receives this id as the return data in its closed callback.
                    this.getView().returnDataToParent(templateStylePojo.getIdLong());
                    this.getView().close();
                }
            }
        }
    }

    public boolean checkNameRepeat(String name){
        // The name is matched within the same model only. When renaming, a name equal to the
        // current one matches the record itself and is rejected.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and(new QFilter("name", "=", name));
        if (QueryServiceHelper.exists("eb_templatestyle", new QFilter[]{filter})){
            this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在名称为“%1”的样式方案，" +
                            "请修改方案名称后再操作。", "DynamicTemplateStylePlugin_1", "epm-eb-formplugin",
                    new Object[]{name}));
            return false;
        }
        return true;
    }

    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }

}
