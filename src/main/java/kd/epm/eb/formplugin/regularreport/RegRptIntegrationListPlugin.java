/*
 * Lists the regulatory reporting schemes of one model and runs the toolbar actions on them. The
 * selected model id is kept as a string in the page cache under "KEY_MODEL_ID": afterCreateNewData
 * seeds it, propertyChanged replaces it, and getModelId turns it into the "model =" filter used by
 * both setFilter and refreshBillList. Toolbar clicks run a permission check and the cached-model
 * check first, then open a new scheme form, copy, delete, enable, disable or refresh. Every action
 * that changes data ends by refreshing the list. The new scheme form carries a close callback, and
 * only data returned under that callback's action id triggers a refresh.
 */
package kd.epm.eb.formplugin.regularreport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.regularreport.dao.EbRegRptIntegrationDao;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/*
 * 监管报送方案列表插件
 */
public class RegRptIntegrationListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(RegRptIntegrationListPlugin.class);
    /**
     * Action id given to the close callback of the new scheme form; closedCallBack refreshes the
     * list only when the returned action id equals this value.
     */
    private static final String REGRPT_INTEGRATION_CLOSE_CALLBACK = "regrptintegrationCloseCallback";
    private static final String DELETE_REGRPT_INTEGRATION_CONFIRM = "deleteRegRptIntegrationConfirm";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if(IDUtils.isNull(modelId)){
            BillList billList = this.getView().getControl("billlistap");
            // The filter "1 != 1" matches no rows, so the list shows nothing while no model
            // exists. Returning before caching leaves "KEY_MODEL_ID" empty, so validator then
            // blocks every toolbar button.
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(ResManager.loadKDString("请新增体系。", "RpaIntegrationListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue("model", modelId);
        // The id is cached before the refresh because refreshBillList reads the model id back from
        // the page cache, not from the field.
        cacheModelId(modelId);
        this.refreshBillList();
    }
    /**
     * Stores the id as text. Callers pass only ids that IDUtils.isNull has rejected as null, so
     * toString has a value to convert.
     */
    private void cacheModelId(Long modelId){
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Toolbar click listeners are added only when the view's runtime class is exactly
        // FormView; a subclass of FormView does not get them.
        if (this.getView().getClass().equals(FormView.class)) {
            this.addItemClickListeners("toolbarap");
        }
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addHyperClickListener(this);
        BasedataEdit model = (BasedataEdit)this.getControl("model");
        model.addBeforeF7SelectListener(this);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "model":
                Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
                if(IDUtils.isNull(modelId)){
                    // Clearing the model field puts the previously cached id back, so the field
                    // and the list filter keep pointing at the same model.
                    this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
                }else {
                    // Picking the same model again returns early, which skips saving the user
                    // selection and reloading the list.
                    if(modelId.equals(IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID")))){
                        return;
                    }
                    // The new choice is saved as the user's selection, then cached, and only then
                    // is the list refreshed, because the refresh filter comes from the cache.
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
                    cacheModelId(modelId);
                    this.refreshBillList();
                }
                break;
        }
    }
    public Long getModelId() {
        // Falls back to 0 when nothing is cached, so the list filter becomes "model = 0". A cached
        // value of "123" yields 123L; a non-numeric value makes parseLong throw.
        long modelId = 0l;
        String model = this.getPageCache().get("KEY_MODEL_ID");
        if (model != null) {
            modelId = Long.parseLong(model);
        }
        return modelId;
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Adds the model filter to the filters the platform already supplies and sorts rows by id.
        e.getQFilters().add(getBillListQFilter());
        e.setOrderBy("id");
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "model":
                if (this.getControl("model") == null) return;
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                // Starts from the filters already set on the model control, or from an empty list
                // when it has none, and adds the model filters from ModelUtil. The model picker
                // therefore honours both sets of conditions.
                List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
                if(qFilterList == null){
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                break;
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The permission check runs for every item key, before the model check and before the key
        // is dispatched.
        this.checkPermission(this.getView(), evt.getItemKey());
        // With no cached model, every button, including refresh, stops here after showing the "add
        // a model" tip.
        if(!validator()){return;};

        String key = evt.getItemKey();
        switch (key) {
            case "btn_add":
                openIntegrationPage();
                break;
            case "btn_copy":
                copyRpaIntegration();
                break;
            case "btn_delete":
                deleteRegRptIntegration();
                break;
            case "btn_enable":
                modifyRpaIntegrationStatus("enable");
                break;
            case "btn_disable":
                modifyRpaIntegrationStatus("disable");
                break;
            case "btn_refresh":
                this.refreshBillList();
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        checkPermission(this.getView(), "edit");
        super.hyperLinkClick(hyperLinkClickEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing the form without return data, or a callback under another action id, leaves the
        // list as it is.
        if (closedCallBackEvent != null
                && closedCallBackEvent.getReturnData() != null
                && REGRPT_INTEGRATION_CLOSE_CALLBACK.equals(closedCallBackEvent.getActionId())) {
            this.refreshBillList();
        }
    }
    private void refreshBillList(){
        BillList billList = this.getView().getControl("billlistap");
        billList.setFilter(getBillListQFilter());
        // The selection is cleared on each reload, so the next action cannot act on rows selected
        // before the filter changed.
        billList.clearSelection();
        billList.refresh();
    }

    private QFilter getBillListQFilter(){
        QFilter qFilter = new QFilter("model", "=", getModelId());
        return qFilter;
    }
    protected boolean validator(){
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        // An empty or missing cache entry counts as "no model", whether afterCreateNewData found
        // none or nothing was cached yet.
        if(StringUtils.isEmpty(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请新增体系。", "RpaIntegrationListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    //新增
    private void openIntegrationPage() {
        if(!validator()){
            return;
        }
        Long modelId = getModelIdFromCache();

        // Opens the scheme form in a new main tab in add-new mode. The cached model id travels as
        // the custom parameter "KEY_MODEL_ID", so the new scheme is tied to the model shown in the
        // list.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_integration_regrpt");
        CloseCallBack closeCallBack = new CloseCallBack(this, REGRPT_INTEGRATION_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("监管报送方案", "RegRptIntegrationListPlugin_4", "epm-eb-formplugin", new Object[0]));
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        this.getView().showForm(showParameter);
    }

    private Long getModelIdFromCache(){
        return IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
    }

    //删除
    private void deleteRegRptIntegration() {
        // getListSelectedRows returns null after showing its own tip when nothing is selected, so
        // this guard needs no message of its own.
        Object[] ids = getListSelectedRows();
        if(ids == null || ids.length == 0){
            return ;
        }

        // All selected ids go to one "delete" operation on the scheme entity.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "eb_integration_regrpt", ids);
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaIntegrationListPlugin_7", "epm-eb-formplugin", new Object[0]));
        } else {
            List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
            // Only one message is shown. The first general error is preferred; when there are
            // none, the first error of the first validation failure is shown instead.
            if(errorInfos.size() > 0){
                this.getView().showTipNotification(result.getAllErrorInfo().get(0).getMessage());
            }else {
                this.getView().showTipNotification(result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
            }
        }
        // The list is reloaded whether or not the delete succeeded, so rows that were removed
        // disappear and the selection is cleared.
        this.refreshBillList();
    }

    /**
     * opKey is used both to pick the branch and as the operation name sent to the service. Only
     * "enable" and "disable" run an operation; any other value does nothing except refresh the
     * list.
     */
    private void modifyRpaIntegrationStatus(String opKey){
        Object[] ids = getListSelectedRows();
        if(ids == null || ids.length == 0){
            return ;
        }

        OperationResult result;
        if("enable".equals(opKey)){
            result = OperationServiceHelper.executeOperate(opKey, "eb_integration_regrpt", ids);
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "RpaIntegrationListPlugin_17", "epm-eb-formplugin", new Object[0]));
            } else {
                List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
                if(errorInfos.size() > 0){
                    this.getView().showTipNotification(result.getAllErrorInfo().get(0).getMessage());
                }else {
                    // Same fallback as for delete: the first general error if there is one,
                    // otherwise the first validation error.
                    this.getView().showTipNotification(result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
                }
            }
        }else if("disable".equals(opKey)){
            result = OperationServiceHelper.executeOperate(opKey, "eb_integration_regrpt", ids);
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "RpaIntegrationListPlugin_20", "epm-eb-formplugin", new Object[0]));
            } else {
                List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
                if(errorInfos.size() > 0){
                    this.getView().showTipNotification(result.getAllErrorInfo().get(0).getMessage());
                }else {
                    this.getView().showTipNotification(result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
                }
            }
        }
        this.refreshBillList();
    }
    //复制
    private void copyRpaIntegration() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Copying needs exactly one selected row. For example, with zero or two rows selected the
        // tip is shown and nothing is copied.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行要复制的数据。", "RpaIntegrationListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        // The DAO does the copy. Afterwards a "copy" entry is logged in which the source id fills
        // the %1$s placeholder of the description.
        EbRegRptIntegrationDao.getInstance().copyRpaIntegration(id);

        // 日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("复制", "RpaIntegrationListPlugin_12", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("监管报送方案id：%1$s复制成功。", "RegRptIntegrationListPlugin_8", "epm-eb-formplugin");
        // The log entry is recorded against the name of the current model's data entity type, and
        // the id is converted to a string array for the message arguments.
        writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), null, "copy", opName, opDesc,
                ObjUtils.getStringArray(new Object[]{id}));

        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "RpaIntegrationListPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.refreshBillList();
    }
    protected Object[] getListSelectedRows() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.isEmpty()) {
            // The tip stays on screen for 1500 milliseconds. Returning null tells callers to stop
            // without running any operation.
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CentralRelationSettingPlugin_27",
                    "epm-eb-formplugin", new Object[0]), 1500);
            return null;
        } else
            return rows.getPrimaryKeyValues();
    }
}
