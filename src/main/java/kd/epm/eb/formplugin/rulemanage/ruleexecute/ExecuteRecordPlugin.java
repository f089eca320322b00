/*
 * Lists execution records limited to one model, whose id comes from the form custom parameter
 * MODELID, and acts on the rows the user selects. Toolbar clicks are dispatched to cancel
 * execution, refresh, log download, delete or close. Delete runs in two steps: delete() only opens
 * a confirm box, and confirmCallBack() matches its callback id, then reads the selection again and
 * removes the rows. Log download writes each record's executelog text to a temporary .txt file and
 * tells the client to download its URL. Hyperlink clicks in the list skip their default handling
 * and open the eb_executecaselog form for the focused row instead.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;

/**
 * @className: ExecuteRecordPlugin
 * @description: 执行记录
 */
public class ExecuteRecordPlugin extends AbstractListPlugin implements SetFilterListener {

    /**
     * Registers this plugin as the filter, row-click and hyperlink listener of billlistap. The
     * filter registration is what makes setFilter run on every list query.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Adds the model condition to the list's own filters, so only records whose model field
        // equals getModelId() are shown.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        event.getQFilters().add(qFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Reloads the list once the form's data has been created.
        this.refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only items of the toolbarap toolbar reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Exceptions from any action are passed to dealException, tagged with this method's name,
        // and do not leave the event handler.
        try {
            super.itemClick(evt);
            String key = evt.getItemKey();
            if ("cancelexecute".equals(key)) {
                this.cancelexecute();
            } else if ("refresh".equals(key)) {
                this.refresh();
            }else if("downloadlog".equals(key)){
                downloadlog();
            }  else if ("delete".equals(key)) {
                this.delete();
            } else if ("close".equals(key)){
                getView().close();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ExecuteRecordPlugin#itemClick", e);
        }
    }

    private void downloadlog() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // An empty selection shows a tip and stops. With several rows, each loaded record gets its
        // own download action.
        if (selectedRows == null || selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "ExecuteRecordPlugin_0", "epm-eb-formplugin"));
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // The selected rows carry only primary keys, so the full records are loaded through the
        // list's entity type to read casename and executelog.
        DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, billlist.getEntityType());
        for (DynamicObject dynamicObject : load) {
            downloadLog(dynamicObject);
        }
    }

    private void downloadLog(DynamicObject dynamicObject) {
        String casename = dynamicObject.getString("casename");
        // The file name is the localized prefix plus casename when that is non-empty. For case "A"
        // it becomes prefix + "A", and createFileUrl then adds ".txt".
        String filename = ResManager.loadKDString("明细日志下载", "ExecuteRecordPlugin_1", "epm-eb-formplugin");
        if (StringUtils.isNotEmpty(casename)) {
            filename = filename + casename;
        }
        String fileUrl = this.createFileUrl(dynamicObject.getString("executelog"), filename);
        IClientViewProxy clientViewProxy = this.getClientViewProxy();
        // The client receives a "download" action carrying the temporary file URL.
        clientViewProxy.addAction("download", fileUrl);
    }

    private IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    private String createFileUrl(String log, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // getBytes() uses the platform default charset. A null log throws here, and the catch
            // turns it into a KDBizException.
            outStream.write(log.getBytes());
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        }
        // The bytes are stored in the temporary file cache under fileName + ".txt", and the
        // returned URL is what the client downloads.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName+".txt", inStream, 10000);
    }

    private void delete() {
        BillList billlist = this.getControl("billlistap");
        // 获取用户选择的数据
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Nothing is deleted here. The confirm box's callback id "delete_comfirm" routes the
        // user's answer to confirmCallBack.
        if (selectedRows != null && !selectedRows.isEmpty()) {
            this.getView().showConfirm(ResManager
                    .loadKDString("是否删除？", "TemplateListPlugin_21", "epm-eb-budget"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete_comfirm", this));
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("未选择行", "MetricSettingPlugin_3", "epm-eb-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            super.confirmCallBack(event);
            String callBackId = event.getCallBackId();
            // Deletion goes ahead only for the "delete_comfirm" callback with a Yes result.
            // Cancelling leaves every record in place.
            if ("delete_comfirm".equals(callBackId) && MessageBoxResult.Yes
                    .equals(event.getResult())) {
                BillList billlist = this.getControl("billlistap");
                // The selection is read again when the dialog closes, so rows selected at that
                // moment are the ones deleted.
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                Set<Object> collect = selectedRows.stream()
                        .map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toSet());
                // Duplicate primary keys collapse in the set before the id-in filter is built.
                QFilter qFilter = new QFilter("id", "in", collect);
                // Records whose executestatus is "0" are left out of the delete. The success
                // message below is shown however many rows matched.
                qFilter.and("executestatus", "!=", "0");
                DeleteServiceHelper.delete("eb_executecaserecord", qFilter.toArray());

                this.getView().showSuccessNotification(ResManager
                        .loadKDString("删除成功", "FieldRegisterList_10", "epm-eb-formplugin"));

                // Clears the selection and reloads the list after deletion.
                billlist.clearSelection();
                this.refresh();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ExecuteRecordPlugin#confirmCallBack", e);
        }
    }

    private void refresh() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    private void cancelexecute() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Each selected key is cast to Long and sent to setRecordCancelExecute. Every non-empty
        // returned string is appended with no separator.
        if (selectedRows != null && !selectedRows.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (ListSelectedRow selectedRow : selectedRows) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                String message = RuleCaseService.getInstance()
                        .setRecordCancelExecute((Long) primaryKeyValue);
                if (StringUtils.isNotEmpty(message)) {
                    stringBuilder.append(message);
                }
            }
            // Any returned message turns the result into a tip listing those messages. Only when
            // all rows return empty does the success notice appear.
            if (stringBuilder.length() > 0) {
                this.getView().showTipNotification(stringBuilder.toString());
            } else {
                this.getView().showSuccessNotification(ResManager
                        .loadKDString("取消执行成功", "ExecuteRecordPlugin_2", "epm-eb-formplugin"));
            }
            // The list is reloaded whether or not messages came back.
            this.refresh();
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择行", "ExecuteRecordPlugin_3", "epm-eb-formplugin"));
        }
    }

    @Override
    public Long getModelId() {
        // Casts the MODELID custom parameter, which is null when the parameter was not passed.
        return (Long) this.getFormCustomParam("MODELID");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the list's built-in hyperlink behaviour leaves hyperLinkClick to open the log
        // page.
        args.setCancel(true);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        BillList control = (BillList) getControl("billlistap");
        // Uses the focused row's primary key, not the checked selection.
        Long id = (Long) control.getFocusRowPkId();
        showLogPage(id);
    }

    private void showLogPage(Long focusRowPkId) {
        // The opened form is eb_executecaselog, with the record id passed as executelogid.
        Map<String, Object> openParameter = new HashMap<>(10);
        openParameter.put("formId", "eb_executecaselog");
        openParameter.put("executelogid",focusRowPkId);
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(
                openParameter);
        // XKMerge.setMainNewTabPage receives the show parameter and the current biz app id before
        // showForm displays it.
        XKMerge.setMainNewTabPage(this.getView(),formShowParameter,getBizAppId());
        this.getView().showForm(formShowParameter);
    }
}
