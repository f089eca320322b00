package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The page of one model parameter (eb_param: model, number, value). The value is a JSON object of
 * the page's fields (not its entries): it is loaded into the fields when the page opens, and written back from them on
 * "save" (after validateBeforeSave, then afterSave).
 */
public abstract class EbParamPlugin extends AbstractFormPlugin {
    private static final String ENTITY = "eb_param";
    private static final Pattern NUMBER_IN_NAME = Pattern.compile("(Bg\\d+)$");

    /** The model whose parameter this is (custom parameter "model"). */
    public Long getModelId() {
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model == null) {
            return super.getModelId();
        }
        return model instanceof Number ? ((Number) model).longValue() : Long.valueOf(model.toString());
    }

    /** The parameter's number: custom parameter "number", else the class name's ending (RuleParamBg024 is BG024). */
    protected String getParamNumber() {
        Object number = getView().getFormShowParameter().getCustomParam("number");
        if (number != null) {
            return number.toString();
        }
        Matcher matcher = NUMBER_IN_NAME.matcher(getClass().getSimpleName());
        return matcher.find() ? matcher.group(1).toUpperCase() : getClass().getSimpleName();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject param = loadParam();
        String value = param == null ? null : param.getString("value");
        if (value == null || !value.trim().startsWith("{")) {
            return;
        }
        JSONObject json = JSON.parseObject(value);
        for (String key : json.keySet()) {
            if (getModel().getProperty(key) != null) {
                getModel().setValue(key, json.get(key));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (!(source instanceof AbstractOperate) || !"save".equals(((AbstractOperate) source).getOperateKey())) {
            return;
        }
        // The parameter is kept in eb_param, not as the page's own record.
        args.setCancel(true);
        if (!validateBeforeSave()) {
            return;
        }
        saveParam();
        afterSave();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EbParamPlugin_0", "epm-eb-formplugin"));
    }

    /** Whether the values may be saved; a page shows why not. */
    public boolean validateBeforeSave() {
        Long modelId = getModelId();
        return modelId != null && modelId != 0L;
    }

    /** Runs after the values were saved. */
    protected void afterSave() {
    }

    private DynamicObject loadParam() {
        Long modelId = getModelId();
        if (modelId == null || modelId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", getParamNumber()));
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,number,value", filter.toArray());
    }

    private void saveParam() {
        JSONObject json = new JSONObject(true);
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || data.get(name) instanceof DynamicObjectCollection) {
                continue;
            }
            Object value = data.get(name);
            json.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        DynamicObject param = loadParam();
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            param.set("model", getModelId());
            param.set("number", getParamNumber());
        }
        param.set("value", json.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{param});
    }
}
