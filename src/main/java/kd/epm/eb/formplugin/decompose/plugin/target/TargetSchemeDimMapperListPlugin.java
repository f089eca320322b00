/*
 * Runs a model-scoped list page of dimension mapping records (entity bgm_targetschemedimmapper)
 * with add, edit, delete and refresh toolbar actions. The model id is stored in the page cache
 * under KEY_MODEL_ID when the page is created or the model field changes, and getModelId reads it
 * for the list filter, the forms it opens and the reference query. Add and edit open the mapping
 * form with close callbacks that reload the list. Delete first looks for target scheme records
 * that use the same source and target business model pair, then asks for confirmation and deletes
 * after a Yes. A "canDel" page-cache flag set during that check is read later in the confirmation
 * handler, and lets enabled records be deleted as well.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * desc: 维度映射列表界面插件
 */
public class TargetSchemeDimMapperListPlugin extends AbstractFormPlugin implements ClickListener, ListRowClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener{
 
    /**
     * Toolbar item keys matched in itemClick. ADD_NEW and MODIFY also equal the action ids of the
     * close callbacks, so closedCallBack can compare against them.
     */
    private static final String ADD_NEW = "tblnew";
    private static final String MODIFY = "tblmod";
    private static final String DEL = "tbldel";
    private static final String REFRESH = "tblrefresh";

    /**
     * Used both as a custom form parameter key and as a page cache key for the source business
     * model id, which is passed on to the add form.
     */
    private static final String KEY_SCR_BUSMODEL_ID = "KEY_SCR_BUSMODEL_ID";
    /**按扭回调常量*/
    private static final String DEL_CALLBACK = "del";
    /**
     * Result value that confirmCallBack compares against before it deletes anything.
     */
    private static final String YES = "Yes";


    @Override
    public void initialize() {
        super.initialize();

        // Wires the list control's data provider, row click, hyperlink and sort events to this
        // plugin.
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
        billList.addListRowSortListeners(this::listRowSort);
        // The filter runs on every list load, so each reload shows only rows of the current
        // getModelId. With no model chosen it filters on model = 0.
        this.<BillList>getControl("billlistap").addSetFilterListener(this::setFilter);
    }

    private void setFilter(SetFilterEvent e) {
        QFilter filter = new QFilter("model","=", getModelId());
        e.getQFilters().add(filter);
    }

    /**
     * Sorting clears the selection and reloads, so a row selected before the sort cannot be acted
     * on afterwards.
     */
    private void listRowSort(ListRowSortEvent listRowSortEvent) {
        BillList billList = (BillList)listRowSortEvent.getSource();
        String key = billList.getKey();
        if ("billlistap".equals(key)) {
            refreshData();
        }
    }

    /**
     * Wraps the default provider so each page fetch also computes the total row count and stores
     * it under "listCount". getRealCount then reads that cached value and returns -1 until the
     * first page has been fetched.
     */
    private void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int nStart, int nLimit) {
                int billDataCount = getBillDataCount();
                DynamicObjectCollection pageData = super.getData(nStart, nLimit);
                getQueryResult().setDataCount(billDataCount);
                setCountCache("listCount",billDataCount);
                return pageData;
            }

            @Override
            public int getRealCount() {
                return getCountCache("listCount");
            }
        });
    }

    /**
     * 取得存在页面缓存的整型数值
     * @param key 键
     * @return 值
     */
    private int getCountCache(String key) {
        // Page cache values are strings, so the count is parsed here. A missing or empty entry
        // gives -1.
        String count = this.getPageCache().get(key);
        if (StringUtils.isEmpty(count)) {
            return -1;
        }
        return Integer.parseInt(count);
    }
    /**
     * 将整型数值设到页面缓存中
     * @param key 键
     * @param count 值
     */
    private void setCountCache(String key, int count) {
        // A count of -1 is written as null rather than as the text "-1". This mirrors the -1 that
        // getCountCache returns for an empty entry.
        String countCache = null;
        if(count != -1){
            countCache = String.valueOf(count);
        }
        this.getPageCache().put(key, countCache);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets beforeF7Select narrow the models offered in the model field's picker.
        BasedataEdit model = this.<BasedataEdit>getControl("model");
        model.addBeforeF7SelectListener(this);

        String[] btns = new String[]{"toolbarap"};
        addItemClickListeners(btns);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The model is only set up when the form actually has a model property.
        FormDataModel formDataModel = (FormDataModel) e.getSource();
        Object modelProperty = formDataModel.getProperty("model");
        if(modelProperty != null){
            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // Without a valid KEY_MODEL_ID parameter the method returns early. The source business
            // model id is then not cached and the list is not refreshed.
            if(!IDUtils.isNotNull(modelId)){
                getView().showTipNotification(ResManager.loadKDString("请先选择体系","DimMemberMappingListPlugin_32","epm-eb-formplugin"));
                return;
            }
            this.getModel().setValue("model",modelId);
            // Caching the id lets getModelId read it without loading the field value.
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }

        // The source business model id comes only from the show parameter and is kept in the page
        // cache so the add action can pass it on.
        String scrModelId = this.getView().getFormShowParameter().getCustomParam(KEY_SCR_BUSMODEL_ID).toString();
        this.getPageCache().put(KEY_SCR_BUSMODEL_ID, scrModelId);
        refreshData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ADD_NEW:
                // getModelId returns 0 when neither the cache nor the model field holds a model,
                // and that blocks adding.
                long modelId = this.getModelId();
                if(modelId == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "TargetSchemeDimMapperListPlugin_0", "epm-eb-formplugin"));
                    break;
                }
                //map的容量是16，因为该map只有两个参数，暂时设置为16，因为16代表的是默认的hash表的大小
                Map<String,Object> params = new HashMap<>(16);
                params.put("KEY_MODEL_ID",modelId);
                //源业务模型id
                params.put(KEY_SCR_BUSMODEL_ID,this.getPageCache().get(KEY_SCR_BUSMODEL_ID));
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("bgm_targetschemedimmapper");
                parameter.setCustomParams(params);
                parameter.setCaption(ResManager.loadKDString("维度承接映射新增", "TargetSchemeDimMapperListPlugin_1", "epm-eb-formplugin"));

                parameter.setBillStatus(BillOperationStatus.ADDNEW);
                XKMerge.setMainNewTabPage(getView(),parameter,getBizAppId());
                // The "tblnew" action id makes closedCallBack reload the list when the add form
                // closes.
                CloseCallBack closeCallBack = new CloseCallBack(this,"tblnew");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);

                writeLog("view", new MultiLangEnumBridge("新增", "TargetSchemeDimMapperListPlugin_9", "epm-eb-formplugin"), new MultiLangEnumBridge("新增成功", "TargetSchemeDimMapperListPlugin_10", "epm-eb-formplugin"));
                break;
            case MODIFY :
                BillList bl = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection sRows = bl.getSelectedRows();
                // Editing needs exactly one selected row. For example, zero or two selected rows
                // show the tip and stop.
                if (sRows.size()!=1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行修改。", "TargetSchemeDimMapperListPlugin_2", "epm-eb-formplugin"));
                    return;
                }
                Object pkId = ((BillList) this.getView().getControl("billlistap")).getSelectedRows().get(0).getPrimaryKeyValue();
                modify(pkId);

                writeLog("update", new MultiLangEnumBridge("修改", "TargetSchemeDimMapperListPlugin_11", "epm-eb-formplugin"), new MultiLangEnumBridge("修改成功", "TargetSchemeDimMapperListPlugin_12", "epm-eb-formplugin"));
                break;
            case DEL :

                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "TargetSchemeDimMapperListPlugin_4", "epm-eb-formplugin"));
                    return;
                }
                // The reference check and the canDel flag are worked out from the first selected
                // row's primary key, which is cast to long.
                long primaryKeyValue = (long)selectedRows.get(0).getPrimaryKeyValue();
                List<String> schemeNameList = null;
                try {
                    schemeNameList = checkTargetSchemeRecord(primaryKeyValue);
                    // A successful check removes any canDel flag left over from an earlier delete
                    // attempt.
                    getPageCache().remove("canDel");
                }catch(KDBizException e) {
                    ErrorCode errorCode = e.getErrorCode();
                    // The del_500 code is raised by checkTargetSchemeRecord when the target
                    // business model id cannot be read. That case counts as unreferenced and sets
                    // canDel, which lets delMapping remove enabled rows too. Any other business
                    // exception is rethrown.
                    if(errorCode!=null && errorCode.getCode().equals("del_500")) {
                        schemeNameList = Collections.emptyList();
                        getPageCache().put("canDel", "1");
                    }else {
                        throw e;
                    }
                }

                // When schemes reference the mapping, their names are joined with commas (for
                // example "S1,S2") into the warning text. Both prompts use DEL_CALLBACK, so a Yes
                // on either one leads to delMapping.
                if (CollectionUtils.isNotEmpty(schemeNameList)) {
                    String schemeNameStr = String.join(",", schemeNameList);
                    getView().showConfirm(ResManager.loadResFormat("目标下达方案：%1，使用了维度承接映射的目标测算和承接业务模型组合，删除可能会影响相关的目标分解功能，确认删除？","TargetSchemeDimMapperListPlugin_7","epm-eb-formplugin",schemeNameStr), MessageBoxOptions.YesNo,new ConfirmCallBackListener(DEL_CALLBACK));
                } else {
                    getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？", "TargetSchemeDimMapperListPlugin_5", "epm-eb-formplugin"), MessageBoxOptions.YesNo,new ConfirmCallBackListener(DEL_CALLBACK));
                }

                break;
            case REFRESH:
                refreshData();
                break;
            default:
                break;

        }
    }

    /**
     * Loads the mapping and reads its source and target business models. It then queries target
     * scheme records in the current model whose scheme uses the source model and whose own bizctrl
     * is the target model, and returns one scheme name per record, duplicates included. An empty
     * list means nothing references the mapping.
     */
    private List<String> checkTargetSchemeRecord(long primaryKeyValue) {
        //校验是否被目标下达方案引用，返回引用的方案名称
        DynamicObject dimMapper = BusinessDataServiceHelper.loadSingle(primaryKeyValue,"bgm_targetschemedimmapper");
        DynamicObject scrBussModel = (DynamicObject) dimMapper.get("scrbussmodel");
        // The source model id is read outside the try block, so a failure here propagates
        // unchanged instead of becoming del_500.
        long scrBussModelId = scrBussModel.getLong("id");
        DynamicObject tarBussModel = (DynamicObject) dimMapper.get("tarbussmodel");

        long tarBussModelId = 0;
        // Any exception while reading the target model id, such as the reference no longer
        // resolving, is turned into a KDBizException with code del_500. The delete action
        // recognises that code.
        try {
            tarBussModelId = tarBussModel.getLong("id");
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("del_500",ResManager.loadKDString("对应的业务模型已经被删除，请联系管理员。", "TargetSchemeDimMapperListPlugin_16", "epm-eb-formplugin")));
        }

        QFilter model = new QFilter("model","=", getModelId());
        QFilter businessModel = new QFilter("targetscheme.bizctrl","=", scrBussModelId);
        QFilter bizCtrl  = new QFilter("bizctrl","=", tarBussModelId);
        String selectFields = "targetscheme.name,desc";
        DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord", selectFields, new QFilter[]{model, businessModel, bizCtrl});
        return records.stream().map(e -> e.getString("targetscheme.name")).collect(Collectors.toList());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field gets the extra filter. The control's existing filters are combined
        // with ModelUtil's model filter, and an empty list is used when the control has none.
        if ("model" .equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = this.<BasedataEdit>getControl("model").getQFilters();
            if(qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The property name is compared ignoring case. A cleared field stores null under
        // KEY_MODEL_ID, while a chosen model caches its id and drops the source business model id,
        // which belonged to the previous model. Either way the list is reloaded.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if(obj == null) {
                this.getPageCache().put("KEY_MODEL_ID", null);
            }
            if (obj instanceof DynamicObject) {
                long modelId = ((DynamicObject) obj).getLong("id");
                this.getPageCache().put("KEY_MODEL_ID", Long.toString(modelId));
                this.getPageCache().remove("KEY_SCR_BUSMODEL_ID");
            }
            refreshData();
        }
    }

    protected void refreshData() {
        BillList billList = this.getControl("billlistap");
        // Clearing both the selected-row collection and the control selection before reloading
        // stops MODIFY, DEL or hyperlink handling from using rows from the old result.
        billList.getSelectedRows().clear();
        billList.clearSelection();
        billList.refreshData();
    }


    @Override
    public Long getModelId() {
        // Resolution order is the cached KEY_MODEL_ID first, then the model field value, and 0
        // when neither yields an id.
        long modelId = 0;
        String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        }else if (this.getModel().getProperty("model") != null) {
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
        // Only the add and edit forms opened by this page trigger a reload when they close.
        if(ADD_NEW.equals(key) || MODIFY.equals(key)){
            refreshData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Deletion runs only when the delete prompt is closed with the Yes result.
        if (DEL_CALLBACK.equals(callBackId) && YES.equals(evt.getResultValue())) {
            delMapping();
        }
    }

    private void delMapping() {
        Set<Long> mappingIds = new HashSet<>(16);
        Set<Object> delete = new HashSet<>(16);
        Set<Long> queryId = new HashSet<>(16);

        // These numbers feed the failure and success notifications and log messages.
        List<String> noDelNumber = new ArrayList<>(16);//删除失败的编号集合
        List<String> delNumber = new ArrayList<>(16);//删除成功的编号集合

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // This empty object is only used to supply the entity type for DeleteServiceHelper.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bgm_targetschemedimmapper");
        for (Object primaryKeyValue : primaryKeyValues) {
            queryId.add((Long) primaryKeyValue);
        }
        // canDel is set only by the del_500 path in itemClick, and it overrides the enabled-status
        // block below.
        String canDelStr = getPageCache().get("canDel");
        boolean canDel = org.apache.commons.lang3.StringUtils.isNotBlank(canDelStr);

        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bgm_targetschemedimmapper","id,model,number,usestatus",
                new QFilter[]{new QFilter("id", "in", queryId)},null)){
            if (ds != null) {
                // Each selected id is checked here. An enabled row (usestatus true) is skipped
                // unless canDel is set. For example, three selected rows with one enabled and no
                // flag give two deletions and one number in the failure tip.
                while (ds.hasNext()) {
                    Row row = ds.next();
                    if(row.getBoolean("usestatus") && !canDel) {
                        noDelNumber.add(row.getString("number"));
                        continue;
                    }
                    delete.add(row.get("id"));
                    delNumber.add(row.getString("number"));
                }
            }
        }

        // The failure tip stays up for 5000 ms, and the log lists the blocked numbers joined with
        // commas together with the reason text.
        if(noDelNumber.size() != 0) {
            String message = ResManager.loadKDString("启用状态的维度承接映射不允许删除。", "TargetSchemeDimMapperListPlugin_6", "epm-eb-formplugin");
            getView().showTipNotification(message, 5000);
            writeLog(null, "delete", new MultiLangEnumBridge("删除", "TargetSchemeDimMapperListPlugin_13", "epm-eb-formplugin"),new MultiLangEnumBridge("编号“%1$s”删除失败，%2$s。", "TargetSchemeDimMapperListPlugin_15", "epm-eb-formplugin"),
                    new String[]{org.apache.commons.lang3.StringUtils.join(noDelNumber, ","),message}, false);
        }
        // Deletion and the success message happen only if at least one row passed the status
        // check, and the success log lists those numbers.
        if(delete.size() != 0) {
            DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), delete.toArray());
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
            String message = ResManager.loadKDString("删除成功", "TargetSchemeDimMapperListPlugin_8", "epm-eb-formplugin");
            getView().showSuccessNotification(message);
            writeLog(null, "delete", new MultiLangEnumBridge("删除", "TargetSchemeDimMapperListPlugin_13", "epm-eb-formplugin"),new MultiLangEnumBridge("编号：%1$s，删除成功。", "TargetSchemeDimMapperListPlugin_14", "epm-eb-formplugin"),
                    new String[]{org.apache.commons.lang3.StringUtils.join(delNumber,",")});
        }
        // The list is reloaded even when nothing was deleted, so the selection is cleared.
        refreshData();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        BillList bl = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection sRows = bl.getSelectedRows();
        // Opens the last entry of the selection collection for editing.
        Object pkId = ((BillList) this.getView().getControl("billlistap")).getSelectedRows().get(sRows.size() - 1).getPrimaryKeyValue();
        modify(pkId);
    }
    /**
     * Runs the same reference check as delete, so a del_500 exception from it reaches the caller
     * here. The edit form receives quoteFlag "1" when schemes use the mapping and "0" otherwise,
     * along with the pkId as a string and the current model id.
     */
    private void modify(Object pkId) {
        long primaryKeyValue = (long)pkId;
        List<String> schemeNameList = checkTargetSchemeRecord(primaryKeyValue);
        Map<String,Object> openParameter = new HashMap<>(16);
        openParameter.put("formId","bgm_targetschemedimmapper");
        openParameter.put("pkId", String.valueOf(pkId));
        openParameter.put("KEY_MODEL_ID",getModelId());
        if (CollectionUtils.isNotEmpty(schemeNameList)) {
            openParameter.put("quoteFlag", "1");
        }else {
            openParameter.put("quoteFlag", "0");
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(OperationStatus.EDIT);
        XKMerge.setMainNewTabPage(getView(),formShowParameter,getBizAppId());
        // The "tblmod" action id equals MODIFY, so closing the edit form reloads the list.
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"tblmod"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy search results for the base data field are rewritten by the shared control-model
        // helper.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

}
