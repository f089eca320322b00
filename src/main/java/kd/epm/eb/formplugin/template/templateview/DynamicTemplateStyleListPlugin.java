/*
 * Backs a list of style schemes that a template page opens as its child. For one selected row, it
 * takes over the delete, rename and set-default operations: it opens a modal rename form or a
 * confirm box, then reacts in the matching callback. The parent passes the id of the scheme it is
 * using as the custom parameter curr_style_id. When a rename or delete touches that scheme,
 * sendAction relays a command to the parent's MainPage plugins. The model id arrives as the custom
 * parameter model and is forwarded both to the rename form and to default-scheme creation.
 */
package kd.epm.eb.formplugin.template.templateview;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

public class DynamicTemplateStyleListPlugin extends AbstractListPlugin implements MainPage, DynamicTemplateConstant {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((FormOperate) args.getSource()).getOperateKey();
        //方案列表当前仅允许单选模式
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With zero or several rows selected, it returns without cancelling anything, so the
        // standard operation runs without this plugin's handling.
        if (selectedRows.size() != 1){
            return;
        }
        switch (key) {
            case "delete":
                // The built-in delete is cancelled, so removal happens only through the confirm
                // box and confirmCallBack, which deletes inside a transaction and writes the
                // operation log.
                args.setCancel(true);
                this.deleteTemplateStyle();
                break;
            case "rename":
                this.renameTemplateStyle();
                break;
            case "set_default":
                this.setDefaultTemplateStyle();
                break;
            default:
                break;
        }
    }

    /**
     * 重命名样式方案
     */
    public void renameTemplateStyle(){
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() == 1) {
            // The primary key is cast to Long, so the list's keys must be long ids.
            Long templateStyleIdLong = (Long) selectedRows.get(0).getPrimaryKeyValue();

            //查询样式方案
            TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(templateStyleIdLong);

            //方案重命名dialog
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId("eb_templatestyle");
            // The dialog gets the scheme as a Base64-serialized object and the same id as its pkId
            // in EDIT status. The id it returns is handled in closedCallBack under
            // rename_closed_callback.
            formShowParameter.setCustomParam("stylePojo", SerializationUtils.serializeToBase64(templateStylePojo));
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setPkId(templateStyleIdLong);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCaption(ResManager.loadKDString("方案重命名", "DynamicTemplateStyleListPlugin_7",
                    "epm-eb-formplugin", new Object[0]));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "rename_closed_callback"));
            this.getView().showForm(formShowParameter);
        }

    }


    /**
     * 删除样式方案
     */
    public void deleteTemplateStyle(){
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() == 1) {
            Long templateStyleIdLong = (Long) selectedRows.get(0).getPrimaryKeyValue();

            // A null or zero key has no stored scheme behind it, so the user is told and nothing
            // is queried.
            if (ObjUtils.nullOrZero(templateStyleIdLong)) {
                this.getView().showTipNotification(ResManager.loadKDString("待删除的样式方案为空。",
                        "DynamicTemplateStyleListPlugin_1",
                        "epm-eb-formplugin",
                        new Object[0]
                ));
                return;
            }

            QFilter qFilter = new QFilter("id", "=", templateStyleIdLong);
            // Only id and isdefault are loaded, which is enough to refuse deleting the default
            // scheme before any confirmation is asked.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templatestyle",
                    "id, isdefault", qFilter.toArray());
            //判断是否是默认的样式方案，默认样式方案不允许删除
            Boolean isDefault = dynamicObject.getBoolean("isdefault");
            if (isDefault) {
                this.getView().showTipNotification(ResManager.loadKDString
                        ("默认方案不允许删除，请先指定其他默认方案后再删除。",
                        "DynamicTemplateStyleListPlugin_2",
                        "epm-eb-formplugin",
                        new Object[0]));
                return;
            }

            // Nothing is deleted here; the user's answer is handled in confirmCallBack under
            // delete_confirm_callback.
            this.getView().showConfirm(ResManager.loadKDString("样式方案将被删除，" +
                            "删除后所有引用该样式方案的报表将重置为默认样式方案，请确认。",
                    "DynamicTemplateStyleListPlugin_3", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete_confirm_callback", this));
        }
    }

    /**
     * 设置默认样式方案
     */
    public void setDefaultTemplateStyle(){
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() == 1) {
            Long templateStyleIdLong = (Long) selectedRows.get(0).getPrimaryKeyValue();
            // The default is changed through the helper, and the list is reloaded so the new
            // isdefault flags show.
            TemplateProcessHelper.setDefaultTemplateStyleById(templateStyleIdLong);
            this.refreshData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        //监听确定/取消回调事件
        String key = event.getCallBackId();
        // Proceeds only when the callback id is the delete confirmation and the result equals the
        // name of MessageBoxResult.Yes; any other answer leaves the data untouched.
        boolean flag = "delete_confirm_callback".equals(key) && event.getResultValue().equals(MessageBoxResult.Yes.name());
        if (flag) {
            // The id is read from the first selected row at callback time, not carried in the
            // callback, so it depends on the selection staying as it was when the confirm opened.
            Long templateStyleIdLong = (Long) this.getSelectedRows().get(0).getPrimaryKeyValue();
            //删除样式方案
            DbUtils.txHandle(() -> TemplateProcessHelper.deleteTemplateStyle(templateStyleIdLong));

            //删除成功后刷新列表
            this.refreshData();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "DynamicTemplateStyleListPlugin_4", "epm-eb-formplugin", new Object[0]));

            //写操作日志
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("样式方案删除", "DynamicTemplateStyleListPlugin_5",
                    "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("删除样式方案%1$s",
                    "DynamicTemplateStyleListPlugin_6", "epm-eb-formplugin");
            // The description template has one placeholder, %1$s, which is filled with the deleted
            // id; for example, id 1001 produces a description ending in 1001.
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), "delete", "delete", opNameBridge, opDescBridge,
                    new String[]{templateStyleIdLong.toString()});

            //判断当前报表使用的是否是删除的这套样式方案
            Long currStyleId = (Long) this.getView().getFormShowParameter().getCustomParam("curr_style_id");
            // If the parent was showing the deleted scheme, TemplateService supplies a default
            // scheme id for the model. That row is selected in the list, and its id is sent to the
            // parent as a delete command.
            if (IDUtils.equals(templateStyleIdLong, currStyleId)) {
                Long defaultTemplateStyleId = TemplateService.getInstance().insertDefaultTemplateStylePojo(getModelId());
                this.selectRow(defaultTemplateStyleId);
                this.sendAction("delete", defaultTemplateStyleId);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //弹框关闭回调方法，ActionId为返回的弹出页面告诉父页面的信息（弹出form使用returnDataToParent）
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            case "rename_closed_callback":
                //方案重命名回调
                Long styleId = (Long) closedCallBackEvent.getReturnData();
                Long currStyleId = (Long) this.getView().getFormShowParameter().getCustomParam("curr_style_id");
                // The list is refreshed whenever the rename dialog closes, before any check, so a
                // renamed scheme shows its new name even when it is not the parent's current one.
                this.refreshData();
                //判断当前重命名的方案是否和当前方案打开的方案一致，如果一致则更新该报表中展示的方案
                if (IDUtils.isNull(styleId) || !IDUtils.equals(styleId, currStyleId)){
                    return;
                }
                // Only a rename of the scheme the parent is using is forwarded, with that scheme's
                // id as the single parameter.
                this.sendAction("rename", currStyleId);
            default:
                break;
        }
    }

    public void refreshData(){
        BillList billlistap = this.getControl("billlistap");
        billlistap.refreshData();
    }

    public void selectRow(Long defaultTemplateStyleId){
        //选中默认样式方案
        BillList billlistap = this.getControl("billlistap");
        // Scans only the rows currently loaded in the list and selects the first whose key
        // matches; if the id is not among them, no row is selected.
        ListSelectedRowCollection allRows = billlistap.getCurrentListAllRowCollection();
        for (int i = 0; i < allRows.size(); i ++){
            if (IDUtils.equals(defaultTemplateStyleId, (Long) allRows.get(i).getPrimaryKeyValue())){
                billlistap.selectRows(i);
                break;
            }
        }
    }

    public void sendAction(String operationKey, Object... params){
        //将当前命令，发送回给父页面
        FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
        this.getView().getParentView().activate();
        pluginProxy.getPlugIns().forEach((kfl) -> {
            if (MainPage.class.isAssignableFrom(kfl.getClass())) {
                CommandParam commandParam = new CommandParam("", "eb_dynamictemplate2", operationKey, params);
                ((MainPage)kfl).sendMsg(this.getView().getParentView(), commandParam);
            }
        });
        // Sends the actions queued on the parent view during sendMsg to the client, so the
        // parent's updates reach the page.
        this.getView().sendFormAction(this.getView().getParentView());
    }


    private Long getModelId() {
        // Returns the model id the opener put in the custom parameter model, or null if none was
        // set.
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public String getBizEntityNumber() {
        // The list's entity name serves as the entity number in the operation log.
        return this.getModel().getDataEntityType().getName();
    }
}
