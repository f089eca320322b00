/*
 * Shows and manages the approval types of one model (体系) in a list, and runs the toolbar actions
 * on the rows the user has selected. The model comes from the page's `model` field, or from the
 * `model` custom parameter when the field is empty, and every list query filters on it and on
 * versionstatus "0". The toolbar can open the edit form, delete with a confirm step, open an
 * import dialog, export to an Excel template, enable or disable, and refresh. The edit form, the
 * import dialog and the delete confirmation each report back through a callback id handled in
 * `closedCallBack` or `confirmCallBack`, and all of them end by re-applying the model filter to
 * the list.
 */
package kd.epm.eb.formplugin.approveType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.approvetype.ApproveTypeScope;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApprovalTypeScopeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 审批类型列表页
 */
public class ApprovalTypeListPluginNew extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Records exceptions from the export path, where the user only sees a generic message.
     */
    private static final Log log = LogFactory.getLog(ApprovalTypeListPluginNew.class);

    /**
     * 体系
     */
    private static final String MODEL = "model";
    /**
     * 列表
     */
    private static final String BILL_LIST_AP = "billlistap";

    /**
     * Adds listeners on the list control: the hyperlink click goes to `hyperLinkClick`, and the
     * filter and column events go to this class's `setFilter` and `beforeCreateListColumns` as
     * method references.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILL_LIST_AP);
        // 添加行单击事件
        billList.addHyperClickListener(this);
        // 注册设置过滤条件事件
        billList.addSetFilterListener(this::setFilter);
        // 列表列创建事件
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    /**
     * Registering this plugin as the F7 listener on the `model` field is what makes
     * `beforeF7Select` run. The item-click registration on `toolbarap` routes the buttons to
     * `itemClick`.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 体系F7选择监听
        addF7SelectListener(this, MODEL);
        // 注册工具栏的点击事件
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 设置体系
        Long modelId = this.getModelId();
        // `getModelId` gives 0 when neither the field nor the custom parameter holds a model. The
        // user's stored selection is then tried as a fallback.
        if(modelId == 0L) {
            modelId = ConvertUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false));
        }
        // If no model is found the user is prompted, but `modelChanged` below still runs with that
        // id, so the list filter is applied either way.
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ApprovalTypeListPluginNew_0", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getModel().setValue(MODEL, modelId);
        }

        modelChanged(modelId);
    }

    /**
     * The parent class builds the set of columns to hide for the new-version page, and this adds
     * the business model name column to it.
     */
    @Override
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
        super.addColumnKeysToHide4NewEb(colsToHide);
        // 业务模型 - 新版中隐藏
        colsToHide.add("bizmodel.name");
    }

    /**
     * 刷新列表
     */
    private void refreshBillList() {
        // Reads the model again from the field, so a refresh always follows the current selection.
        modelChanged(this.getModelId());
    }

    /**
     * 按体系刷新列表
     */
    private void modelChanged(Long modelId) {
        // The same two conditions as `setFilter`. Rows whose versionstatus the delete callback set
        // to "1" drop out of the list here.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("versionstatus", "=", "0");
        BillList billList = this.getControl(BILL_LIST_AP);
        billList.setFilter(qFilter);
        // Selection is cleared before the refresh because delete, export and enable/disable all
        // read the selected rows, and they must not act on rows from the previous filter.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 列表过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 体系
        e.addCustomQFilter(new QFilter("model", "=", this.getModelId()));
        // Added on every list query, so paging and reloads keep the model and versionstatus
        // conditions even when the list reloads without going through `modelChanged`.
        e.addCustomQFilter(new QFilter("versionstatus", "=", "0"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // F7-体系
        String key = event.getProperty().getName();
        // Only the `model` field gets extra filters. Any other F7 opens unchanged.
        if (MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            // The field may have no filters of its own, so a new list is used in that case before
            // the permission filter is added.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));// 添加体系权限过滤
            // The field's own filters and the model permission filter from `ModelUtil` are passed
            // together, so the F7 list only offers models that pass both.
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(listFilterParameter);
        }
    }

    /**
     * 获取体系id
     */
    @Override
    public Long getModelId() {
        // 体系
        Object modelObj = this.getModel().getValue(MODEL);
        // The field value takes priority. The `model` custom parameter of the show parameter is
        // read only when the field is empty, which is what lets a caller preselect the model when
        // opening the page.
        long modelId = 0L;
        if (modelObj != null) {
            modelId = ((DynamicObject) modelObj).getLong("id");
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            modelId = ConvertUtils.toLong(formShowParameter.getCustomParam("model"));
        }

        return modelId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each button key maps to one action, and unknown keys are ignored.
        switch (itemKey) {
            case "btn_add":
                // 新增
                openApprovalType(0);
                break;
            case "btn_delete":
                // 删除
                doDelete();
                break;
            case "btn_import":
                // 导入
                openImportPage();
                break;
            case "btn_export":
                // 导出
                exportData();
                break;
            case "btn_enable":
                // 启用
                setEnable(true);
                break;
            case "btn_unable":
                // 禁用
                setEnable(false);
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_update":
                // 升级审批类型数据
                UpgradeResult result = (UpgradeResult) DispatchServiceHelper.invokeBizService("epm", "eb",
                        "ApproveTypeUpgradeService", "beforeExecuteSqlWithResult", new Object[]{null, null, null, null});
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "", ""));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("升级失败", "", ""));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 行单击
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        BillList billList = this.getControl(BILL_LIST_AP);
        // The focus row's primary key is converted to a long and opened in the edit form. This is
        // the same form the add button uses, but with an id.
        Object focusRowPkId = billList.getFocusRowPkId();
        openApprovalType(IDUtils.toLong(focusRowPkId));
    }

    /**
     * 打开审批类型编辑页
     */
    private void openApprovalType(long approveTypeId) {
        // Opens the edit form `eb_approvetype`, passing the current model. Its close callback id
        // "openApprovalType" makes `closedCallBack` refresh the list.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_approvetype");
        XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
        Long modelId = this.getModelId();
        showParameter.setCustomParam(MODEL, modelId);// 传入体系
        showParameter.setCloseCallBack(new CloseCallBack(this, "openApprovalType"));
        // `pkId` is set only for an existing record. Without it the form treats the call as a new
        // record.
        if (approveTypeId != 0) {
            showParameter.setCustomParam("pkId", approveTypeId);
        }
        // 新表单
        if (NewEbAppUtil.isNewEbForm(this.getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            showParameter.setCustomParam("newEbForm", "true");
        }

        // The page id is the list's page id with the record id appended. For example, page "p1"
        // and id 42 give "p1" + 42 = "p142", and every new record gives "p10".
        showParameter.setPageId(getView().getPageId() + approveTypeId);
        this.getView().showForm(showParameter);
    }

    /**
     * 删除
     */
    private void doDelete() {
        // 1-删除提示校验
        boolean flag = checkBeforeDelete();
        // `checkBeforeDelete` has already shown its own message when it returns true, so this just
        // stops without a confirm box.
        if (flag) {
            return;
        }
        // Nothing is deleted here. The confirm box's callback id "delete" leads to the actual
        // update in `confirmCallBack`.
        this.getView().showConfirm(ResManager.loadKDString("是否确定删除选中的数据？", "ApprovalTypeListPluginNew_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
    }

    /**
     * 删除提示校验
     *
     * @return 校验不通过时返回true
     */
    private boolean checkBeforeDelete() {

        // 0-当前选中行
        BillList billList = this.getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection is rejected before any query runs.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        // 1-判断状态-只有禁用状态-允许删除
        QFilter qFilter1 = new QFilter("id", "in", pkIds);
        // Checks every selected type and stops at the first one that fails: the one numbered
        // "default" can never be deleted, and any type whose status is true must be disabled
        // first.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_approvaltypeentity", "number, status", new QFilter[]{qFilter1});
        for (DynamicObject dynamicObject : query) {
            // 默认审批类型不允许删除
            String number = dynamicObject.getString("number");
            if ("default".equals(number)) {
                this.getView().showErrorNotification(ResManager.loadKDString("默认审批类型不允许删除。", "ApprovalTypeListPluginNew_31", "epm-eb-formplugin", new Object[0]));
                return true;
            }

            boolean enable = dynamicObject.getBoolean("status");
            if (enable) {
                this.getView().showErrorNotification(ResManager.loadKDString("启用状态的审批类型，不允许删除。", "ApprovalTypeListPluginNew_27", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }

        // 2-使用该审批类型且状态为B的审批单，是否在工作流中
        QFilter qFilter = new QFilter("approvetype", "in", pkIds);
        qFilter.and("billstatus", "=", "B");
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id", new QFilter[]{qFilter});
        List<String> billIds = bills.stream().map(e -> e.getString("id")).collect(Collectors.toList());
        for (String billId : billIds) {
            // true:单据在工作流中
            boolean inProcess = WorkflowServiceHelper.inProcess(billId);
            if (inProcess) {
                this.getView().showErrorNotification(ResManager.loadKDString("已存在工作流审核单据，不允许删除。", "ApprovalTypeListPluginNew_17", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }

        // False means every check passed and the confirm box may be shown.
        return false;
    }

    /**
     * 打开导入页
     */
    private void openImportPage() {
        // The model is passed to the import dialog so its plugin knows the target model.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put(MODEL, this.getModelId());
        String caption = ResManager.loadKDString("导入", "ApprovalTypeListPluginNew_2", "epm-eb-formplugin", new Object[0]);
        String plugin = "kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin";
        // This action id is matched in `closedCallBack`, where a return value of "successful"
        // triggers the success message and a refresh.
        String actionId = "importApproveType";
        showImportPage(caption, plugin, actionId, customParams);
    }

    /**
     * 显示导入界面
     *
     * @param caption      标题
     * @param plugin       插件
     * @param callbackId   回调Id
     * @param customParams 参数
     */
    public void showImportPage(String caption, String plugin, String callbackId, Map<String, Object> customParams) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        // A modal dialog, so the close callback fires when the user closes the import page.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        // 清除所有插件
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        // The plugins in the `epm_import` config are cleared so that only the plugin passed in is
        // attached to the dialog.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        // 添加插件
        showParameter.addCustPlugin(plugin);
        CloseCallBack callBack = new CloseCallBack(this, callbackId);
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 1-获取选中的数据
     * 2-模板文件
     * 3-上传到文件服务器
     */
    private void exportData() {
        // 0-当前选中行
        BillList billList = this.getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Export needs at least one selected row, the same as delete and enable.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // 审批类型
        DynamicObject[] approveTypes = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));

        // 读取文件并写内容
        Long modelId = this.getModelId();
        // The new-version template has no business model columns, so the column layout written
        // below depends on the same `isNewEB` test used to pick it.
        String path = "approveRelatTemplate/approveTypeImportTemplateNew.xlsx";
        boolean isNewEB = NewEbAppUtil.isNewEbForm(this.getView()) || NewEbAppUtil.isNewEbModel(modelId);
        if (isNewEB) {
            path = "approveRelatTemplate/approveTypeImportTemplateNew_bg.xlsx";
        }
        InputStream inputStream = null;
        try {
            // 获取模板文件
            inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
            // `getResourceAsStream` returns null when the template is not on the classpath. This
            // is turned into a user-facing error instead of failing later.
            if (inputStream == null) {
                throw new KDBizException(ResManager.loadKDString("获取模板信息失败，请联系管理员。", "ApprovalTypeListPluginNew_4", "epm-eb-formplugin", new Object[0]));
            }
            // 解析模版
            XSSFWorkbook workbook;
            try {
                workbook = new XSSFWorkbook(inputStream);
            } catch (Exception ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("解析模板失败，请联系管理员。", "ApprovalTypeListPluginNew_5", "epm-eb-formplugin", new Object[0]));
            }
            // 读缓存
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            StringBuilder numberStr = new StringBuilder();
            StringBuilder nameStr = new StringBuilder();
            // 国际化
            ApproveTypeUtils.getInstance().supportMultiLangForTitle(workbook, isNewEB);

            // The data rows go to sheet 0, the model's form templates go to sheet 1, and the range
            // names go to sheet 2. All three are indexed by position in the template file.
            XSSFSheet sheet = workbook.getSheetAt(0);
            CellStyle textCellStyle = POIUtils.get().getTextCellStyle(workbook);
            // 模板sheet
            XSSFSheet tempSheet = workbook.getSheetAt(1);
            // 查询体系下的模板数据，写入模板sheet
            QFilter qFilter = new QFilter("model", "=", modelId);
            // 审批表单模板
            DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "number, name", new QFilter[]{qFilter});
            // Template rows start at row 1, with the number in column 2 and the name in column 3.
            // Only the name gets the text style.
            int tempIndex = 1;
            for (DynamicObject template : templates) {
                ExcelHelper.setCellValue(tempSheet, null, tempIndex, 2, template.getString("number"));
                ExcelHelper.setCellValue(tempSheet, textCellStyle, tempIndex++, 3, template.getString("name"));
            }

            //初始化成员范围
            List<String> memScopeList = new ArrayList<>(16);

            int scopeRowIndex = 1;
            XSSFSheet scopeSheet = workbook.getSheetAt(2);
            // 初始范围
            for (RangeEnum range : RangeEnum.values()) {
                memScopeList.add(range.getName());
                ExcelHelper.setCellValue(scopeSheet, textCellStyle, scopeRowIndex++, 0, range.getName());
            }

            // `rowIndex` is incremented before each write, so the first data row written is 3.
            // That is the same start value later passed to `addDropDown`.
            int rowIndex = 2;
            // An approval type produces one row for each entry of its current version. A type with
            // no such entries produces no row at all.
            for (DynamicObject approveType : approveTypes) {
                // 基础字段： 编码 名称 业务模型 启用状态
                String name = approveType.getLocaleString("name").getLocaleValue();
                String number = approveType.getString("number");
                String bizName = approveType.getString("bizmodel.name");
                String bizNumber = approveType.getString("bizmodel.number");
                boolean status = approveType.getBoolean("status");
                String statusName = status ? ResManager.loadKDString("启用", "ApprovalTypeListPluginNew_7", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "ApprovalTypeListPluginNew_6", "epm-eb-formplugin", new Object[0]);

                //审批类型审批范围
                String type = approveType.getString("audit_type");
                // The type's current data version and audit type decide which entry rows
                // `filterCurVersionData` keeps.
                long curVersion = approveType.getLong("curdataversion");

                DynamicObjectCollection entryEntity = approveType.getDynamicObjectCollection("entryentity");
                // 过滤出当前版本的表体数据
                List<DynamicObject> filterRecords = ApproveTypeUtils.getInstance().filterCurVersionData(entryEntity, curVersion, type);

                // 扩展字段: 维度视图
                Long dimViewId = approveType.getLong("dimview.id");
                boolean isUseDim = approveType.getBoolean("usedim");
                // 是否使用模板
                boolean isUseTemp = approveType.getBoolean("usetemp");

                // 集中拆分
                boolean centralSplitStatus = approveType.getBoolean("centralsplit");
                String centralSplitStatusName = centralSplitStatus ? ResManager.loadKDString("是", "ControlBillCheckListPlugin_6", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("否", "ControlBillCheckListPlugin_7", "epm-eb-formplugin", new Object[0]);
                // The central split schemas of one type are joined with commas into a single cell.
                // The builders are shared across types and emptied after each use.
                DynamicObjectCollection centralEntityColl = approveType.getDynamicObjectCollection("entryentity_relation");
                for (DynamicObject entry : centralEntityColl) {
                    String schemaNumber = entry.getString("centralschema.number");
                    String schemaName = entry.getString("centralschema.name");
                    numberStr.append(schemaNumber).append(",");
                    nameStr.append(schemaName).append(",");
                }
                String schemaNumbers = "";
                String schemaNames = "";
                if (StringUtils.isNotEmpty(numberStr.toString())) {
                    // The trailing comma is removed. For example, schemas "S1" and "S2" build
                    // "S1,S2," and become "S1,S2".
                    schemaNumbers = numberStr.substring(0, numberStr.length() - 1);
                    schemaNames = nameStr.substring(0, nameStr.length() - 1);
                    numberStr.setLength(0);
                    nameStr.setLength(0);
                }

                //审批范围控制
                String scopeName = ApproveTypeUtils.getInstance().getScopeName(isUseTemp, isUseDim);

                /* ------------------------- 根据表体数据设置多行 ------------------------- */
                String dimViewNumber = approveType.getString("dimview.number");
                String dimViewName = approveType.getString("dimview.name");
                // Template columns are filled only when the type uses templates. Member columns
                // are filled only when it uses a dimension. Otherwise those cells are written as
                // empty strings.
                for (DynamicObject entry : filterRecords) {
                    // 表格一个entry一行数据
                    String tempNumber = "";
                    String tempName = "";
                    if (isUseTemp) {
                        tempNumber = entry.getString("template.number");
                        tempName = entry.getString("template.name");
                    }
                    String memberNumber = "";
                    String memberName = "";
                    String dimMemScope = "";
                    if (isUseDim) {
                        Long dimMemId = entry.getLong("entity");
                        // The entry stores only the entity member id. The number and name come
                        // from the cache, looked up in the Entity dimension under the type's
                        // dimension view.
                        Member dimMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewId, dimMemId);
                        memberNumber = dimMember.getNumber();
                        memberName = dimMember.getName();
                        String memberScope = entry.getString("entity_range");
                        // The stored range value is mapped to its `RangeEnum` display name, which
                        // is one of the values listed on sheet 2.
                        dimMemScope = RangeEnum.getRangeByVal(memberScope).getName();
                    }
                    // The type-level values (number, name, status, split, schemas) are repeated on
                    // every entry row of that type.
                    rowIndex++;
                    ExcelHelper.setCellValue(sheet, null, rowIndex, 0, number);
                    ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, 1, name);
                    // 新版不导出业务模型
                    if (!isNewEB) {
                        ExcelHelper.setCellValue(sheet, null, rowIndex, 2, bizNumber);
                        ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, 3, bizName);
                    }
                    // Without the two business model columns, every later column shifts left by
                    // two in the new version. For example, the scope goes to column 2 instead of
                    // 4, and the schema names go to 13 instead of 15.
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 2 : 4, scopeName);
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 3 : 5, tempNumber);
                    ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, isNewEB ? 4 : 6, tempName);
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 5 : 7, dimViewNumber);
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 6 : 8, dimViewName);
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 7 : 9, memberNumber);
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 8 : 10, memberName);
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 9 : 11, dimMemScope);
                    ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, isNewEB ? 10 : 12, statusName);
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 11 : 13, centralSplitStatusName);
                    ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 12 : 14, schemaNumbers);
                    ExcelHelper.setCellValue(sheet, textCellStyle, rowIndex, isNewEB ? 13 : 15, schemaNames);
                }
            }
            // 添加下拉框item
            int colIndex = isNewEB ? 10 : 12;
            String[] values = new String[]{ResManager.loadKDString("启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin", new Object[0])};
            ApproveTypeUtils.getInstance().addDropDown(workbook, values, 3, 100, colIndex, colIndex);

            List<String> approveScopeList = new ArrayList<>(16);
            /* ------------------------- 审批范围控制下拉项 ------------------------- */
            for (ApprovalTypeScopeEnum scopeEnum : ApprovalTypeScopeEnum.values()) {
                approveScopeList.add(scopeEnum.getName());
            }

            // The scope dropdown lists every `ApprovalTypeScopeEnum` name, in the column where
            // `scopeName` was written.
            int approveScopeIndex = isNewEB ? 2 : 4;
            ApproveTypeUtils.getInstance().addDropDown(workbook,
                    approveScopeList.toArray(new String[0]), 3, 100, approveScopeIndex, approveScopeIndex);


            // The yes/no dropdown matches the central split column written above.
            int centralSplitIndex = isNewEB ? 11 : 13;
            String[] centralSplitValues = new String[]{ResManager.loadKDString("是", "ControlBillCheckListPlugin_6", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("否", "ControlBillCheckListPlugin_7", "epm-eb-formplugin", new Object[0])};
            ApproveTypeUtils.getInstance().addDropDown(workbook, centralSplitValues, 3, 100, centralSplitIndex, centralSplitIndex);

            rowIndex = 1;
            for (DynamicObject template : templates) {
                ExcelHelper.setCellValue(tempSheet, null, rowIndex, 2, template.getString("number"));
                ExcelHelper.setCellValue(tempSheet, textCellStyle, rowIndex++, 3, template.getString("name"));
            }


            //设置成员范围
            int memScopeIndex = isNewEB ? 9 : 11;
            String[] memScopeValues = memScopeList.toArray(new String[0]);
            ApproveTypeUtils.getInstance().addDropDown(workbook, memScopeValues, 3, 100, memScopeIndex, memScopeIndex);

            String fileName = ResManager.loadKDString("审批类型导出数据", "ApprovalTypeListPluginNew_8", "epm-eb-formplugin", new Object[0]);
            String url;
            try {
                // 上传工作簿到文件系统
                url = ImportAndExportUtil.writeFile(workbook, fileName);
            } catch (IOException ex) {
                log.error(ex);
                throw new KDBizException(ResManager.loadKDString("导出数据失败，请联系管理员。", "ApprovalTypeListPluginNew_26", "epm-eb-formplugin", new Object[0]));
            }
            if (StringUtils.isNotEmpty(url)) {
                // The temp-file check is registered under this list's form id, with the
                // application number chosen by the same new-version test.
                ImportAndExportUtil.addTempFileCheck(url, "eb_approvaltypelist_new", isNewEB ? ApplicationTypeEnum.EB.getAppnum() : ApplicationTypeEnum.BGMD.getAppnum(), 10_000);
                // 下载文件
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
            }
            // 写入操作日志
            writeLog("export", new MultiLangEnumBridge("导出", "AnalyseReportTemplateListPlugin_18", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("导出成功", "AnalyseReportTemplateListPlugin_19", "epm-eb-formplugin"));
        } catch (Exception ex) {
            // Messages already raised as `KDBizException` (missing or unreadable template, write
            // failure) are passed through unchanged. Any other exception is logged and replaced by
            // the generic export error.
            if (ex instanceof KDBizException) {
                throw ex;
            }
            log.error(ex);
            throw new KDBizException(ResManager.loadKDString("导出数据失败，请联系管理员。", "ApprovalTypeListPluginNew_26", "epm-eb-formplugin", new Object[0]));
        } finally {
            // Closes the template stream on every path, including after an exception. A failure to
            // close is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * 启用 禁用
     *
     * @param enable 启用状态
     */
    private void setEnable(boolean enable) {
        BillList billList = this.getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Enable and disable both need a selection.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin", new Object[0]));
            return;
        }

        //要变更的审批类型
        Object[] pkArray = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        DynamicObject[] approveTypes = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));

        //已启用的审批类型过滤条件
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("status", "=", "1");
        qFilter.and("versionstatus", "=", "0");
        Map<Long, List<ApproveTypeScope>> toModifyRecords = new HashMap<>(16);
        for (DynamicObject approveType : approveTypes) {
            String number = approveType.getString("number");
            if (!enable) {// 禁用
                // Throwing stops the whole batch before `save`, so none of the selected types is
                // disabled if "default" is among them.
                if ("default".equals(number)) {// 默认审批类型，不允许禁用
                    throw new KDBizException(ResManager.loadKDString("默认审批类型不允许禁用。", "ApprovalTypeListPluginNew_32", "epm-eb-formplugin", new Object[0]));
                }
                approveType.set("status", "0");
            } else {// 启用
                // When enabling, the "default" type and any type without a business model are
                // skipped. They keep their current status and are not checked for conflicts, but
                // they are still saved below.
                if ("default".equals(number)) {
                    continue;
                }

                //业务模型
                DynamicObject bizModel = approveType.getDynamicObject("bizmodel");
                if (bizModel == null) {
                    continue;
                }
                DynamicObjectCollection recordList = approveType.getDynamicObjectCollection("entryentity");
                // A type with no entries cannot be enabled, and the exception cancels the batch
                // before anything is saved.
                if (CollectionUtils.isEmpty(recordList)) {
                    throw new KDBizException(ResManager.loadKDString("启用的审批类型中，审批范围不允许为空。", "ApprovalTypeEditPluginNew_12", "epm-eb-formplugin", new Object[0]));
                }
                ApproveTypeScope approveTypeScope = ApproveTypeServiceHelper.buildApproveTypeScope(approveType);
                // Scopes are grouped by business model id, because conflicts are checked only
                // between types of the same business model.
                List<ApproveTypeScope> approveTypeScopes = toModifyRecords.computeIfAbsent(bizModel.getLong("id"), k -> new ArrayList<>(16));
                approveTypeScopes.add(approveTypeScope);
                approveType.set("status", "1");
            }
        }

        // 判断冲突，如果是启用
        if (enable) {
            boolean toEnableConflict = false;
            String conflictNumberV = "";
            for (Map.Entry<Long, List<ApproveTypeScope>> toModifyRecord : toModifyRecords.entrySet()) {
                Long bizModelId = toModifyRecord.getKey();
                List<ApproveTypeScope> approveTypeScopes = toModifyRecord.getValue();

                //判断待启用的记录之间是否冲突
                for (int i = 0; i < approveTypeScopes.size() && !toEnableConflict; i++) {
                    ApproveTypeScope firstApproveTypeScope = approveTypeScopes.get(i);
                    List<ApproveTypeScope> otherApproveTypeScopes = approveTypeScopes.stream().skip(i + 1L).collect(Collectors.toList());
                    String conflictNumber = ApproveTypeServiceHelper.checkApproveTypeConflict(firstApproveTypeScope, otherApproveTypeScopes, getModelId());
                    if (StringUtils.isNotEmpty(conflictNumber)) {
                        log.error("setEnable#checkApproveTypeConflict curNumber={} ,conflictNumber={}", firstApproveTypeScope.getNumber(), conflictNumber);
                        toEnableConflict = true;
                    }
                }
                // An internal conflict ends the search over all business models, because the batch
                // will be rejected anyway.
                if (toEnableConflict) {
                    break;
                }

                //判断历史记录是否存在冲突
                QFilter qf = new QFilter("bizmodel", "=", bizModelId);
                qf.and("id", "not in", Arrays.asList(pkArray));
                //同一业务模型下其他已启用的审批范围
                List<ApproveTypeScope> hisApproveTypeScopes = ApproveTypeServiceHelper.getHistoryApproveTypeScope(qf.and(qFilter));
                for (ApproveTypeScope approveTypeScope : approveTypeScopes) {
                    // The first conflicting number found is kept and ends both loops, so only one
                    // conflict is reported.
                    conflictNumberV = ApproveTypeServiceHelper.checkApproveTypeConflict(approveTypeScope, hisApproveTypeScopes, getModelId());
                    if (StringUtils.isNotEmpty(conflictNumberV)) {
                        break;
                    }
                }
                if (StringUtils.isNotEmpty(conflictNumberV)) {
                    break;
                }
            }
            // Returning here, before `save`, leaves every selected type unchanged in the database.
            if (toEnableConflict) {
                this.getView().showErrorNotification(ResManager.loadKDString("启用失败，待启用的记录存在冲突。", "ApprovalTypeListPluginNew_19", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (StringUtils.isNotEmpty(conflictNumberV)) {
                this.getView().showErrorNotification(ResManager.loadKDString("启用失败，待启用的记录与审批类型“%s”中的已分配记录冲突。", "ApprovalTypeListPluginNew_18", "epm-eb-formplugin", new Object[]{conflictNumberV}));
                return;
            }
        }
        // All loaded types are saved in one call, including the ones the enable loop skipped.
        SaveServiceHelper.save(approveTypes);

        // The numbers are joined with "、" into the single argument of the log description, for
        // example "A、B".
        Set<String> numbers = Arrays.stream(approveTypes).map(e -> e.getString("number")).collect(Collectors.toSet());
        MultiLangEnumBridge opName;
        MultiLangEnumBridge opDesc;
        if (enable) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ApprovalTypeListPluginNew_12", "epm-eb-formplugin", new Object[0]));
            opName = new MultiLangEnumBridge("启用", "ApprovalTypeListPluginNew_20", "epm-eb-formplugin");
            opDesc = new MultiLangEnumBridge("编码%1$s，启用成功", "ApprovalTypeListPluginNew_21", "epm-eb-formplugin");
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ApprovalTypeListPluginNew_13", "epm-eb-formplugin", new Object[0]));
            opName = new MultiLangEnumBridge("禁用", "ApprovalTypeListPluginNew_22", "epm-eb-formplugin");
            opDesc = new MultiLangEnumBridge("编码%1$s，禁用成功", "ApprovalTypeListPluginNew_23", "epm-eb-formplugin");
        }
        writeLog("update", opName, opDesc, new String[]{String.join("、", numbers)});

        // Refreshes so the list shows the new status and drops the selection.
        this.refreshBillList();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The edit form is refreshed after it closes whether or not it saved anything.
        if ("openApprovalType".equals(actionId)) {
            // 刷新列表
            refreshBillList();
        } else if ("importApproveType".equals(actionId)) {
            Object returnData = event.getReturnData();
            // Only the return value "successful" from the import dialog counts as success. Any
            // other value, or none, leaves the list as it is.
            if (returnData != null && "successful".equals(returnData.toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ApprovalTypeListPluginNew_14", "epm-eb-formplugin", new Object[0]));
                // 刷新页面
                refreshBillList();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // A cancelled confirm box does nothing. Every other result continues to the callback id
        // check.
        if (MessageBoxResult.Cancel == event.getResult()) {
            return;
        }

        String callBackId = event.getCallBackId();
        if ("delete".equals(callBackId)) {
            // 1-逻辑删除
            BillList billList = this.getControl(BILL_LIST_AP);
            // The selection is read again when the user confirms, which is the same selection
            // `checkBeforeDelete` validated, since the confirm box is modal.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", pkIds);
            // Only `id` and `versionstatus` are loaded. Setting versionstatus to "1" hides the
            // rows from the list filter instead of removing them.
            DynamicObject[] approveTypeList = BusinessDataServiceHelper.load("eb_approvaltypeentity", "id,versionstatus", qFilter.toArray());
            for (DynamicObject approveType : approveTypeList) {
                approveType.set("versionstatus", "1");
            }
            SaveServiceHelper.save(approveTypeList);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ApprovalTypeListPluginNew_15", "epm-eb-formplugin", new Object[0]));

            // 2-删除成功后-刷新页面
            this.refreshBillList();

            //3 删除成员引用记录
            Set<Long> deleteIds = pkIds.stream().map(ConvertUtils::toLong).collect(Collectors.toSet());
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                    "delete", new Object[]{MemberQuoteResourceEnum.APPROVE_TYPE.getType(), deleteIds});

            // 4-操作日志
            Set<String> numbers = selectedRows.stream().map(ListSelectedRow::getNumber).collect(Collectors.toSet());
            writeLog("delete", new MultiLangEnumBridge("删除", "ApprovalTypeListPluginNew_24", "epm-eb-formplugin"), new MultiLangEnumBridge("编码%1$s, 删除成功", "ApprovalTypeListPluginNew_25", "epm-eb-formplugin"), new String[]{String.join("、", numbers)});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataEntityProperty property = e.getProperty();
        // Only the first change in the set is read. This is enough for the single `model` field
        // handled below.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();

        String name = property.getName();
        if (MODEL.equals(name)) {
            // Clearing the model field is undone by putting the old value back, so the list always
            // has a model to filter on.
            if (newValue == null) {
                this.getModel().setValue(MODEL, oldValue);
            } else {
                // The new choice is stored as the user's selection, which `afterCreateNewData`
                // uses as its fallback the next time the page opens, and then the list is filtered
                // on it.
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), ((DynamicObject) newValue).getLong("id"));
                this.refreshBillList();
            }
        }

    }
}
