/*
 * Runs the form for adding or editing a variable member that belongs to a dimension and a model,
 * both passed in by the caller as custom parameters. When a record is created or loaded, those
 * values are filled in and setOffsetVisible decides which of group type, offset, offset type and
 * define period are shown. The choice depends on the dimension and on a global year-offset flag.
 * Changing the offset type toggles the define period field. On Save, beforeDoOperation checks the
 * name and number, rejects a duplicate "@"-prefixed number in the model and fills audit and
 * default fields through setBaseInfo; after a successful save the operation is logged, the model's
 * variable cache is cleared and, for edited budget-period variables, enabled rule sets are
 * refreshed on a background thread.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.dao.variable.VariableCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.rulemanage.RuleUpdateServiceImpl;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBillPlugin;

import org.apache.commons.lang3.StringUtils;

public class AddVariableMemberPlugin extends MainSubAbstractBillPlugin implements BeforeF7SelectListener {

    /**
     * Field keys shared by the change handler, the visibility logic and setBaseInfo.
     */
    private static final String OFFSET_TYPE = "offsettype";
    private static final String DEFINE_PERIOD = "defineperiod";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the dimension picker gets this listener, so beforeF7Select handles that control
        // alone.
        this.addF7SelectListener("dimension");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both values must be set first: setOffsetVisible reads the dimension's number, and
        // getModelId reads the model.
        getModel().setValue("dimension", formShowParameter.getCustomParam("dimension"));
        getModel().setValue("model", formShowParameter.getCustomParam("model"));
        final String grouptype = (String)formShowParameter.getCustomParam("grouptype");
        if (StringUtils.isNotEmpty(grouptype)) {
            // A caller-supplied group type is written and locked, so setOffsetVisible sees it when
            // deciding which fields to show.
            getModel().setValue("grouptype", grouptype);
            // 成员类型设置为只读
            getView().setEnable(Boolean.FALSE, "grouptype");
        }
        // A new record is passed as not modified, so in the year-offset case the define period
        // starts hidden.
        setOffsetVisible(false);

        // Clears the dirty flag so the values filled in by code above are not reported as user
        // changes.
        this.getModel().setDataChanged(false);
    }

    public Boolean isVisibleYearOffset() {
        Boolean isVisibleYearOffset = false;
        try {
            // Reads the default value of the visibleyearoffset field on eb_global_param, with
            // false as the fallback supplier.
            isVisibleYearOffset = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "visibleyearoffset", () -> (Boolean) false);
        } catch (Exception e) {
            // A failed read is logged and false is returned, which keeps the offset type fields
            // hidden.
            this.log.warn(e);
        }
        return isVisibleYearOffset;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        // Self adaption hides the define period. Year offset shows it and makes sure a period is
        // set: a blank value or "0", the placeholder written by
        // setOffsetTypeAndDefinePeriodDefaultValue, becomes M01's key. Any other offset type
        // leaves the fields as they are.
        if (OFFSET_TYPE.equals(name)) {
            String offsetType = (String) getModel().getValue(OFFSET_TYPE);
            if (OffsetTypeEnum.SELF_ADAPTION.getKey().equals(offsetType)) {
                this.getView().setVisible(false, DEFINE_PERIOD);
            } else if (OffsetTypeEnum.YEAR_OFFSET.getKey().equals(offsetType)) {
                this.getView().setVisible(true, DEFINE_PERIOD);
                String definePeriod = (String) getModel().getValue(DEFINE_PERIOD);
                if (StringUtils.isBlank(definePeriod) || definePeriod.equals("0")) {
                    getModel().setValue(DEFINE_PERIOD, PeriodEnum.M01.getKey());
                } else {
                    getModel().setValue(DEFINE_PERIOD, definePeriod);
                }
            }
        }
    }

    /**
     * Keys whose control is absent or not found are skipped without error.
     */
    private void addF7SelectListener(final String... keys) {
        for (final String key : keys) {
            final BasedataEdit basedataEdit = (BasedataEdit)this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener((BeforeF7SelectListener)this);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Edit mode is signalled only by the custom parameter "isModify" equal to "1"; a missing
        // parameter or any other value means add.
        boolean isModify = "1".equals(formShowParameter.getCustomParam("isModify"));
        if (isModify) {
            // In edit mode, fields that define the variable's identity and offset are locked.
            getView().setEnable(Boolean.FALSE, "offset", "number", "grouptype", OFFSET_TYPE, DEFINE_PERIOD);
        }
        // ERP映射控制的变量值禁止编辑和保存
        if (isErpControlVarValueId(this.getModel().getValue("id"))){
            getView().setEnable(false, "flexpanelap","btn_ok");
        }

        setOffsetVisible(isModify);
        this.getModel().setDataChanged(false);
    }

    /**
     * 判断是否控制变量值ID
     * @param id
     * @return boolean
     */
    public boolean isErpControlVarValueId(Object id) {
        // Asks the ERP mapping service whether this id, taken as a variable value record of the
        // current model, is mapping-controlled; the id is converted through IDUtils.toLong.
        return ErpMappingRelationService.getInstance().isErpControlId(getModelId(),BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), IDUtils.toLong(id));
    }

    /**
     * Checks the record itself rather than the custom parameter: an id that is present and not 0
     * means the record already exists. Only the duplicate-number check in beforeDoOperation uses
     * it.
     */
    private Boolean isModify() {
        boolean isModify = false;
        Object id = this.getModel().getValue("id");
        if (id != null) {
            isModify = (Long.parseLong(id.toString()) != 0L);
        }
        return isModify;
    }

    /**
     * 设置成员类型
     * @param isModify
     */
    private void setOffsetVisible(boolean isModify) {
        DynamicObject dimensionObj = (DynamicObject) getModel().getValue("dimension");
        Object grouptype = this.getModel().getValue("grouptype").toString();
        // Any group type other than "2" is forced to 1. Type 2 hides both offset type fields.
        if (!"2".equals(grouptype)) {
            getModel().setValue("grouptype", 1);
        } else {
            getView().setVisible(false, OFFSET_TYPE, DEFINE_PERIOD);
        }
        getView().setEnable(Boolean.FALSE, "dimension");
        // For the budget period dimension, the dimension field is hidden and the offset becomes
        // mandatory. The offset type fields stay visible only when the global flag is on. With the
        // flag on, a new record hides the define period, and an edited one shows it only for the
        // year-offset type. Every other dimension hides group type, offset and both offset type
        // fields.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("number"))) {
            getView().setVisible(false, "dimension");
            // 预算期间
            DecimalEdit text = (DecimalEdit) getControl("offset");
            text.setMustInput(true);
            if (isVisibleYearOffset()) {
                if (isModify) {
                    String offsetType = (String) getModel().getValue(OFFSET_TYPE);
                    if (OffsetTypeEnum.SELF_ADAPTION.getKey().equals(offsetType)) {
                        this.getView().setVisible(false, DEFINE_PERIOD);
                    } else if (OffsetTypeEnum.YEAR_OFFSET.getKey().equals(offsetType)) {
                        this.getView().setVisible(true, DEFINE_PERIOD);
                    }
                } else {
                    this.getView().setVisible(false, DEFINE_PERIOD);
                }
            } else {
                getView().setVisible(false, OFFSET_TYPE, DEFINE_PERIOD);
            }
        } else {
            getView().setVisible(false, "grouptype");
            getView().setVisible(false, "offset");
            getView().setVisible(false, OFFSET_TYPE, DEFINE_PERIOD);
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            final ListShowParameter showParameter = (ListShowParameter)(event.getFormShowParameter());
            // Starts from the control's existing filters; 16 is only the initial capacity used
            // when the control has none.
            List<QFilter> qFilterList = ((BasedataEdit) getControl("dimension")).getQFilters();
            if(qFilterList == null){
                qFilterList = new ArrayList<>(16);
            }
            // Limits the selection list to dimensions of the model this form was opened for.
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public Long getModelId() {
        // Requires the model field to be filled, which afterCreateNewData does from the custom
        // parameter.
        final DynamicObject modelDoj = (DynamicObject)this.getModel().getValue("model");
        return modelDoj.getLong("id");
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final Object key = args.getSource();
        // Only the Save operation is checked; each failed check cancels it, shows a message and
        // stops.
        if (key instanceof Save) {
            final String name = this.getModel().getValue("name").toString();
            if (StringUtils.isEmpty(name)) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请填写名称。", "AddVariableMemberPlugin_0", "epm-eb-formplugin"));
                return;
            }
            final String number = getModel().getValue("number").toString();

            // The number-rule check is skipped in edit mode, where the number field is locked.
            if (!"1".equals(getView().getFormShowParameter().getCustomParam("isModify"))) {
                String s = NumberCheckUtils.checkNumberRule(number);
                if (StringUtils.isNotEmpty(s)) {
                    args.setCancel(true);
                    getView().showErrorNotification(s);
                    return;
                }
            }

            // A "+" or "-" anywhere in either the number or the name cancels the save.
            if (number.contains("+") || name.contains("+") || number.contains("-")
                    || name.contains("-")) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager
                        .loadKDString("编码或名称中不允许包含“-”，请重新输入。",
                                "AddVariableMemberPlugin_1",
                                "epm-eb-formplugin"));
                return;
            }

            final String grouptype = getModel().getValue("grouptype").toString();
            // Numbers of non-type-2 members cannot start with the preset prefixes. For example,
            // "LastYear" is rejected, but a type-2 member may use it.
            if (!"2".equals(grouptype) && (number.startsWith("LastY") || number.startsWith("NextY")
                    || number.startsWith("BaseY"))) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager
                        .loadKDString("编码中不能以预置编码开头‘LastY’、‘NextY’、‘BaseY’，请重新输入后重试。",
                                "AddVariableMemberPlugin_11",
                                "epm-eb-formplugin"));
                return;
            }

            // Only new records are checked. The stored number carries an "@" prefix, so entering
            // "Q1" looks up "@Q1" in eb_periodvariable within the current model.
            if (!isModify()) {
                boolean exists = QueryServiceHelper.exists("eb_periodvariable", new QFilter[] { new QFilter("model", "=",
                        this.getModelId()), new QFilter("number", "=", StringUtils.join(new String[] { "@", number })) });
                if (exists) {
                    args.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("编码已存在。", "AddVariableMemberPlugin_5", "epm-eb-formplugin"));
                    return;
                }
            }

            // 设置后台跟系统保持动态携带的基础信息
            setBaseInfo();
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Success is read from the validation result, and the operate key must also be "save".
        final boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
        DynamicObject dimensionObj = (DynamicObject) getModel().getValue("dimension");
        if (isSuccess && "save".equals(afterDoOperationEventArgs.getOperateKey())) {
            String number = getModel().getValue("number").toString();
            // Edit path. For budget period variables, it collects the primary keys of up to 10000
            // enabled rule sets of the model and passes them to RuleUpdateServiceImpl.afterSave on
            // a shared pool.
            if ("1".equals(getView().getFormShowParameter().getCustomParam("isModify"))) {
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("number"))) {
                    final Long modelId = this.getModelId();
                    final QFilter qFilter = new QFilter("status", "=", true);
                    qFilter.and(new QFilter("model", "=", modelId));
                    final List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("eb_bizruleset", qFilter.toArray(), null, 10000);
                    // The trace id is captured on the request thread and set again inside the
                    // worker, so the background update keeps the request's trace.
                    String traceId = RequestContext.getOrCreate().getTraceId();
                    EpmThreadPools.CommPools.execute(() ->{
                        RequestContext.getOrCreate().setTraceId(traceId);
                        RuleUpdateServiceImpl.getInstance().afterSave(modelId, pkids);
                    });
                }
                MultiLangEnumBridge opName = new MultiLangEnumBridge("变量修改", "AddVariableMemberPlugin_6", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("变量：%1$s，修改成功。", "ExamineListPlugin_57", "epm-eb-formplugin");
                // By now setBaseInfo has run, so the logged number carries its "@" prefix, for
                // example "@Q1".
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "edit", opName, opDesc, new String[]{number});
            } else {

                MultiLangEnumBridge opName = new MultiLangEnumBridge("变量新增", "AddVariableMemberPlugin_7", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("变量：%1$s，新增成功。", "ExamineListPlugin_58", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "add", opName, opDesc, new String[]{number});
            }
            // The cache is cleared after both adds and edits, so later reads reload the model's
            // variables.
            VariableCacheService.getInstance().clearCache(getModelId());
        }
    }

    public String getBizAppId() {
        // The app id is worked out by the helper from the view and the current model.
        return CommonServiceHelper.getBizAppId4BGRP(this.getView(), this.getModelId());
    }

    public String getBizEntityNumber() {
        // The entity number logged is the name of the form's data entity type.
        return getModel().getDataEntityType().getName();
    }

    /**
     *  后台设置基本信息
     */
    private void setBaseInfo(){
        Object id = this.getModel().getValue("id");
        // Creation fields are stamped only for a new record (id null or "0"); modifier and modify
        // time are set on every save.
        if (id == null || "0".equals(id.toString())) {
            this.getModel().setValue("createtime", TimeServiceHelper.now());
            this.getModel().setValue("creater", UserUtils.getUserId());
        }
        this.getModel().setValue("modifier", UserUtils.getUserId());
        getModel().setValue("modifytime", TimeServiceHelper.now());
        String number = getModel().getValue("number").toString();
        // Adds the prefix only once. "Q1" becomes "@Q1", while "@Q1" is left as it is, so repeated
        // saves never double it.
        if(!number.startsWith("@")){
            getModel().setValue("number", StringUtils.join(new String[] { "@", number }));
        }
        Object offset = this.getModel().getValue("offset");
        if (offset == null){
            // An empty offset is stored as 0.
            getModel().setValue("offset", 0);
        }
        Object groupType = this.getModel().getValue("grouptype").toString();
        // Only a non-type-2 budget period member, with the global flag on, keeps the offset type
        // the user chose. There, self adaption stores define period "0", and year offset keeps the
        // chosen period. Every other case is reset to self adaption with "0".
        if (!"2".equals(groupType)) {
            //自定义多值成员
            DynamicObject dimensionObj = (DynamicObject) getModel().getValue("dimension");
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("number"))) {
                // 预算期间
                if (isVisibleYearOffset()) {
                    String offsetType = (String) getModel().getValue(OFFSET_TYPE);
                    if (OffsetTypeEnum.SELF_ADAPTION.getKey().equals(offsetType)) {
                        getModel().setValue(DEFINE_PERIOD, "0");
                    }
                } else {
                    setOffsetTypeAndDefinePeriodDefaultValue();
                }
            } else {
                // 非预算期间
                setOffsetTypeAndDefinePeriodDefaultValue();
            }
        } else {
            // 取周期维度
            setOffsetTypeAndDefinePeriodDefaultValue();
        }
    }

    /**
     * 设置默认值为自适应
     */
    private void setOffsetTypeAndDefinePeriodDefaultValue() {
        // Self adaption paired with define period "0" is the stored default; propertyChanged
        // treats that "0" as unset.
        getModel().setValue(OFFSET_TYPE, OffsetTypeEnum.SELF_ADAPTION.getKey());
        getModel().setValue(DEFINE_PERIOD, "0");
    }
}
