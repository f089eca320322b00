/*
 * Adds or edits a default budget control rule row in eb_bgcontrolrulemain. On new data it reads
 * the "model" and "pageState" custom params and, when editing, loads the stored row. It then
 * snapshots five fields into the page cache and fills the control type combo from the period
 * classification. Property changes keep the control type list, the dates and the control allowance
 * consistent, and the save button validates, may ask to confirm a positive allowance, then writes
 * the row. The page cache carries modelId, pageState, pkid and the snapshot between events, and
 * beforeClosed compares against that snapshot.
 */
package kd.epm.eb.formplugin.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 *
 * 编辑页面
 */

public class RuleControlAddDefaultPlugin extends AbstractFormPlugin {

    /**
     * Registers a click listener for the barsave toolbar item so click can handle it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("barsave");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // Both params go through String.valueOf, so a missing key becomes the text "null", and any
        // pageState other than "edit" is treated as a new row.
        String modelId = String.valueOf(param.get("model"));
        String pageState = String.valueOf(param.get("pageState"));
        Long pkid = null;
        if (pageState.equals("edit")) {
            pkid = IDUtils.toLong(param.get("pkid"));
            // The pkid is cached so saveData can reload the same row later.
            this.getPageCache().put("pkid", pkid.toString());
            setPageData(pkid);
        }
        this.getPageCache().put("modelId", modelId);
        this.getPageCache().put("pageState", pageState);
        // The snapshot is taken after setPageData has filled the model, so checkDataChanged
        // compares against the loaded values rather than blanks.
        cacheOldData();
        setPeriodclassify();
        // The field is hidden first; setAllowance shows it again only when isbeyond is false.
        this.getView().setVisible(false,"controlallowance");
        setAllowance((Boolean) this.getModel().getValue("isbeyond"));
    }
    /**
     * 设置默认选项
     *
     */

    private void setPeriodclassify() {

        // For EB-type models the period classification comes from the model's detailed period and
        // the control type list is rebuilt without clearing the current value; the field is
        // disabled for every model.
        DynamicObject model = ModelUtils.getModel(IDUtils.toLong(getPageCache().get("modelId")));
        String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.isEB(reportType)) {
            String periodclassify = ModelUtils.getDetailedPeriod(model.getLong("id"));
            this.getModel().setValue("periodclassify", periodclassify);
            setControlType(periodclassify, false);
        }
        this.getView().setEnable(false, "periodclassify");
    }


    /**
     * 控制容差
     *
     * @param canBeyond
     */
    private void setAllowance(Boolean canBeyond) {
        // canBeyond true hides the allowance and forces it to 0; the Boolean is unboxed, so it
        // must be non-null.
        this.getView().setVisible(!canBeyond, "controlallowance");
        if (canBeyond)
        {
            this.getModel().setValue("controlallowance",0d);
        }
    }


    /**
     * 将原编辑的数据缓存到页面
     */
    private void cacheOldData() {
        IDataModel model = this.getModel();
        // The same five keys appear in checkDataChanged and saveData; a field added to one list
        // but not the others is ignored by the unsaved-changes check.
        String params[] = "controltype,periodclassify,coefficient,isbeyond,isfreetype".split(",");
        for (String param : params) {
            Object value = model.getValue(param);
            if (value == null) {
                // Null is kept as null so checkDataChanged can tell an empty field from the text
                // "null".
                this.getPageCache().put(param, null);
            } else {
                this.getPageCache().put(param, String.valueOf(value));
            }
        }
    }

    private void setPageData(Long pkid) {
        QFilter qEntryId = new QFilter("id", "=", pkid);
        // Reads the fields in ControlRuleHelper.MAIN_SELECTFIELDS for this id; if no row is found
        // the model keeps its defaults.
        DynamicObject dy = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", ControlRuleHelper.MAIN_SELECTFIELDS, new QFilter[]{qEntryId});
        IDataModel model = this.getModel();
        if (dy != null) {
            // The combo items are set before controltype is assigned so the stored value is among
            // the offered options; needNull is false so nothing is cleared.
            setControlType(dy.getString("periodclassify"), false);
            model.setValue("periodclassify", dy.get("periodclassify"));
            model.setValue("controltype", dy.get("controltype"));
            model.setValue("coefficient", dy.get("coefficient"));
            model.setValue("isbeyond", dy.get("isbeyond"));
            model.setValue("isfreetype", dy.get("isfreetype"));
            model.setValue("effectivedate", dy.get("effectivedate"));
            model.setValue("invaliddate", dy.get("invaliddate"));
            model.setValue("status", dy.get("status"));
            model.setValue("controlallowance", dy.get("controlallowance"));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        if (key.equals("periodclassify")) {
            // Only the first change set entry is read; needNull true clears controltype because
            // the old choice may not be in the new list.
            String newVal = String.valueOf(e.getChangeSet()[0].getNewValue());
            setControlType(newVal, true);
        } else if ("effectivedate".equals(key)) {
            // Changing the effective date always blanks the invalid date so it has to be entered
            // again.
            updateValueForNull(Collections.singletonList("invaliddate"));
        } else if ("invaliddate".equals(key)) {
            checkDate();
        }  else if ("isbeyond".equals(key)) {
            //控制方式修改
            Boolean canBeyond= (Boolean) e.getChangeSet()[0].getNewValue();
            setAllowance(canBeyond);
        } else if ("controlallowance".equals(key)) {
            //控制容差
            if ( this.getPageCache().get("controlallowance_clear") == null)
            {
                // The check runs only when controlallowance_clear is absent, that is, on a user
                // edit rather than on the reset below.
                BigDecimal controlAllowance = (BigDecimal)this.getModel().getValue("controlallowance");
                if (controlAllowance != null && controlAllowance.compareTo(BigDecimal.ZERO) < 0)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("\u201c\u63a7\u5236\u5bb9\u5dee\u201d\u4e0d\u5141\u8bb8\u8bbe\u7f6e\u8d1f\u6570","","epm-eb-formplugin"));
                    // The flag marks the reset to 0 that follows; for example, entering -5 shows
                    // the tip, sets the flag and writes 0, and the propertyChanged raised by that
                    // 0 takes the else branch.
                    this.getPageCache().put("controlallowance_clear","1");
                    this.getModel().setValue("controlallowance", 0d);

                }
            } else {
                // Removing the flag re-arms the negative check for the next user edit.
                this.getPageCache().remove("controlallowance_clear");
            }


        }
    }

    /**
     * 检查日期
     */
    private void checkDate() {
        Object effObj = this.getModel().getValue("effectivedate");
        if (effObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置“生效日期”。", "ControlVersionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            // Without an effective date the invalid date cannot be compared, so it is cleared.
            updateValueForNull(Collections.singletonList("invaliddate"));
        } else {
            Object invaobj = this.getModel().getValue("invaliddate");
            // before is strict, so equal dates pass and only an invalid date earlier than the
            // effective date is rejected.
            if (invaobj != null && ((Date) invaobj).before((Date) effObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。", "ControlVersionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                updateValueForNull(Collections.singletonList("invaliddate"));
            }
        }
    }



    /**
     * 把一些字段的值设置为null
     *
     * @param keys 字段key
     */
    private void updateValueForNull(List<String> keys) {
        // The nulls are written between beginInit and endInit, and updateView refreshes each
        // cleared field on the client.
        this.getModel().beginInit();
        for (String key : keys) {
            this.getModel().setValue(key, null);
            this.getView().updateView(key);
        }
        this.getModel().endInit();
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // confimeClose is set only in confirmCallBack after a Yes, so the second close passes
        // straight through.
        String confimeClose = this.getPageCache().get("confimeClose");
        if (confimeClose == null && checkDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("数据已修改且未保存，是否退出？", "RuleControlAddDefaultPlugin_0",
                    "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("close", this));
            // Cancelling keeps the form open until the user answers the prompt.
            e.setCancel(true);
        }
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String actionKey = mbce.getCallBackId();
        // The callback id tells which prompt answered; only a Yes result acts, so Cancel leaves
        // the form unchanged.
        if (actionKey.equals("close")) {
            if (MessageBoxResult.Yes.name().equals(mbce.getResultValue())) {
                this.getPageCache().put("confimeClose", "true");
                // close runs beforeClosed again, which now finds confimeClose and lets the form
                // close.
                this.getView().close();
            }
        }
        else if (actionKey.equals("saveWithControlAllowabce")) {
            //设置了控制方式为不允许超预算，并且控制容差大于0时弹不互斥消息
            if (MessageBoxResult.Yes.name().equals(mbce.getResultValue())) {
                saveData();
            }

        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("barsave".equals(key)) {
            Boolean status = (Boolean)this.getModel().getValue("status");
            Boolean isbeyond = (Boolean)this.getModel().getValue("isbeyond");
            BigDecimal controlallowance = (BigDecimal)this.getModel().getValue("controlallowance");

            // A prompt is shown only when the rule is enabled, exceeding the budget is not allowed
            // and the allowance is positive: status true, isbeyond false and allowance 10 prompts,
            // while allowance 0 or isbeyond true saves at once.
            if (status && !isbeyond && controlallowance != null && controlallowance.compareTo(BigDecimal.ZERO) > 0)
            {
                this.getView().showConfirm(ResManager.loadKDString("设置容差值可能会导致预算余额为负数，是否保存？", "RuleControlAddNewPlugin_17", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("saveWithControlAllowabce", this));
            } else {
                saveData();
            }
        }
    }

    private void saveData() {
        try {
            // A validation failure becomes a tip notification and ends the save before anything is
            // written.
            checkData();
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        String pageState = this.getPageCache().get("pageState");
        // Edit updates the loaded row and writes modifier fields; new rows get model, creator and
        // isdefault = 1 instead. controlallowance is written on both branches.
        if (pageState.equals("edit")) {
            //编辑保存
            String pkid = this.getPageCache().get("pkid");
            // The full stored row is reloaded by the cached pkid so fields not on this form keep
            // their stored values.
            DynamicObject mainRow = BusinessDataServiceHelper.loadSingle(pkid, "eb_bgcontrolrulemain");
            mainRow.set("modifier", UserUtils.getUserId());
            mainRow.set("modifydate", TimeServiceHelper.now());
            mainRow.set("effectivedate", this.getModel().getValue("effectivedate"));
            mainRow.set("invaliddate", this.getModel().getValue("invaliddate"));
            mainRow.set("status", this.getModel().getValue("status"));
            mainRow.set("controlallowance", this.getModel().getValue("controlallowance"));
            setModelData2DynamicObject(mainRow, "controltype,periodclassify,coefficient,isbeyond,isfreetype".split(","));
            SaveServiceHelper.save(new DynamicObject[]{mainRow});
            writeLog(pkid, "save", new MultiLangEnumBridge("修改保存", "RuleControlAddDefaultPlugin_5", "epm-eb-formplugin"), new MultiLangEnumBridge("编号：%1$s，保存成功。", "RuleControlAddDefaultPlugin_4", "epm-eb-formplugin"), new String[]{pkid});
        } else {
            DynamicObject mainRow = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
            // modelId is the string cached from the custom params.
            mainRow.set("model", this.getPageCache().get("modelId"));
            setModelData2DynamicObject(mainRow, "controltype,periodclassify,coefficient,isbeyond,isfreetype".split(","));
            mainRow.set("creater", UserUtils.getUserId());
            mainRow.set("createdate", TimeServiceHelper.now());
            mainRow.set("isdefault", 1);
            mainRow.set("controlallowance", this.getModel().getValue("controlallowance"));
            mainRow.set("effectivedate", this.getModel().getValue("effectivedate"));
            mainRow.set("invaliddate", this.getModel().getValue("invaliddate"));
            mainRow.set("status", this.getModel().getValue("status"));
            SaveServiceHelper.save(new DynamicObject[]{mainRow});
            // The id is read after save and formatted into the log message.
            writeLog(mainRow.getString("id"), "addnew", new MultiLangEnumBridge("新增保存", "RuleControlAddDefaultPlugin_3", "epm-eb-formplugin"), new MultiLangEnumBridge("编号：%1$s，保存成功。", "RuleControlAddDefaultPlugin_4", "epm-eb-formplugin"), new String[]{mainRow.getString("id")});
            // Switching to edit with the new id makes any later save update this row instead of
            // inserting another.
            this.getPageCache().put("pageState", "edit");
            this.getPageCache().put("pkid", mainRow.getString("id"));
        }
        // Refreshing the snapshot makes the saved values the baseline, so the close below raises
        // no unsaved-changes prompt.
        cacheOldData();
        // The message goes to the parent view because this form closes right after.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleControlAddDefaultPlugin_1", "epm-eb-formplugin", new Object[0]));
        this.getView().close();
    }

    private void checkData() {
        IDataModel model = this.getModel();
        BigDecimal coefficient = (BigDecimal) model.getValue("coefficient");
        // The flexibility coefficient must lie in (0, 9.99]: 0.01 and 9.99 pass, 0 and 10 fail.
        if (coefficient.compareTo(new BigDecimal("9.99")) > 0 || coefficient.compareTo(BigDecimal.ZERO) <= 0) {
            throw new KDBizException(ResManager.loadKDString("请按要求填写“柔性系数”。", "RuleControlAddDefaultPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        //不允许超预算时需要填控制容差
        Boolean isbeyond = (Boolean)this.getModel().getValue("isbeyond");
        // The allowance is required only when exceeding the budget is not allowed; otherwise
        // setAllowance already holds it at 0.
        if (!isbeyond && this.getModel().getValue("controlallowance") == null)
        {
            throw new KDBizException(ResManager.loadKDString("设置控制方式不允许超预算时，控制容差为必填项。", "RuleControlAddNewPlugin_18", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void setControlType(String periodclassify, boolean needNull) {
        ComboEdit combo = (ComboEdit)getControl("controltype");
        List<ComboItem> items = null;
        // The period classification picks the allowed control type codes: "1" passes an empty
        // list, "2" codes 1 and 4, "3" codes 1, 4, 2 and 5; any other value leaves items null.
        switch (periodclassify) {
            case "1":
                items = ControlRuleHelper.createControlTypeList(new ArrayList(16));
                break;
            case "2":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList(new String[] { "1", "4" }));
                break;
            case "3":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList(new String[] { "1", "4", "2", "5" }));
                break;
        }
        combo.setComboItems(items);
        if (needNull)
            this.getModel().setValue("controltype", (Object)null);
    }


    /**
     * Copies each named field from the form model onto the row under the same key.
     */
    private void setModelData2DynamicObject(DynamicObject dy, String... keys) {
        IDataModel model = this.getModel();
        for (String key : keys) {
            dy.set(key, model.getValue(key));
        }
    }

    private boolean checkDataChanged() {
        IDataModel model = this.getModel();
        String params[] = "controltype,periodclassify,coefficient,isbeyond,isfreetype".split(",");
        for (String param : params) {
            String oldVal = this.getPageCache().get(param);
            Object newVal = model.getValue(param);
            // Values are compared as strings, matching how cacheOldData stored them; a coefficient
            // cached as "1.50" and still 1.50 counts as unchanged.
            if ((oldVal != null && newVal != null) && (!oldVal.equals(String.valueOf(newVal)))) {
                return true;
            }
            // A field going from empty to set, or back, also counts as a change.
            if ((oldVal == null && newVal != null) || (oldVal != null && newVal == null)) {
                return true;
            }
        }
        return false;
    }
}
