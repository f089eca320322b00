/*
 * Drives a modal picker that lists a model's business-model dimensions not yet in a dataset, and
 * returns the rows the user selects to the opening form. afterCreateNewData copies the opening
 * parameters into the page cache, and later steps read model, dims, dataset and the CUR_DIMS count
 * from there. Pressing the confirm button checks the selection against a dimension ceiling, and
 * asks for confirmation if a budget template already uses the dataset. It then either returns the
 * selection directly or, when accounts shared with other datasets lack the new dimensions, first
 * opens a modal handling page. closedCallBack receives that page's result and returns it together
 * with the selection.
 */
package kd.epm.eb.formplugin.dataset;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

public class DimensionSelect extends AbstractFormPlugin {

    /**
     * Page-cache key holding how many dimensions the dataset already counts toward the limit,
     * including the account dimension; queryDimension writes it only when existdims was supplied.
     */
    private static final String CUR_DIMS = "curDims";
    private static final String BTN_SURE = "btnsure";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes toolbar clicks to itemClick, where the close and btnsure keys are handled.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelId = (String)formShowParameter.getCustomParam("model");
        String dims = (String)formShowParameter.getCustomParam("existdims");
        String dataset = (String)formShowParameter.getCustomParam("dataset");
        String bizModelId = (String)formShowParameter.getCustomParam("bizId");

        // Without a model the cache stays empty and the entry is left blank; dims must be cached
        // before initEntryEntity runs because queryDimension reads it back from the page cache.
        if(modelId != null){
            getPageCache().put("model", modelId);
            getPageCache().put("dims", dims);
            getPageCache().put("dataset", dataset);
            getPageCache().put("bizModelId", bizModelId);
            this.initEntryEntity(modelId, getModel(),bizModelId);
        }
    }

    private void initEntryEntity(String modelId,IDataModel dataModel,String bizId){
        List<Dimension> dims = this.queryDimension(modelId,bizId);
        // An empty result leaves any existing entry rows in place instead of clearing them.
        if(dims == null || dims.size() == 0){
            return;
        }
        dataModel.deleteEntryData("entryentity");
        dataModel.batchCreateNewEntryRow("entryentity", dims.size());
        for(int i = 0; i<dims.size(); i++){
            Dimension dimension = dims.get(i);
            // The number field is filled with the dimension id; getEntryEntityRows later reads it
            // back as an object carrying both id and number.
            dataModel.setValue("number", dimension.getId(),i);
            dataModel.setValue("name",dimension.getName(),i);
            dataModel.setValue("shortnumber",dimension.getShortNumber(),i);
            Boolean isSys = dimension.isPreset();
            String isSysPreset = "0";
            // Preset dimensions are flagged with the string "1", all others with "0".
            if(isSys){ isSysPreset = "1";}
            dataModel.setValue("issysdimension",isSysPreset,i);
        }
        getView().updateView("entryentity");
    }

    private List<Dimension> queryDimension(String modelId,String bizId){
        String dims = getPageCache().get("dims");
        List<String> list = new ArrayList<>();
        if(dims != null){
            // Excluded numbers are the existing dataset dimensions plus the account dimension, so
            // the stored count includes the account; for example, five deserialized numbers give a
            // list of six and CUR_DIMS becomes "6".
            list.addAll((Collection<? extends String>)SerializationUtils.deSerializeFromBase64(dims));
            list.add(SysDimensionEnum.Account.getNumber());
            getPageCache().put(CUR_DIMS, String.valueOf(list.size()));
        }

        Long model = IDUtils.toLong(modelId);
        if (IDUtils.isNull(model)) {
            return new ArrayList<>();
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(model);
        if (orCreate == null) {
            return new ArrayList<>();
        }
        List<Dimension> dimensionList = orCreate.getDimensionListByBusModel(IDUtils.toLong(bizId));

        if(CollectionUtils.isEmpty(dimensionList)){
            return new ArrayList<>();
        }

        List<Dimension> dimlist = new ArrayList<>();
        for(Dimension dimension : dimensionList){
            // Only dimensions whose number is not already excluded are offered, in the business
            // model's order.
            if(!list.contains(dimension.getNumber())){
                dimlist.add(dimension);
            }
        }
        return dimlist;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The close branch does not return, but the key cannot also equal btnsure, so the block
        // below is skipped.
        if("close".equals(key)) {
            getView().close();
        }

        if(BTN_SURE.equals(key)){

            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            if(rows == null || rows.length == 0){
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DimensionSelect_0", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // CUR_DIMS is missing when the form was opened without existdims, so no remaining
            // capacity can be computed.
            if(getPageCache().get(CUR_DIMS) == null){
                getView().showTipNotification(ResManager.loadKDString("数据集维度不存在。", "DimensionSelect_5", "epm-eb-formplugin", new Object[0]));
                return;
            }

            int existCount = Integer.parseInt(getPageCache().get(CUR_DIMS));
            int maxDimSize = 17;

            // The ceiling starts at 17 and is raised only when this parameter equals the SHA-512
            // hex digest of a string built from the parameter name, the current account id and the
            // candidate size 20 or 23; any other value keeps 17.
            String _maxDimSize = BgParamUtils.loadStringParam("DATASET_MAX_DIM_SIZE");
            if(StringUtils.isNotEmpty(_maxDimSize)){
                String twenty = "DATASET_MAX_DIM_SIZE!" + RequestContext.get().getAccountId() + '!' + 20;
                if(StringUtils.equals(_maxDimSize, Hashing.sha512().hashString(twenty, StandardCharsets.UTF_8).toString())){
                    maxDimSize = 20;
                }else {
                    String twenty_three = "DATASET_MAX_DIM_SIZE!" + RequestContext.get().getAccountId() + '!' + 23;
                    if(StringUtils.equals(_maxDimSize, Hashing.sha512().hashString(twenty_three, StandardCharsets.UTF_8).toString())){
                        maxDimSize = 23;
                    }
                }
            }

            // Example: with CUR_DIMS 6 and the default ceiling 17, allowAddCount is 11, so
            // selecting 12 rows is rejected and the tip reports 17, 11 and 12.
            int allowAddCount = maxDimSize - existCount;
            if(rows.length > allowAddCount){
                getView().showTipNotification(
                        ResManager.loadResFormat("数据集最多允许选择“%1”个维度，当前已选%3个，可选%2个。", "DimensionSelect_1", "epm-eb-formplugin", new Object[]{maxDimSize, allowAddCount, rows.length}), 3000
                );
                return;
            }

            // Passing every check moves on to the template check, which either returns data at
            // once or waits for confirmCallBack.
            validateTemplate();
        }
    }

    // 校验是否存在预算模板
    private void validateTemplate() {
        Object model = getView().getFormShowParameter().getCustomParam("model");
        String dataset = getPageCache().get("dataset");

        // Both the model parameter and the cached dataset must parse as longs; an existing
        // template row for that model and dataset pair triggers the confirmation instead of
        // returning immediately.
        QFilter filter = new QFilter("model", "=", Long.parseLong(model.toString()));
        filter.and(new QFilter("dataset", "=", Long.parseLong(dataset)));
        boolean exists = QueryServiceHelper.exists("eb_templateentity", filter.toArray());
        if (!exists) {
            this.setReturnData();
        } else {
            String msg = ResManager.loadKDString("预算模板已存在，添加维度后，会自动在模板中补充该维度，且维度不允许删除，请确认。", "DimensionSelect_6", "epm-eb-formplugin", new Object[0]);
            String title = ResManager.loadKDString("数据集引用校验。", "DimensionSelect_7", "epm-eb-formplugin", new Object[0]);
            // The callback id ties the dialog's answer to the branch in confirmCallBack.
            ConfirmCallBackListener callbackListener = new ConfirmCallBackListener("dataset_callback");
            getView().showConfirm(title, msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callbackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("dataset_callback".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only a result whose value equals Yes continues; any other answer leaves the picker
            // open with its selection.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // 点击是
                this.setReturnData();
            }
        }
    }

    // 返回数据给父页面
    private void setReturnData() {
        //判断维度中是否存在科目主档维度
        Long datasetId = 0l;
        // Without a cached dataset id the account lookups use 0.
        if(getPageCache().get("dataset") != null){
            datasetId = Long.valueOf(getPageCache().get("dataset"));
        }
        // A dataset with no account member tree rows has no linked accounts to check, so the
        // selection is returned at once under action id addDimensionNoDeal, which the parent's
        // close callback receives.
        if(!existAccount(datasetId)){
            getView().getFormShowParameter().getCloseCallBack().setActionId("addDimensionNoDeal");
            setReturnDataToParent();
            getView().close();
            return;
        }

        if(existNeedDeal(datasetId)){
            //存在需要处理的
            openDealPage();
        }else{
            //不需要处理弹出关闭
            getView().getFormShowParameter().getCloseCallBack().setActionId("addDimensionNoDeal");
            setReturnDataToParent();
            getView().close();
        }
    }

    private boolean existAccount(Long datasetid) {
        boolean isExist = QueryServiceHelper.exists("epm_accountmembertree", new QFilter[]{
                new QFilter("dataset","=", datasetid),
        });
        return isExist;
    }

    private boolean existNeedDeal(Long datasetid) {
        // Returns true when some other dataset, holding accounts related to this dataset's
        // accounts, lacks at least one selected dimension number.
        List<String> addDimNumber = new ArrayList<>(getEntryEntityRows().values());
        List<Long> accountIds = new ArrayList<>();
        List<String> dimnumber = new ArrayList<>();
        QFilter qFilter = new QFilter("dataset","=", datasetid);
        DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id", new QFilter[]{qFilter});
        for(DynamicObject account : accounts){
            accountIds.add(account.getLong("id"));
        }

        // Account members in other datasets whose relatedaccount points at one of this dataset's
        // accounts mark those datasets as sharing accounts with this one.
        QFilter datasetQf = new QFilter("dataset","!=", datasetid);
        QFilter accountQf = new QFilter("relatedaccount","in", accountIds);
        DynamicObject[] relateAccount = BusinessDataServiceHelper.load("epm_accountmembertree", "id,name,number,dataset",new QFilter[]{datasetQf, accountQf});
        Set<DynamicObject> datasets = new HashSet<>();
        for (DynamicObject dynamicObject : relateAccount) {
            DynamicObject dataset = dynamicObject.getDynamicObject("dataset");
            if(dataset != null){
                datasets.add(dataset);
            }
        }
        for (DynamicObject dynamicObject : datasets) {
            // The list is reused for each dataset, so it is cleared before that dataset's
            // dimension numbers are collected.
            dimnumber.clear();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                dimnumber.add(object.getString("datasetdim.number"));
            }
            // Example: selected numbers A and B checked against a dataset holding only A fail
            // containsAll, so handling is needed and the scan stops.
            if(!dimnumber.containsAll(addDimNumber)){
                //需要处理
                return true;
            }
        }

        return false;
    }

    private void openDealPage(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("model",getPageCache().get("model"));
        Map<Long, String> dims = getEntryEntityRows();
        // The selection is passed as a Base64-serialized map of dimension id to number, the same
        // form setReturnDataToParent returns.
        formShowParameter.setCustomParam("dims", SerializationUtils.serializeToBase64(dims));
        formShowParameter.setCustomParam("dataset",getPageCache().get("dataset"));
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_dealrelate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dealpage action id is what closedCallBack matches to finish the flow.
        CloseCallBack closeCallBack = new CloseCallBack(this, "dealpage");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    private void setReturnDataToParent(){
        Map<Long, String> dims = getEntryEntityRows();
        getView().returnDataToParent(SerializationUtils.serializeToBase64(dims));
    }

    private Map<Long, String> getEntryEntityRows(){
        EntryGrid eg = (EntryGrid)this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        // Rows come from the grid's current selection on every call, so the result reflects
        // whatever is selected when it runs, including after the handling page closes.
        Map<Long, String> dimMaps=new HashMap<>(rows.length);
        for(int row : rows){
            DynamicObject dynamicObject = (DynamicObject)getModel().getValue("number",row);
            // Each row's id and number come from the object stored in the number field, keyed by
            // id.
            dimMaps.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        return dimMaps;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if("dealpage".equals(key)){
            Object data = closedCallBackEvent.getReturnData();
            // A null return, such as closing the handling page without data, leaves the picker
            // open.
            if(data == null){
                return;
            }
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)data;
            // The parent receives a one-entry map whose key is the selected id-to-number map and
            // whose value is the handling page's collection, not the Base64 string used on the
            // other paths.
            Map<Map<Long, String>,DynamicObjectCollection> dMap = new HashMap<>();
            dMap.put(this.getEntryEntityRows(),dynamicObjects);
            getView().returnDataToParent(dMap);
            getView().close();
        }

    }
}
