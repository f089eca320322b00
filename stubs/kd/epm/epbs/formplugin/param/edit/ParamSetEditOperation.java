// Stand-in for the suite's shared services: the base of a parameter's edit form: the form's fields are
// the parameter's values, read from and saved to the store (entity epbs_paramsetting, one record per
// parameter type, number and model, the values as JSON).
package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ParamSetEditOperation extends AbstractFormPlugin {
    private static final String ENTITY = "epbs_paramsetting";

    /** Which parameter the form edits: custom parameters "paramType", "paramNumber" (else the form id) and "model". */
    public static class ParamSettingModel {
        private final String type;
        private final String number;
        private final Long modelId;

        ParamSettingModel(String type, String number, Long modelId) {
            this.type = type;
            this.number = number;
            this.modelId = modelId;
        }

        public String getType() {
            return type;
        }
    }

    public Map<String, Object> getCustomParams() {
        return getView().getFormShowParameter().getCustomParams();
    }

    protected ParamSettingModel getParamSettingModel() {
        Map<String, Object> params = getCustomParams();
        Object type = params.get("paramType");
        Object number = params.get("paramNumber");
        Object model = params.get("model");
        return new ParamSettingModel(type == null ? null : type.toString(),
                number == null ? getView().getFormShowParameter().getFormId() : number.toString(),
                model == null || model.toString().isEmpty() ? 0L : Long.valueOf(model.toString()));
    }

    /** Fills the fields with the saved values. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject saved = load(getParamSettingModel());
        if (saved == null || saved.getString("value") == null) {
            return;
        }
        JSONObject values = JSON.parseObject(saved.getString("value"));
        getModel().beginInit();
        values.forEach((key, value) -> getModel().setValue(key, value));
        getModel().endInit();
    }

    /** "btnok" saves (after the check), "btncancel" closes. */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            if (getParamSettingModel().getType() != null && validateBeforeSave()) {
                actionSaveParam(getCustomParams());
            }
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    /** The check before a save: none here; a form's plug-in adds its own. */
    protected boolean validateBeforeSave() {
        return true;
    }

    /** Saves the form's values as the parameter's setting, gives them to the parent and closes. */
    protected void actionSaveParam(Map<String, Object> customParams) {
        ParamSettingModel setting = getParamSettingModel();
        Map<String, Object> values = new LinkedHashMap<>();
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (!"id".equals(property.getName())) {
                values.put(property.getName(), data.get(property.getName()));
            }
        }
        DynamicObject row = load(setting);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("type", setting.type);
            row.set("number", setting.number);
            row.set("model", setting.modelId);
        }
        row.set("value", JSON.toJSONString(values));
        SaveServiceHelper.save(new DynamicObject[]{row});
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ParamSetEditOperation_0", "epm-epbs-formplugin"));
        getView().returnDataToParent(values);
        getView().close();
    }

    private static DynamicObject load(ParamSettingModel setting) {
        QFilter filter = new QFilter("type", "=", setting.type).and("number", "=", setting.number)
                .and("model", "=", setting.modelId);
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,type,number,model,value", filter.toArray());
    }
}
