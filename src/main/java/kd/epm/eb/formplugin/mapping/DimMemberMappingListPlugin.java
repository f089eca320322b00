/*
 * Manages the list of dimension member mapping schemes for one model: creating, opening, deleting,
 * importing into and exporting schemes, and showing their history. The current model id is kept in
 * the page cache under KEY_MODEL_ID. It is set from the model field or from the caller's custom
 * parameter, read back by getModelId, and applied to the list by setFilter, so every refresh shows
 * only that model's schemes. Export runs as a real-time job that returns through closedCallBack,
 * and taskExport is the public way into the workbook build done by export and handleExportData.
 * Delete, modify, import and export each check model permissions, and delete also refuses schemes
 * that dimension matching rules reference, as found by queryDimrule.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.mapping.task.JobDimMemberMappingExportTask;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Registered as a toolbar click listener, as the F7 and fuzzy-search listener of the rebuilt model
 * field, and as the list's data-provider factory, so the callbacks below are reached through those
 * registrations.
 */
public class DimMemberMappingListPlugin extends AbstractListPlugin implements ClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener, CreateListDataProviderListener {

    /**
     * Item keys of the toolbar buttons dispatched by itemClick; a key outside this set falls
     * through to the default branch and does nothing.
     */
    private static final String ADDNEW = "tblnew";
    private static final String MODIFY = "tblmod";
    private static final String DEL = "tbldel";
    // 列表控件
    private static final String BILLLISTAP = "billlistap";
    // 分录标识
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Child entry under each entry of a dimension matching rule; queryDimrule walks it to find the
     * mapping schemes that rules reference.
     */
    private static final String SUBENTRYENTITY = "subentryentity";
    /**
     * Keys of the import, refresh, export and history buttons, also handled in itemClick.
     */
    private static final String IMPORT = "import";
    private static final String REFRESH = "tblrefresh";
    private static final String EXPORT = "export";
    private static final String HISTORY = "tblhistory";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the model field as a custom control, which lets onGetControl swap in the
        // fuzzy-search base data editor for it.
        this.getView().addCustomControls(new String[]{"model"});

        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // Without this registration createListDataProvider would never be called for the list.
        billList.addCreateListDataProviderListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only clicks on the toolbar named toolbarap reach itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id comes from one of two sources. If the form has a model field, the id is the
        // user's remembered selection. Otherwise the caller supplies it through the KEY_MODEL_ID
        // custom parameter, as the new-scheme form opened from itemClick does.
        super.afterCreateNewData(e);
        Long modelId;
        if (((FormDataModel) e.getSource()).getProperty("model") != null) {
            modelId = UserSelectUtils.getUserSelectModelId(getView());
            // With no remembered model the method stops after the tip. Nothing is then cached, and
            // getModelId falls back to the model field, which is still empty, and returns 0.
            if (!IDUtils.isNotNull(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMemberMappingListPlugin_32",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.getModel().setValue("model", modelId);
        } else {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        }
        // Stored as a string because the page cache holds strings; getModelId parses it back with
        // Long.valueOf.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        if (this.getView().getControl("bussmodel") != null) {
            ((ListColumn) this.getView().getControl("bussmodel")).setVisible(0);
        }
        // Refreshing here runs setFilter with the id just cached, so the first page already shows
        // only this model's schemes.
        this.refreshData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ADDNEW:
                // getModelId returns 0 when neither the page cache nor the model field holds an
                // id, so a new scheme is never opened without a model.
                long modelId = getModelId();
                if (modelId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DimMemberMappingListPlugin_0",
                            "epm-eb-formplugin", new Object[0]));
                    break;
                }
                Map<String, Object> params = new HashMap<>(16);
                // The new form reads the model from this custom parameter, the same key
                // afterCreateNewData reads when the form has no model field.
                params.put("KEY_MODEL_ID", modelId);
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("eb_dimmembermapping");
                parameter.setCustomParams(params);
                parameter.setCaption(
                        ResManager.loadKDString("维度成员映射新增", "DimMemberMappingListPlugin_1", "epm-eb-formplugin", new Object[0]));
                parameter.setBillStatus(BillOperationStatus.ADDNEW);
                // 处理页签
                XKMerge.setMainNewTabPage(this.getView(), parameter, getBizAppId());

                // The action id addnew makes closedCallBack refresh the list once the new-scheme
                // form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
                break;
            case MODIFY:
                BillList bl = (BillList) this.getView().getControl(BILLLISTAP);
                ListSelectedRowCollection sRows = bl.getSelectedRows();
                // Modification needs exactly one row. Throwing KDBizException aborts the click and
                // shows the message; it does not show a tip and continue.
                if (sRows.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("请选择一行记录进行修改。", "DimMemberMappingListPlugin_33",
                            "epm-eb-formplugin", new Object[0]));
                }
                // Reads the single selected row again through a fresh control lookup; its primary
                // key goes to modify, which does the permission check.
                Object pkId = ((BillList) this.getView().getControl(BILLLISTAP)).getSelectedRows().get(0)
                        .getPrimaryKeyValue();
                this.modify(pkId);
                break;
            case DEL:
                BillList billList = (BillList) this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Deletion is deferred: the confirm box's callback id del is matched in
                // confirmCallBack, which calls delMapping only when the user answers Yes.
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择要删除的数据。", "DimMemberMappingListPlugin_2", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？", "DimMemberMappingListPlugin_34",
                                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("del"));
                break;
            case IMPORT:
                this.openImportPage();
                break;
            case EXPORT:
                BillList billlist = (BillList) this.getControl(BILLLISTAP);
                ListSelectedRowCollection listSelectedRowCollection = billlist.getSelectedRows();
                // These are the same one-row checks that export repeats, done here before the job
                // starts so an invalid selection never launches a background task.
                if (listSelectedRowCollection.size() > 1) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择一条记录进行导出。", "DimMemberMappingListPlugin_4", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                if (listSelectedRowCollection.size() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择一条记录再进行导出。", "DimMemberMappingListPlugin_5", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                // Starts the job, whose result comes back through closedCallBack under
                // export_closecallback.
                this.asyncExport();
                break;
            case REFRESH:
                this.refreshData();
                break;
            case HISTORY:
                this.history();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // The filter on which models the user may pick is built by PluginUtils from this view.
            PluginUtils.setModelFilter(e, this.getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Compared without regard to case, so any casing of the model property name triggers the
        // refresh.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if (obj == null) {
                // Stores null under KEY_MODEL_ID when the field is cleared; getModelId treats a
                // null or empty cached value as absent and falls back to the field.
                this.getPageCache().put("KEY_MODEL_ID", null);
            }
            if (obj instanceof DynamicObject) {
                // The new id goes into the page cache before refreshData, so setFilter and
                // setDTAndATVisible use the new model, not the old one.
                Long modelId = ((DynamicObject) obj).getLong("id");
                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
                // 用户选择器
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
            refreshData();
            // The base class handles the rest of the model change once the list has been reloaded
            // for the new model.
            dealModelChanged4Bg(e);
        }
    }

    public DynamicObject getSelModel() {
        // Returns the chosen model only when this list has a parent view and that parent is not
        // eb_dimmaterule or eb_adddimmaterule. Without a parent view, or under either rule form,
        // it returns null and refreshData leaves the column visibility alone.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && !"eb_dimmaterule".equals(this.getView().getParentView().getEntityId()) && !"eb_adddimmaterule".equals(this.getView().getParentView().getEntityId())) {
            Object obj = this.getModel().getValue("model");
            if (obj instanceof DynamicObject) {
                return (DynamicObject) obj;
            }
        }
        return null;
    }

    /**
     * 刷新列表
     */
    protected void refreshData() {
        // Column visibility depends on the model's report type, so it is recomputed before the
        // list reloads.
        if (getSelModel() != null) {
            setDTAndATVisible();
        }
        BillList list = (BillList) this.getControl(BILLLISTAP);
        if (list != null) {
            // Clearing the selection first keeps rows picked under the previous model or filter
            // out of later modify, delete or export actions.
            list.clearSelection();
            list.refreshData();
        }
    }

    /**
     * 取当前体系id
     */
    @Override
    public Long getModelId() {
        // Order of lookup: the page cache first, then the model field. If neither has a value the
        // result stays 0. For example, a cached "1024" returns 1024 whatever the field holds.
        Long modelId = 0L;
        String _modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(_modelId)) {// cache中存在
            modelId = Long.valueOf(_modelId);
        } else if (this.getModel().getProperty("model") != null) {// model中存在
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // Export job results are handed to ViewPluginTaskHelper with this view. The early return
        // keeps the job's return data away from the refresh and import checks below.
        if ("export_closecallback".equals(key)) {
            ViewPluginTaskHelper.callBack(e.getReturnData(), getView());
            return;
        }
        // Set by the new-scheme form opened in itemClick; the list reloads so the new scheme
        // appears.
        if ("addnew".equals(key)) {
            this.refreshData();
        }
        // A child form that returns the string updata also triggers a reload, whatever its action
        // id.
        if (e.getReturnData() != null && e.getReturnData().equals("updata")) {
            refreshData();
        }
        // The import form opened by openImportPage returns success when it is done; only then is
        // the success notification shown.
        if (e.getReturnData() != null && e.getReturnData().equals("success")) {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功","DimMemberMappingListPlugin_3",
                    "epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * 导出
     */
    private void export() {
        // The selection is checked again because taskExport can reach this method outside
        // itemClick, where the earlier checks ran.
        BillList billlist = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (selectedRows.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一条记录进行导出。", "DimMemberMappingListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (selectedRows.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择一条记录再进行导出。", "DimMemberMappingListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        // Loads the header flags and every entry field that handleExportData writes out, so it
        // needs no extra queries per row.
        String selectField = "model,number,name,useassistdata,usemorebussdata,usemoreassistdata,assistmorebussdata,businessbasedata,dimnumber,createorg,entryentity.morebussdata,"
                + "entryentity.biznumber,entryentity.dimmemnumber,entryentity.showbizmember,entryentity.range,entryentity.showdimmember,"
                + "entryentity.biznumberext,entryentity.showbizmemberext,entryentity.budimmemnumber,entryentity.bushowdimmember,entryentity.iscontain,entryentity.remark,"
                + "entryentity.createorgname,entryentity.createorgnumber";
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_dimmembermapping", selectField,
                new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        // The scheme's own model decides permission, which may differ from the model selected in
        // the list.
        long id = ((DynamicObject) doc.get("model")).getLong("id");
        boolean bgmdModel = CommonUtils.isBgmdModel(id);
        // Export is allowed when the model is a BGMD model according to CommonUtils, or a BG
        // model, or in the user's permitted set from isLimit. For any other model the method stops
        // with a tip.
        if (!bgmdModel && !ModelUtil.isBGModel(id) && !isLimit(id)) {
            getView().showTipNotification(
                    ResManager.loadKDString("没有该体系的权限。", "DimMemberMappingListPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection docs = (DynamicObjectCollection) doc.get(ENTRYENTITY);
        boolean useassistData = doc.getBoolean("useassistdata");
        boolean usemorebussdata = doc.getBoolean("usemorebussdata");
        boolean usemoreassistdata = doc.getBoolean("usemoreassistdata");
        boolean isCreateOg = doc.getBoolean("createorg");
        // The four flags choose which optional columns the workbook gets; the same flags have to
        // drive both the header and every data row.
        String url = this.handleExportData(docs, useassistData,usemorebussdata,usemoreassistdata,isCreateOg);
        // handleExportData returns null when there is no entry collection; in that case no
        // download starts, but the log entry is still written.
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        writeLog("export", new MultiLangEnumBridge("导出",
                "EbDimMemberMapListPlugin_51", "epm-eb-formplugin"), new MultiLangEnumBridge("导出成功",
                "DimMemberMappingListPlugin_35", "epm-eb-formplugin"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // 删除
        if ("del".equals(callBackId) && "Yes".equals(evt.getResultValue())) {
            this.delMapping();
        }
    }

    /**
     * 导出生成文件
     */
    private String handleExportData(DynamicObjectCollection docs, boolean useassistData,boolean usemorebussdata
    ,boolean usemoreassistdata,Boolean isCreateOg) {
        // Returns the file URL from ImportAndExportUtil.writeFile, or null when docs is null. The
        // layout is: row 0 holds a title, row 1 a note on required columns, row 2 the headers, and
        // data from row 3 down.
        if (docs != null) {
            // Streaming workbook: only 100 rows stay in memory and the rest are flushed to
            // temporary files, compressed when there are more than 1000 entries. Shared strings
            // are turned on.
            SXSSFWorkbook workBook = new SXSSFWorkbook(null, 100, docs.size() > 1000, true);
            CellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            Sheet xssfSheet = workBook.createSheet();
            // Column 0 gets a wider width (10000, in units of 1/256 of a character) so the title
            // and note in rows 0 and 1 fit.
            xssfSheet.setColumnWidth(0, 10000);
            List<String> headerList = new ArrayList<>(16);
            // Column index of the range header, used for the dropdown further down. It is correct
            // only when usemorebussdata is false: biz name is column 0, biz number column 1, range
            // column 2.
            int range = 2;
            // Header order, with each optional pair or column included only under its flag:
            // multi-category biz type, biz member, range, creating organisation, actual-side
            // member, budget-side member, multi-category assist type, assist member, relation,
            // remark. The data loop adds values in exactly this order.
            if(usemorebussdata){
                headerList.add(ResManager.loadKDString("多类别业务基础资料名称",
                        "DimMemberMappingListPlugin_36", "epm-eb-formplugin", new Object[0]));
                headerList.add(ResManager.loadKDString("多类别业务基础资料编码*",
                        "DimMemberMappingListPlugin_37", "epm-eb-formplugin", new Object[0]));
            }
            headerList.add(ResManager.loadKDString("业务基础资料名称",
                    "DimMemberMappingListPlugin_7", "epm-eb-formplugin", new Object[0]));
            headerList.add(ResManager.loadKDString("业务基础资料编码*",
                    "DimMemberMappingListPlugin_8", "epm-eb-formplugin", new Object[0]));
            if(!usemorebussdata) {// 非多类别业务基础资料时才增加范围列
                headerList.add(ResManager.loadKDString("范围",
                        "DimMemberMappingListPlugin_47", "epm-eb-formplugin", new Object[0]));
            }
            if(isCreateOg){
                headerList.add(ResManager.loadKDString("创建组织名称",
                        "DimMemberMappingListPlugin_48", "epm-eb-formplugin", new Object[0]));
                headerList.add(ResManager.loadKDString("创建组织编码",
                        "DimMemberMappingListPlugin_49", "epm-eb-formplugin", new Object[0]));
            }
            headerList.add(ResManager.loadKDString("实际数维度成员名称",
                    "DimMemberMappingListPlugin_38", "epm-eb-formplugin", new Object[0]));
            headerList.add(ResManager.loadKDString("实际数维度成员内码",
                    "DimMemberMappingListPlugin_39", "epm-eb-formplugin", new Object[0]));
            headerList.add(ResManager.loadKDString("预算数维度成员名称",
                    "DimMemberMappingListPlugin_40", "epm-eb-formplugin", new Object[0]));
            headerList.add(ResManager.loadKDString("预算数维度成员内码",
                    "DimMemberMappingListPlugin_41", "epm-eb-formplugin", new Object[0]));
            // The multi-category assist pair needs both flags; the plain assist pair below needs
            // only useassistData.
            if(useassistData && usemoreassistdata) {
                headerList.add(ResManager.loadKDString("多类别辅助业务基础资料名称",
                        "DimMappingImportUtils_7", "epm-eb-formplugin", new Object[0]));
                headerList.add(ResManager.loadKDString("多类别辅助业务基础资料编码",
                        "DimMappingImportUtils_8", "epm-eb-formplugin", new Object[0]));
            }
            if(useassistData) {// 业务基础资料扩展维度  才有辅助业务基础资料
                headerList.add(ResManager.loadKDString("辅助业务基础资料名称",
                        "DimMemberMappingListPlugin_43", "epm-eb-formplugin", new Object[0]));
                headerList.add(ResManager.loadKDString("辅助业务基础资料编码",
                        "DimMemberMappingListPlugin_44", "epm-eb-formplugin", new Object[0]));
            }
            headerList.add(ResManager.loadKDString("预实映射成员关系",
                    "DimMemberMappingListPlugin_42", "epm-eb-formplugin", new Object[0]));
            headerList.add(ResManager.loadKDString("备注",
                    "DimMemberMappingListPlugin_51", "epm-eb-formplugin", new Object[0]));
            // Writes the title in row 0 and the note about required columns in row 1, both in
            // column 0 with the left-aligned style.
            for (int i = 0; i < 2; i++) {
                Row headerRow1 = xssfSheet.createRow(i);
                Cell cell0 = headerRow1.createCell(0, CellType.STRING);
                if (i == 0) {
                    cell0.setCellValue(ResManager.loadKDString("维度成员映射 # eb_dimmembermapping",
                            "DimMemberMappingListPlugin_11", "epm-eb-formplugin", new Object[0]));
                }
                if (i == 1) {
                    cell0.setCellValue(ResManager.loadKDString("带*号的为必填项，不带*号的为非必填项。",
                            "DimMemberMappingListPlugin_12", "epm-eb-formplugin", new Object[0]));
                }
                cell0.setCellStyle(style);
            }
            // Header row. Widths are set for columns 1 and up, so column 0 keeps its width of
            // 10000.
            Row headerRow1 = xssfSheet.createRow(2);
            for (int i = 0; i < headerList.size(); i++) {
                xssfSheet.setColumnWidth(i + 1, 5000);
                Cell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(style);
            }
            // Turns column 2 into a dropdown of every RangeMappingEnum name. It uses the same
            // condition as the range header, so the dropdown never falls on another column.
            if(!usemorebussdata) {// 非多类别业务基础资料时才增加范围列
                FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                List<String> rangeStr = new ArrayList<>(RangeMappingEnum.values().length);
                for (RangeMappingEnum r : RangeMappingEnum.values()) {
                    rangeStr.add(r.getName());
                }
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, range, rangeStr.toArray(new String[]{}));
            }
            Map<String, String> bizTypeMap = new HashMap<>(16);
            // The filter 1 = 1 matches every registered mapping bill. This builds a map from base
            // data field to display name, used to show the name next to each multi-category type
            // number.
            DynamicObjectCollection bizTypes = QueryServiceHelper.query("eb_registmappingbill",
                    "basedatafield,basename", new QFilter[]{new QFilter("1", "=", 1)});
            for (DynamicObject bizType : bizTypes) {
                bizTypeMap.put(bizType.getString("basedatafield"), bizType.getString("basename"));
            }

            // Only a warning; the loop below caps how many entries it writes, so a very large
            // scheme still produces a file.
            if (docs.size() > 100000) {
                getView().showTipNotification(ResManager.loadKDString("维度成员映射分录数据量过多，仅导出10w条。映射明细过多将影响预算业务性能，请后续对配置实施优化。",
                        "DimMemberMappingListPlugin_53", "epm-eb-formplugin", new Object[0]));
            }
            for (int i = 0; i < docs.size() && i<=100000; i++) {
                List<Object> row = new ArrayList<>(16);
                DynamicObject d = docs.get(i);
                // Each branch here mirrors the header branch with the same flag. A change to one
                // side must be made on the other, or values shift under the wrong headers.
                if(usemorebussdata) {
                    String bizTypeNumber = d.getString("morebussdata");
                    row.add(bizTypeMap.get(bizTypeNumber));
                    row.add(bizTypeNumber);
                }
                row.add(d.getString("showbizmember"));
                row.add(d.getString("biznumber"));
                if(!usemorebussdata){
                    // The stored range value becomes its enum display name; an empty value gives
                    // an empty cell, and getRangeByVal is not called for it.
                    row.add(kd.epm.eb.common.utils.StringUtils.isEmpty(d.getString("range")) ? "" : RangeMappingEnum.getRangeByVal(d.getString("range")).getName());
                }
                if(isCreateOg){
                    row.add(d.getString("createorgname"));
                    row.add(d.getString("createorgnumber"));
                }
                row.add(d.getString("showdimmember"));
                row.add(d.getString("dimmemnumber"));
                row.add(d.getString("bushowdimmember"));
                row.add(d.getString("budimmemnumber"));
                if(useassistData && usemoreassistdata) {
                    String bizTypeNumber = d.getString("assistmorebussdata");
                    row.add(bizTypeMap.get(bizTypeNumber));
                    row.add(bizTypeNumber);
                }
                if(useassistData) {
                    row.add(d.getString("showbizmemberext"));
                    row.add(d.getString("biznumberext"));
                }
                // An iscontain of "0" is shown as the parent-child label, any other non-blank
                // value as the parallel label, and a blank value as an empty cell.
                if (StringUtils.isNotBlank(d.getString("iscontain"))) {
                    if ("0".equals(d.getString("iscontain"))) {
                        row.add(ResManager.loadKDString("上下结构", "DimMemberMappingListPlugin_45", "epm-eb-formplugin", new Object[0]));
                    } else {
                        row.add(ResManager.loadKDString("平行结构", "DimMemberMappingListPlugin_46", "epm-eb-formplugin", new Object[0]));
                    }
                } else {
                    row.add("");
                }
                if (StringUtils.isNotBlank(d.getString("remark"))) {
                    row.add(d.getString("remark"));
                } else {
                    row.add("");
                }
                // Data rows start at sheet row 3, after the title, note and header rows; entry i
                // goes to row 3 + i.
                Row xssfRow = xssfSheet.createRow(3 + i);
                for (int j = 0; j < row.size(); j++) {
                    Cell cell = xssfRow.createCell(j);
                    // Every collected value came from getString or loadKDString, which is why the
                    // cast to String holds.
                    cell.setCellValue((String) row.get(j));
                }
            }
            // writeFile produces the URL that export sends to the client as a download. An
            // IOException becomes a system-error KDException, and the workbook is closed in every
            // case, success or failure.
            try {
                return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("维度成员映射-导出数据",
                        "DimMemberMappingListPlugin_13", "epm-eb-formplugin", new Object[0]));
            } catch (IOException ex) {
                throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
            } finally {
                POIUtils.safeClose(workBook);
            }
        }
        return null;
    }

    /**
     * Sorts the selected schemes into deletable, blocked by permission and blocked by rule
     * reference. It deletes the first group in one call, clears the caches that depend on them,
     * then reports each group and reloads the list.
     */
    private void delMapping() {
        Set<Long> mappingIds = new HashSet<>(16);
        Set<Object> delete = new HashSet<>(16);
        List<String> noDelNumber = new ArrayList<>(16);
        List<String> DelNumber = new ArrayList<>(16);
        List<String> noDelByMappingNumber = new ArrayList<>(16);
        Set<Long> queryId = new HashSet<>(16);
        String message = null;
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        // The permission sets below are always computed for the EB application, whatever queryApp
        // returned.
        application= ApplicationTypeEnum.EB;
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // A model counts as permitted when it is in any of the three sets, which are merged into
        // the first.
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        Set<Long>haspermids= FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(),application);
        Set<Long>perRoleids=FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",application,this.getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        // Ids of the mapping schemes that dimension matching rules of the current model reference;
        // such schemes must not be deleted.
        Set<Long> longs = queryDimrule(getModelId());
        // An empty object made only to supply the entity type that DeleteServiceHelper needs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimmembermapping");
        for (int i = 0; i < primaryKeyValues.length; i++) {
            // The list's primary keys are cast to Long; the query below filters on these ids.
            queryId.add((Long) primaryKeyValues[i]);
        }
        Set<Long> bussModelIds=new HashSet<>();
        // 判断有没有删除权限，收集删除数据
        try (DataSet ds = QueryServiceHelper.queryDataSet("mapping", "eb_dimmembermapping", "id,model,number,dimnumber,bussmodel",
                new QFilter[]{new QFilter("id", "in", queryId)}, null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    kd.bos.algo.Row row = ds.next();
                    Long id = row.getLong("model");
                    // 判断是否有权限
                    if (!permIdSet.contains(id) && !isBgmdModel(id) && !ModelUtil.isBGModel(id) || longs.contains(row.get("id"))) {
                        // Sorting of skipped rows: permitted and referenced goes to the reference
                        // list. Not permitted goes to the permission list, whether referenced or
                        // not. For example, a referenced scheme in a model the user lacks rights
                        // to is reported as a permission failure.
                        if (!permIdSet.contains(id) && !isBgmdModel(id) && !ModelUtil.isBGModel(id) || !longs.contains(row.get("id"))) {
                            noDelNumber.add(row.getString("number"));
                        } else {
                            noDelByMappingNumber.add(row.getString("number"));
                        }
                        continue;
                    }
                    delete.add(row.get("id"));
                    // 记录需要清除缓存的映射方案
                    mappingIds.add(row.getLong("id"));
                    //收集组织维度映射的业务模型
                    if(SysDimensionEnum.Entity.getNumber().equals(row.getString("dimnumber"))){
                        bussModelIds.add(row.getLong("bussmodel"));
                    }
                    DelNumber.add(row.getString("number"));
                }
            }
        }
        // 删除维度成员映射
        if (delete.size() != 0) {
            // All permitted rows are deleted in one call by primary key.
            DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), delete.toArray());
            // 清除维度成员映射方案的缓存信息
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
            // 刷新锁定全局缓存
            for (Long bussModelId : bussModelIds) {
                // Each collected business model is reloaded under the currently selected model id,
                // not the model of the deleted row.
                BgLockCacheServiceHelper.reloadCache(this.getModelId(), bussModelId);
            }
            this.writeLog("delete", new MultiLangEnumBridge("删除",
                    "DimMemberMappingListPlugin_15", "epm-eb-formplugin"), new MultiLangEnumBridge("删除成功",
                    "DimMemberMappingListPlugin_16", "epm-eb-formplugin"));
        }
        // Joins the codes with commas: for A and B the result is A,B.
        if (DelNumber.size() != 0) {
            String row = null;
            for (String k : DelNumber) {
                if (row == null) {
                    row = k;
                    continue;
                }
                row += "," + k;
            }
            message = ResManager.loadResFormat("编码为“%1”删除成功。", "DimMemberMappingListPlugin_18",
                    "epm-eb-formplugin", row);
        }
        if (noDelByMappingNumber.size() != 0) {
            String row = null;
            for (String k : noDelByMappingNumber) {
                if (row == null) {
                    row = k;
                    continue;
                }
                row += "," + k;
            }
            // When some rows were deleted, the success message becomes the first argument of this
            // failure text, so one tip reports both outcomes.
            if (message != null) {
                message = ResManager.loadResFormat(
                        "“%1”编码为“%2”的数据删除失败，原因：该行已被维度匹配规则引用。", "DimMemberMappingListPlugin_19",
                        "epm-eb-formplugin", message, row);
            } else {
                message = ResManager.loadResFormat("编码为“%1”的数据删除失败，该行已被维度匹配规则引用。", "DimMemberMappingListPlugin_27",
                        "epm-eb-formplugin", row);
            }
            // Tips stay visible for 5000 milliseconds so the longer combined text can be read.
            getView().showTipNotification(message, 5000);
        }
        if (noDelNumber.size() != 0) {
            String row = null;
            for (String k : noDelNumber) {
                if (row == null) {
                    row = k;
                    continue;
                }
                row += "," + k;
            }
            // This wraps whatever message exists at this point, which may already hold the success
            // and reference-failure texts.
            if (message != null) {
                message = ResManager.loadResFormat("“%1”编码为“%2”的数据删除失败，原因：您没有该条内体系的权限。","DimMemberMappingListPlugin_20","epm-eb-formplugin",message,row);
            } else {
                message = ResManager.loadResFormat("编码为“%1”的数据删除失败，原因:没有该数据的体系权限。",
                        "DimMemberMappingListPlugin_21", "epm-eb-formplugin", row);
            }
            getView().showTipNotification(message, 5000);
        }
        // The success toast is shown only when nothing failed; with partial failures the tips
        // above carry the success part.
        if (noDelNumber.size() == 0 && noDelByMappingNumber.size() == 0) {
            message = ResManager.loadKDString("删除成功", "DimMemberMappingListPlugin_16", "epm-eb-formplugin", new Object[0]);
            getView().showSuccessNotification(message);
        }
        // The reload also clears the selection, so deleted rows are no longer selected.
        this.refreshData();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink handling so the record opens through modify and its
        // permission check.
        args.setCancel(true);

        BillList bl = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection sRows = bl.getSelectedRows();
        // Opens the last row in the selection collection.
        Object pkId = ((BillList) this.getView().getControl(BILLLISTAP)).getSelectedRows().get(sRows.size() - 1)
                .getPrimaryKeyValue();

        this.modify(pkId);
    }

    /**
     * 修改/查看
     */
    private void modify(Object pkId) {
        // The branch depends on whether this form's entity has a model field. With one, permission
        // is checked and the page id is tied to the parent view. Without one, the form opens
        // directly.
        DynamicProperty modelProp = this.getModel().getDataEntityType().getProperty("model");
        if (modelProp != null) {
            ApplicationTypeEnum application=ApplicationTypeEnum.EB;
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
            Set<Long>haspermids= FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(),application);
            Set<Long>perRoleids=FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",application,this.getView().getEntityId(), "47150e89000000ac");
            permIdSet.addAll(haspermids);
            permIdSet.addAll(perRoleids);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimmembermapping", "model", new QFilter[]{new QFilter("id", "=", pkId)});
            // Editing is refused unless the record's own model is permitted or the model in the
            // field is BGMD or the cached model is BG. Refusal shows only a tip; it does not
            // throw.
            if (!permIdSet.contains(dynamicObject.getLong("model")) && !isBgmdModel(model.getLong("id")) && !ModelUtil.isBGModel(this.getModelId())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("你没有修改该条记录的权限。", "DimMemberMappingListPlugin_22", "epm-eb-formplugin", new Object[0]));
            } else {
                Map<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("formId", "eb_dimmembermapping");
                openParameter.put("pkId", String.valueOf(pkId));
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.setStatus(OperationStatus.EDIT);
                // 处理页签
                XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());
                formShowParameter.setCloseCallBack(new CloseCallBack(this,"close"));
                IFormView parentView = this.getView().getParentView();
                // In this branch a form is opened or activated only when a parent view exists.
                if (parentView != null) {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    // The page id is built from the record key, DIMMEM and the parent page id. For
                    // key 100 under parent page P1 it is 100DIMMEMP1, so opening the same record
                    // again activates the existing tab.
                    String menuPageID = pkId + "DIMMEM" + parentView.getPageId();
                    IFormView childFormView = parentView.getView(menuPageID);
                    if (childFormView != null) {
                        childFormView.activate();
                        // An open form is brought forward, and the pending form actions are sent
                        // to it instead of opening a second copy.
                        this.getView().sendFormAction(childFormView);
                    } else {
                        formShowParameter.setPageId(menuPageID);
                        this.getView().showForm(formShowParameter);
                    }
                }
            }
        } else {
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_dimmembermapping");
            openParameter.put("pkId", String.valueOf(pkId));
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setStatus(OperationStatus.EDIT);
            // 处理页签
            XKMerge.setMainNewTabPage(this.getView(), formShowParameter, getBizAppId());
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"close"));
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                formShowParameter.setParentPageId(parentView.getPageId());
            }
            // Here the page id comes from the show parameter itself, and the existing form is
            // looked up in this view, not the parent.
            IFormView childFormView = getView().getView(formShowParameter.getPageId());
            if (childFormView != null) {
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                this.getView().showForm(formShowParameter);
            }
        }
    }

    private boolean isBgmdModel(Long id) {
        DynamicObject model_new = ModelUtils.getModel(id);
        // A model counts as BGMD here only when its reporttype string equals "7".
        // ModelUtils.getModel must find the model, because the result is used without a null
        // check.
        String  reporttype= model_new.getString("reporttype");
        if (reporttype.equals("7")){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            if (BILLLISTAP.equals(billList.getKey())) {
                // Shows only the current model's schemes whose isfreetype is false. When
                // getModelId returns 0, the filter is model = 0.
                e.getQFilters().add(new QFilter("model", "=", this.getModelId()).and("isfreetype", "=", Boolean.FALSE));
            }
        }
    }

    /**
     * 查询存在的维度匹配规则
     */
    private Set<Long> queryDimrule(Long id) {
        // Collects the ids of every mapping scheme referenced by any matching rule of model id. It
        // covers the entity, account, year and currency dimensions and userdefined1 to
        // userdefined6, with no duplicates because the result is a Set.
        Set<Long> Dimmatarule=new HashSet<>(16);
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_dimmaterule", "subentryentity.entrydimsionmap,subentryentity.accountdimsionmap,subentryentity.yeardimsionmap,subentryentity.currencydimsionmap" +
                ",subentryentity.userdefined1dimsionmap,subentryentity.userdefined2dimsionmap," +
                "subentryentity.userdefined3dimsionmap,subentryentity.userdefined4dimsionmap," +
                "subentryentity.userdefined5dimsionmap,subentryentity.userdefined6dimsionmap", new QFilter[]{new QFilter("model", "=", id)});
        for (DynamicObject dynamicObject : query) {
            DynamicObjectCollection entryentityCollection = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject entryentity : entryentityCollection) {
                DynamicObjectCollection subentryentityCollection = entryentity.getDynamicObjectCollection(SUBENTRYENTITY);
                for (DynamicObject subentryentity : subentryentityCollection) {
                    // A rule row may leave any dimension unmapped; empty references are skipped
                    // rather than dereferenced.
                    if ((DynamicObject)subentryentity.get("entrydimsionmap")!=null){
                        Dimmatarule.add(((DynamicObject)subentryentity.get("entrydimsionmap")).getLong("id"));
                    }
                    if ((DynamicObject)subentryentity.get("accountdimsionmap")!=null){
                        Dimmatarule.add(((DynamicObject)subentryentity.get("accountdimsionmap")).getLong("id"));
                    }
                    if ((DynamicObject)subentryentity.get("yeardimsionmap")!=null){
                        Dimmatarule.add(((DynamicObject)subentryentity.get("yeardimsionmap")).getLong("id"));
                    }
                    if ((DynamicObject)subentryentity.get("currencydimsionmap")!=null){
                        Dimmatarule.add(((DynamicObject)subentryentity.get("currencydimsionmap")).getLong("id"));
                    }
                    // Builds the keys userdefined1dimsionmap through userdefined6dimsionmap,
                    // matching the fields loaded above.
                    for (int i=1;i<=6;i++){
                        if ((DynamicObject)subentryentity.get("userdefined"+i+"dimsionmap")!=null){
                            Dimmatarule.add(((DynamicObject)subentryentity.get("userdefined"+i+"dimsionmap")).getLong("id"));
                        }
                    }
                }
            }
        }
        return Dimmatarule;
    }

    private void openImportPage() {
        Map<String, String> importMessageMap = new HashMap<String, String>(16);
        Map<List<String>, String> entryentityMap = new HashMap<List<String>, String>(16);
        // Opens the import page only when exactly one scheme is selected, the user has rights to
        // its model and the two maps were filled.
        if(!isSelectRowAndGetImportMessage(importMessageMap, entryentityMap)) {
            return;
        }
        // Both maps are serialised to Base64 strings because custom parameters carry them to the
        // import form.
        String serImportMessageMap = SerializationUtils.serializeToBase64(importMessageMap);
        String serEntryentityMap = SerializationUtils.serializeToBase64(entryentityMap);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimmappingimport");
        // Modal, so the user finishes or closes the import before using the list; the callback id
        // importPage leads to closedCallBack, which checks for the success return value.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("importMessageMap", serImportMessageMap);
        showParameter.setCustomParam("entryentityMap", serEntryentityMap);
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Fills both maps as output parameters. It returns false after a tip when the selection is not
     * exactly one row or the model is not permitted.
     */
    private boolean isSelectRowAndGetImportMessage(Map<String, String> importMessageMap, Map<List<String>, String> entryentityMap) {
        BillList billlist = (BillList)this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请只选择一条记录进行导入。", "DimMemberMappingListPlugin_23", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一个映射方案。", "DimMemberMappingListPlugin_24", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();

        // 获取映射规则分录数据
        try {
            String selectField = "model,number,name,useassistdata,bussmodel,businessbasedata,businessbasedataext,dimnumber,entryentity.biznumber,"
                    + "entryentity.dimmemnumber,entryentity.biznumberext,usemorebussdata,usemoreassistdata,entryentity.assistmorebussdata,createorg";
            DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_dimmembermapping", selectField, new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
            long id = ((DynamicObject) doc.get("model")).getLong("id");
            // Same three-way permission test as export: permitted model, BGMD model or BG model.
            if (!isLimit(id) && !CommonUtils.isBgmdModel(id) && !ModelUtil.isBGModel(id)) {
                getView().showTipNotification(ResManager.loadKDString("没有该体系的权限。", "DimMemberMappingListPlugin_6", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            // 查找业务模型中与映射维度对应的视图
            Object bussmodel = doc.get("bussmodel");
            // With a business model, the view is found by matching the scheme's dimension against
            // the business model's view entries and asking the model cache for the view of that
            // business model and dimension.
            if(null != bussmodel){
                String busModelId = ((DynamicObject) bussmodel).getString("id");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(busModelId,
                        "eb_businessmodel");
                DynamicObjectCollection viewentry = dynamicObject.getDynamicObjectCollection("viewentry");
                for (DynamicObject object : viewentry) {
                    DynamicObject dimension = object.getDynamicObject("dimension");
                    if (null == dimension) {
                        continue;
                    }
                    String dimNumber = dimension.getString("number");
                    if (StringUtils.equals(dimNumber, doc.getString("dimnumber"))) {
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(id);
                        Long viewId = modelCache.getViewByBusModelAndDimNumber(IDUtils.toLong(busModelId), dimNumber);
                        // viewId is stored only when it is neither null nor 0, so the import form
                        // sees no viewId key at all when there is no view.
                        if(viewId != null && viewId != 0){
                            importMessageMap.put("viewId",String.valueOf(viewId));
                        }
                        // The first matching dimension decides; later view entries are not
                        // checked.
                        break;
                    }
                }
            }

            // The import form reads these keys; flags are passed as the strings of the stored
            // booleans.
            importMessageMap.put("modelNumber", ((DynamicObject) doc.get("model")).getString("shownumber"));
            importMessageMap.put("modelId", ((DynamicObject) doc.get("model")).getString("id"));
            importMessageMap.put("busModelId", doc.getString("bussmodel.id"));
            importMessageMap.put("number", doc.getString("number"));
            importMessageMap.put("name", doc.getString("name"));
            importMessageMap.put("businessbasedata", doc.getString("businessbasedata"));
            importMessageMap.put("dimnumber", doc.getString("dimnumber"));
            importMessageMap.put("primaryKeyValue", primaryKeyValue.toString());
            importMessageMap.put("businessbasedataext", doc.getString("businessbasedataext"));
            importMessageMap.put("useassistdata", doc.getString("useassistdata"));
            importMessageMap.put("usemorebussdata", doc.getString("usemorebussdata"));
            importMessageMap.put("usemoreassistdata", doc.getString("usemoreassistdata"));
            importMessageMap.put("isCreateOrg", doc.getString("createorg"));

            // Maps each existing entry's pair of biz number and assist biz number to its dimension
            // member number. If two entries share a pair, the later one replaces the earlier.
            DynamicObjectCollection docs = (DynamicObjectCollection) doc.get(ENTRYENTITY);
            for (DynamicObject doj : docs) {
                List<String> bizList = new ArrayList<String>(16);
                bizList.add(doj.getString("biznumber"));
                bizList.add(doj.getString("biznumberext"));
                entryentityMap.put(bizList, doj.getString("dimmemnumber"));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return true;
    }

    /**
     * True only when the model id is in the union of the three EB permission sets. Unlike the
     * callers' checks, BGMD and BG models are not treated as permitted here.
     */
    public boolean isLimit(Long id) {
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        application= ApplicationTypeEnum.EB;
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), application);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, this.getView().getEntityId(), "47150e89000000ac");
        permIdSet.addAll(haspermids);
        permIdSet.addAll(perRoleids);
        if (!permIdSet.contains(id)) {
            return false;
        }
        return true;
    }

    public void history() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // Uses the focused row, not the selection, so the history of the row under focus is shown
        // even if several are selected.
        if (billList!=null && billList.getFocusRowPkId()!=null) {
            // 获取当前选中的映射方案
            DynamicObject mapping = BusinessDataServiceHelper
                    .loadSingle(billList.getFocusRowPkId(), "eb_dimmembermapping");
            if (mapping!=null) {
                Map<String, Object> params = new HashMap<>(16);
                // The history list receives the scheme id, its model object, its business base
                // data and its dimension number as custom parameters.
                params.put("MAPPING_ID", mapping.getString("id"));
                params.put("MODEL", mapping.getDynamicObject("model"));
                params.put("BUSINESSDATABASE", mapping.getString("businessbasedata"));
                params.put("DIMENSION", mapping.getString("dimnumber"));
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eb_dimmemberhistorylist");
                parameter.setCustomParams(params);
                parameter.setCaption(ResManager.loadKDString("预算成员映射记录", "DimMemberMappingListPlugin_25", "epm-eb-formplugin", new Object[0]));
                // 处理页签
                XKMerge.setMainNewTabPage(this.getView(), parameter,getBizAppId());
                this.getView().showForm(parameter);
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条映射关系记录。", "DimMemberMappingListPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Replaces the model field's editor with one that supports fuzzy search. It registers this
        // plugin on it, which is how beforeF7Select and handleData are reached.
        if ("model".equals(key)) {
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(getView());
            b.setModel(getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy-search results for the model field are rewritten by the shared helper.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    private void setDTAndATVisible() {
        DynamicObject  model= ModelUtils.getModel(getModelId());
        String reportType = model.getString("reporttype");
        // Visibility changes only when no bussmodel custom parameter was passed; when a caller
        // fixes the business model, the column is left as it is.
        Long bussmodel = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("bussmodel"));
        if (IDUtils.isEmptyLong(bussmodel)) {
            if (this.getView().getControl("bussmodel") != null) {
                // BGMD report types show the column with visibility 11 and other types hide it
                // with 0; the same rule applies in the fallback branch below.
                if (ApplicationTypeEnum.isBGMD(reportType)) {
                    ((ListColumn) this.getView().getControl("bussmodel")).setVisible(11);
                } else {
                    ((ListColumn) this.getView().getControl("bussmodel")).setVisible(0);
                }
            } else {
                // 控件不存在时从列表显示列中查找
                BillList list = (BillList) this.getControl(BILLLISTAP);
                // Finds the list column whose field key is bussmodel.name; Optional.get() throws
                // NoSuchElementException if no such column is shown.
                IListColumn column = list.getShowListColumns().stream().filter(item -> "bussmodel.name".equals(item.getListFieldKey())).findFirst().get();
                if (ApplicationTypeEnum.isBGMD(reportType)) {
                    column.setVisible(11);
                } else {
                    column.setVisible(0);
                }
            }
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        // The provider returns the base provider's page unchanged, passing start and limit
        // straight through.
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // 返回结果集
                DynamicObjectCollection allRows = super.getData(start, limit);
                return allRows;
            }
        });
    }

    public String getModelFieldKey() {
        // The model field key, model, the same key used with getValue and the page cache elsewhere
        // in this class.
        return "model";
    }

    @Override
    protected void addColumnKeysToHide(Set<String> colsToHide) {
        super.addColumnKeysToHide(colsToHide);
        Long modelId = getModelId();
        // Which business model columns get hidden depends on the current model, as decided by
        // ModelUtil.
        ModelUtil.hideBussModelNameByEbOrBgModel(colsToHide,modelId);
    }

    /**
     * 异步导出
     */
    public void asyncExport() {
        // The job cannot be stopped or sent to the background, but the dialog can be closed. Its
        // parameter carries this page id and this class name, serialised to Base64. Its close
        // callback returns as export_closecallback.
        new RealTimeJobBuilder().setCanStop(false).setShowClose(true).setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("导出数据中，请勿关闭页面。", "DimMemberMappingListPlugin_52", "epm-eb-formplugin", new Object[0]))
                .setTaskClassName(JobDimMemberMappingExportTask.class.getName())
                .addCustomParams("viewPluginTaskParam",
                        SerializationUtils.serializeToBase64(new ViewPluginTaskParam(getView().getPageId(), getClass().getName())))
                .showForm(this, new CloseCallBack(this, "export_closecallback"));
    }

    public void taskExport() {
        // Exports the row selected in the list at the time of the call; all selection and
        // permission checks happen inside export.
        this.export();
    }
}
