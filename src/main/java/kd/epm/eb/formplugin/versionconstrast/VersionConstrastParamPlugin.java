/*
 * Edits the version-contrast colour parameter through a custom front-end control that draws a
 * colour picker. After new data is created, invokeCustom builds the picker markup and sends it,
 * with the stored colour, to the control "versioncontrastcolor_show". Clicking OK or Cancel does
 * not act directly. It asks that control to run "saveModelPojo" with the button key. customEvent
 * then reads the model it gets back, writes the picked colour into the "versioncontrastcolor"
 * field, and either saves the parameters or closes the view.
 */
package kd.epm.eb.formplugin.versionconstrast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;

public class VersionConstrastParamPlugin extends ParamSetEditOperation {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // OK and Cancel get click listeners here so that click can send them to the custom control
        // instead of to the base handling.
        addClickListeners("btnok","btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Passing false keeps the picker editable; only true dims it and blocks pointer events.
        invokeCustom(false);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Both buttons take the same route, and the key is passed as the last argument.
        // customEvent handles events named after these two keys.
        if ("btnok".equals(key) || "btncancel".equals(key)) {
            RuleJsUtils.invokeCustom((CustomControl) getView().getControl("versioncontrastcolor_show"),"saveModelPojo",null,key);
        } else {
            super.click(evt);
        }
    }

    /**
     * Builds a two-element tree, a div with class "block" and a colour picker whose parent is that
     * div, turns it into markup and sends it with the current colour to the custom control. The
     * picker's v-model points at commonComponentModelPojo.prefabricatedValueString, which is
     * filled with the colour below, so the picker opens on that value.
     */
    public void invokeCustom(Boolean isViewStatus){
        String color = (String) getModel().getValue("versioncontrastcolor");
        // An empty or missing stored colour falls back to "#FDAA7B", so the picker always starts
        // with a colour.
        if(StringUtils.isEmpty(color)) {
            color = "#FDAA7B";
        }
        String htmlString = LambdaUtils.get(() -> {
            List<ElementPojo> elementPojoList = new ArrayList<>(16);
            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                // The div is added to the list before the picker, and the picker names it as its
                // parent.
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            ElementPojo colorPickerPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");
                // 属性
                Map<String, String> attributeMap2 = new LinkedHashMap<>();
                attributeMap2.put("v-model", "commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap2);
                //样式
                StylePojo stylePojo = new StylePojo();
                // In view status the picker is shown at 0.6 opacity and ignores pointer events, so
                // it cannot be opened.
                if(isViewStatus){
                    stylePojo.setOpacityString("0.6");
                    stylePojo.setPointerEventsString("none");
                }
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("40px");
                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            return ElementUtils.getString(elementPojoList, false);
        });
        CommonComponentModelPojo colorCommonComponentModelPojo = new CommonComponentModelPojo();
        colorCommonComponentModelPojo.setInsideHtmlString(htmlString);
        colorCommonComponentModelPojo.setPrefabricatedValueString(color);

        StylePojo colorRootStylePojo = new StylePojo();
        colorCommonComponentModelPojo.setRootStylePojo(colorRootStylePojo);
        // The model is serialized without null fields. "saveModelPojo" is also an event name that
        // customEvent handles.
        RuleJsUtils.invokeCustom((CustomControl) getView().getControl("versioncontrastcolor_show"),"updateModelPojo",JsonUtils.getWithoutNullJsonString(colorCommonComponentModelPojo),"saveModelPojo");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        // "saveModelPojo" has no break, so it runs the same parsing as the two button events. The
        // colour is written back to the field, but the name is neither button key, so nothing is
        // saved and the view stays open.
        switch (actionName){
            case "saveModelPojo":
                String customEventArgs = e.getEventArgs();
            case "btnok":
            case "btncancel":
                String eventArgsString = e.getEventArgs();
                JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
                // The event arguments must be JSON holding a "commonComponentModelPojo" object;
                // its prefabricatedValueString carries the picked colour.
                CommonComponentModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("commonComponentModelPojo"),CommonComponentModelPojo.class);
                getModel().setValue("versioncontrastcolor",modelPojo.getPrefabricatedValueString());
                if("btnok".equals(actionName)) {
                    // Saving needs a parameter type; without one, OK only updates the field.
                    if (this.getParamSettingModel().getType() != null) {
                        // 新建不校验
                        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW || this.validateBeforeSave()) {
                            // A form opened as a new record skips validateBeforeSave; otherwise
                            // the save runs only when validation passes.
                            this.actionSaveParam(this.getCustomParams());
                        }
                    }
                } else if ("btncancel".equals(actionName)) {
                    this.getView().invokeOperation("close");
                }
        }
    }
}
