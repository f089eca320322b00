/*
 * Drives a list page of reporting tasks that only shows tasks of the model chosen in the "model"
 * field. Toolbar clicks are routed by item key to add, copy, delete, enable/disable, execute,
 * refresh and open actions, and a click on the number link opens the task for editing. The model
 * id flows from the field through getModelId into the list filter, into the custom parameters of
 * child forms and into the client launch payload, and the last accepted id is kept in the page
 * cache under KEY_MODEL_ID. The add, copy and edit forms register the NEED_REFRESHLIST close
 * callback, so the list reloads when they close with return data.
 */
package kd.epm.eb.formplugin.regularreport;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.regularreport.dao.EbRegRptIntegrationDao;
import kd.epm.eb.business.regularreport.dao.EbReportingTaskDao;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class ReportingTaskListPlugin extends AbstractBaseListPlugin {

    private final static String BILLLISTID = "billlistap";
    private final static String BTN_ADD = "btn_add";
    private final static String BTN_COPY = "btn_copy";
    private final static String BTN_DELETE = "btn_delete";
    private final static String BTN_ENABLE = "btn_enable";
    private final static String BTN_DISABLE = "btn_disable";
    private final static String BTN_REFRESH = "btn_refresh";
    private final static String BTN_EXECUTE="btn_execute";
    private final static String EXECUTE_CALLBACK="executeCallback";
    private final static String BTN_OPEN="btn_open";
    /**
     * Resource app name passed to every ResManager.loadKDString lookup in this class.
     */
    private final static String EPM_EB_FORMPLUGIN = "epm-eb-formplugin";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Toolbar item clicks reach itemClick, which dispatches on the item key.
        this.addItemClickListeners("toolbarap");
        BillList billList = this.getView().getControl(BILLLISTID);
        billList.addHyperClickListener(args->{
            // Only the number column acts as a link, and the permission check runs before the task
            // is opened.
            if ("number".equals(args.getFieldName())) {
                checkPermission(getView(), "edit");
                Object pkId = ((BillListHyperLinkClickEvent)args).getCurrentRow().getPrimaryKeyValue();
                edit(String.valueOf(pkId));
            }
        });
        BasedataEdit model = (BasedataEdit) this.getControl("model");
        // Registering this plugin is what makes beforeF7Select run when the model lookup opens.
        model.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(BILLLISTID);
        // The listener is added in initialize, so every list load, including each refresh, passes
        // through setFilter.
        billList.addSetFilterListener(this::setFilter);
    }

    public void setFilter(SetFilterEvent e) {
        // With no model chosen getModelId returns 0, so the filter becomes model = 0.
        e.addCustomQFilter(new QFilter("model", "=", getModelId()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e){
        String key = e.getProperty().getName();
        if("model".equals(key) && this.getControl("model") != null){ // 体系
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            // Filters already on the lookup control are extended rather than replaced; a null list
            // is swapped for a new one so addAll can run.
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
            if(qFilterList == null){
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView())); // 用户权限中的体系数据权限
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key){
            case BTN_REFRESH:
                refresh();
                break;
            case BTN_DELETE:
                delete();
                break;
            case BTN_ENABLE:
            // Both buttons share one handler, which compares the key with BTN_ENABLE to pick the
            // operation.
            case BTN_DISABLE:
                setUsageState(key);
                break;
            case BTN_ADD:
                add();
                break;
            case BTN_COPY:
                copy();
                break;
            case BTN_EXECUTE:
                execute();
                break;
            case BTN_OPEN:
                open();
                break;
            default:
        }
    }

    private void execute(){
        // Execute needs exactly one selected row; a null means a tip has already been shown.
        Object rowId = this.getCurrentSelectedRow();
        if(null == rowId){
            return;
        }
        QFilter qFilter = new QFilter("id", QCP.equals,rowId);
        // Loads only the fields that the checks below and the parameter form need.
        DynamicObject task = EbReportingTaskDao.getInstance().queryOne("id,scheme.id,enable,bizmodel",qFilter);
        // Checks run in order: task enabled, scheme found, scheme status true; the first failure
        // shows a tip and returns before any form opens.
        if(!task.getBoolean("enable")){
            getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态。","BGMD-W-820816",EPM_EB_FORMPLUGIN));
            return;
        }
        DynamicObject scheme = EbRegRptIntegrationDao.getInstance().loadSingle(task.getLong("scheme.id"));
        if(scheme == null) {
            getView().showTipNotification(ResManager.loadKDString("方案不存在或已被删除。","BGMD-W-474707",EPM_EB_FORMPLUGIN),1500);
            return;
        }
        if(!scheme.getBoolean("status")){
            getView().showTipNotification(ResManager.loadKDString("所选任务中的 “报送方案” 处于禁用状态，请前往相关配置页面检查并启用 “报送方案” 。",
                    "BGMD-E-784276",EPM_EB_FORMPLUGIN));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("eb_reporting_taskparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model",this.getModelId());
        formShowParameter.setCustomParam("bizmodel",task.getLong("bizmodel"));
        // The primary key is cast to Long, so the list's key values must be Long.
        formShowParameter.setCustomParam("taskId",(Long)rowId);
        // No close callback is set here, so closing the parameter form does not refresh the list.
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("model".equals(e.getProperty().getName())) {
            // 保存到页面缓存
            Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if(modelId == null){
                // A cleared field is set back to the cached model id, so the page keeps its last
                // model.
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
                return;
            }
            // If the new id equals the value cached under "model", the selection is not saved and
            // the list is not reloaded.
            if(modelId.equals(IDUtils.toLong(this.getPageCache().get("model")))){
                return;
            }
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            this.refresh();
            // The cache is written after the refresh so a later clear restores this model.
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Restores the user's last model selection when the page data is created.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        // 保存到页面缓存
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        if(IDUtils.isNull(modelId)) {
            BillList billList = this.getView().getControl(BILLLISTID);
            // With no model, the always-false condition 1!=1 makes the list show no rows until a
            // model is picked.
            billList.getFilterParameter().getQFilters().add(QFilter.of("1!=1"));
        } else {
            // With a model, the field is filled and the list is reloaded under the new filter.
            this.getModel().setValue("model", modelId);
            this.refresh();
        }
    }

    private void copy(){
        Object rowId = this.getCurrentSelectedRow();
        if(null == rowId){
            return;
        }
        // The source row id and the copy operation are passed in the open map, and the task form
        // builds its copy from them.
        Map<String,Object> openParameter = new HashMap<>();
        openParameter.put("formId","eb_reporting_task");
        openParameter.put("operation","copy");
        openParameter.put("selectedRowId",rowId);
        FormShowParameter formShowParameter=FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"NEED_REFRESHLIST"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // ADDNEW status means the copy opens as a new, unsaved task.
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        // The model id is passed as text; with no model chosen, String.valueOf turns the null id
        // into the text "null".
        formShowParameter.setCustomParam("KEY_MODEL_ID", getF7SelectId());
        this.getView().showForm(formShowParameter);
    }

    private String getF7SelectId(){
        Long f7SelectId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        return String.valueOf(f7SelectId);
    }

    private void add(){
        // getModelId returns 0 when no model is chosen, and throwing here stops before any form
        // opens.
        if(0L == this.getModelId()){
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "VersionCopyRecordListPlugin_0", EPM_EB_FORMPLUGIN, new Object[0]));
        }
        Map<String,Object> openParameter = new HashMap<>();
        openParameter.put("formId","eb_reporting_task");
        FormShowParameter formShowParameter=FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"NEED_REFRESHLIST"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getF7SelectId());
        this.getView().showForm(formShowParameter);
    }

    private void delete(){
        // A null means nothing was selected and a tip was already shown.
        Object[] selectedRows = this.getListSelectedRows();
        if(null == selectedRows){
            return;
        }
        for (Object selectedRow : selectedRows) {
            String pkId = String.valueOf(selectedRow);
            IFormView mainPageView = this.getView().getMainView();
            // Uses the same page id formula as edit, so a task opened from this list is found; for
            // example page P1, app eb, user 42 and key 100 give "P1eb4" followed by "2-100", that
            // is "P1eb42-100".
            String pageId = this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + pkId;
            if (mainPageView != null) {
                IFormView view = mainPageView.getView(pageId);
                if (view != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选表单已经被打开，请关闭后再删除。",
                            "BGMD-E-240236", EPM_EB_FORMPLUGIN));
                    // One open task stops the whole delete, so none of the selected tasks is
                    // deleted.
                    return;
                }
            }
        }
        // All selected tasks are deleted in a single operation call, so one result covers the
        // batch.
        DynamicObject[] dys = EbReportingTaskDao.getInstance().load("enable",new QFilter("id", QCP.in, selectedRows));
        OperationResult res = OperationServiceHelper.executeOperate("delete", "eb_reporting_task", dys);
        if(res.isSuccess()){
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","RpaSheetMappingListPlugin_20",
                    EPM_EB_FORMPLUGIN));
            this.refresh();
        }else{
            // Only the first validation message of the first error is shown.
            this.getView().showTipNotification(res.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
        }
    }


    /**
     * 启用禁用
     */
    private void setUsageState(String key){
        Object[] rows = this.getListSelectedRows();
        if(null == rows){
            return ;
        }
        // True only for BTN_ENABLE; any other key leads to the disable operation.
        this.updateUsageStatus(BTN_ENABLE.equals(key),rows);
        this.refresh();
    }

    /**
     * 弹出框关闭后回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        // Reloads only when the child form returned data and was opened with the NEED_REFRESHLIST
        // action id.
        if(closedCallBackEvent != null
                && closedCallBackEvent.getReturnData() != null
                && "NEED_REFRESHLIST".equals(closedCallBackEvent.getActionId())) {
            this.refresh();
        }
    }

    private void refresh(){
        BillList billList = this.getControl(BILLLISTID);
        // Clearing the selection first keeps old primary keys from surviving the reload.
        billList.clearSelection();
        billList.refresh();
    }


    /**
     * 编辑单据
     */
    private void edit(String pkId) {
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        String pageId = this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + pkId;
        // A tab already open for this task is brought forward instead of opening a second one.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            // 切换到已存在的页面
            childFormView.activate();
            // Sending the form action pushes the activation of the existing tab to the client.
            view.sendFormAction(childFormView);
        } else{
            Long pid = 0L;
            try {
                // Text that is not a whole number, including an empty string, ends in a
                // KDBizException.
                pid = Long.parseLong(pkId);
            } catch (NumberFormatException e) {
                throw new KDBizException("pkId is invalid. It must be a non-empty string of digits.");
            }
            DynamicObject dynamicObject= EbReportingTaskDao.getInstance().loadSingle(pid);
            Map<String,Object> openParameter = new HashMap<>(2);
            openParameter.put("formId", "eb_reporting_task");
            openParameter.put("pkId",pkId);
            FormShowParameter formShowParameter=FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"NEED_REFRESHLIST"));
            // Setting the page id lets delete and later edits find this tab by the same formula.
            formShowParameter.setPageId(pageId);
            // Enabled tasks open read-only in VIEW status, and disabled tasks open in EDIT status.
            formShowParameter.setStatus(dynamicObject.getBoolean("enable")? OperationStatus.VIEW:OperationStatus.EDIT);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getF7SelectId());
            view.showForm(formShowParameter);
        }
    }

    private void updateUsageStatus( boolean enabled, Object[] pKValue) {
        // The operation key sent to eb_reporting_task is "enable" or "disable".
        String key = enabled ? "enable" : "disable";
        QFilter filter = new QFilter("id", "in", pKValue);
        // Loads the chosen rows with their id and enable fields before running the operation on
        // them.
        DynamicObject[] dys = EbReportingTaskDao.getInstance().load("id, enable",filter);
        OperationServiceHelper.executeOperate(key, "eb_reporting_task", dys);
        this.getView().showSuccessNotification(ResManager.loadKDString("启用/禁用成功。", "ExamineListPlugin_2", EPM_EB_FORMPLUGIN, new Object[0]));

    }

    /**
     * 获取执行数据的行
     */
    private Object[] getListSelectedRows(){
        BillList billList=this.getControl(BILLLISTID);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // On an empty selection a tip is shown and null is returned, which each caller treats as
        // stop.
        if(rows.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","CentralRelationSettingPlugin_27",EPM_EB_FORMPLUGIN),1500);
            return null;
        }
        // Primary key values of all selected rows, in selection order.
        Object[] selectedRows = rows.getPrimaryKeyValues();
        return selectedRows;
    }

    private Object getCurrentSelectedRow(){
        BillList billList = this.getControl(BILLLISTID);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Zero rows and more than one row are both rejected with the same tip.
        if(rows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","ControlVersionListPlugin_17",EPM_EB_FORMPLUGIN));
            return null;
        }
        return rows.get(0).getPrimaryKeyValue();
    }

    @Override
    public Long getModelId(){
        Object model= this.getModel().getValue("model");
        // The field holds a DynamicObject once a model is chosen; anything else, including null,
        // gives 0L.
        if(model instanceof DynamicObject){
            return ((DynamicObject) model).getLong("id");
        }
        return 0L;
    }

    /**
     * 打开报送客户端
     */
    private void open(){
        BillList billList = this.getControl(BILLLISTID);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // An empty selection sends TaskId 0, and with several rows only the first one is used.
        Long rowId = rows.isEmpty()?0:IDUtils.toLong(rows.get(0).getPrimaryKeyValue());
        String epmUrl = "EpmRrClient://";
        // Collects the server address, data center, model, user, session id, app and language that
        // the client receives.
        JSONObject epmObject = new JSONObject();
        epmObject.put("Url",RequestContext.get().getClientFullContextPath());
        epmObject.put("DataCenterId",RequestContext.get().getAccountId());
        epmObject.put("ModelId",this.getModelId());
        epmObject.put("UserId",RequestContext.get().getCurrUserId());
        epmObject.put("AccessToken",RequestContext.get().getGlobalSessionId());
        epmObject.put("App","eb");
        epmObject.put("Language",RequestContext.get().getLang().name());
        epmObject.put("TaskId",rowId);
        epmUrl = epmUrl +  new String(Base64.getEncoder().encode(epmObject.toJSONString().getBytes(StandardCharsets.UTF_8)));
        this.getView().download(epmUrl);
    }

}
