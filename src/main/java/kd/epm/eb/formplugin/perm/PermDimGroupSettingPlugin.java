/*
 * Edits, for one model, the dimension groups that control member permissions, one entry row per
 * named group of dimensions chosen through an F7 list. Picks of two to four dimensions are stored
 * in model order. Confirming rejects duplicate row names and any two rows sharing two or more
 * dimensions. It then compares the rows with the stored groups, and if a changed or removed group
 * already holds data permission records, it asks Yes/No. The short numbers of those groups are
 * kept in the page cache. saveData deletes their records, bumps their permission version and saves
 * the entity in one transaction, then logs added and removed groups, returns "ok" to the parent
 * and closes.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * 维度组合设置 主数据
 */
public class PermDimGroupSettingPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, CommonMethod {

    /**
     * Used as the entry's dimension field, the property whose F7 is intercepted, and the action id
     * of that F7's close callback.
     */
    private static final String dimGroupKey = "dimgroup";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the "modelId" custom parameter of the opening form; a new record
        // is bound to it.
        this.getModel().setValue("model",getModelId());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //重新排列维度
        List<Dimension> dimensionList = this.getIModelCacheHelper().getDimensionList();
        // Maps dimension id to its sequence; a dimension missing from the map sorts as 0, ahead of
        // any positive sequence.
        Map<Long, Integer> dimSeqMap = dimensionList.stream().collect(Collectors.toMap(BaseCache::getId, BaseCache::getSeq));
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                .forEach(row->{
                    // Reorders each row's dimensions in place by model sequence, e.g. seqs A=3,
                    // B=1 turn a row [A, B] into [B, A].
                    row.getDynamicObjectCollection(dimGroupKey).sort((obj1,obj2)->{
                        Long dimId1 = obj1.getLong("fbasedataid_id");
                        Long dimId2 = obj2.getLong("fbasedataid_id");
                        return Integer.compare(dimSeqMap.getOrDefault(dimId1,0),dimSeqMap.getOrDefault(dimId2,0));
                    });
                });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_sure"});
        this.addF7SelectListener(this, new String[]{dimGroupKey});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Validation runs only for btn_sure; true means a tip or a confirm box is already showing,
        // so saving stops here and, on the confirm path, resumes in confirmCallBack.
        boolean isCancel = "btn_sure".equals(key)  && checkCancelBeforeSave();
        if(isCancel){
            return;
        }
        if("btn_sure".equals(key)){
            saveData();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (dimGroupKey.equals(propName)) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            setDimGroupFilter(showParameter);
        }
    }

    private void setDimGroupFilter(ListShowParameter showParameter) {
        showParameter.getListFilterParameter().setFilter(
                new QFilter("model", "=", this.getModelId()));
        // Limits the list to the dimensions the permission util reports as permission-controlled
        // for this model.
        List<Long> dimIds = DimMembPermUtil.getPermControlDim(this.getModelId()).stream().map(BaseCache::getId).collect(Collectors.toList());
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",dimIds));
        // The close callback returns the picked rows under action id "dimgroup", which
        // closedCallBack hands to fillBackDimGroup.
        showParameter.setCloseCallBack(new CloseCallBack(this, dimGroupKey));
    }

    public Long getModelId() {
        // Null when the opener passed no "modelId".
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

    }

    /**
     * 保存前的校验
     */
    private boolean checkCancelBeforeSave() {
        // Returns true to cancel saving; names are checked per row before its dimensions, and each
        // row is compared only with the rows before it.
        DynamicObjectCollection entryRows = getModel().getEntryEntity("entryentity");

        List<Set<String>> allDimNumsOnGroup = new ArrayList<>(16);
        // Row numbers are 1-based because they appear in user messages.
        int currentRowIndex = 1;
        //维度编号和名称的对应关系
        Map<String,String> dimNumNameMap = new HashMap<>(16);
        for (Dimension dimension : this.getIModelCacheHelper().getDimensionList()) {
            dimNumNameMap.put(dimension.getNumber(),dimension.getName());
        }

        Map<String,Integer> nameMap = new HashMap<>(16);
        for (DynamicObject row : entryRows) {
            DynamicObjectCollection dims = row.getDynamicObjectCollection(dimGroupKey);
            Set<String> dimNums = new HashSet<>(dims.size());
            String name = row.getString("dimgroupname");
            //各行的名称不可重复
            Integer nameIndex = nameMap.put(name,currentRowIndex);
            if(nameIndex != null){
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的名称重复。","PermDimGroupSettingPlugin_6", "epm-eb-formplugin",nameIndex,currentRowIndex));
                return true;
            }
            for (DynamicObject dim : dims) {
                DynamicObject dimObj = dim.getDynamicObject("fbasedataid");
                dimNums.add(dimObj.getString("number"));
            }
            //不得有多组含有两个及以上相同的维度

            int refRowIndex = 1;
            // Two rows may share one dimension but not two or more, e.g. an earlier {A,B,C} and
            // the current {B,C,D} share B and C, so the row is rejected and both names are listed.
            for (Set<String> numbers : allDimNumsOnGroup) {
                List<String> dimNames = new LinkedList<>();
                for (String dimNum : dimNums) {
                    if(numbers.contains(dimNum)){
                        dimNames.add(dimNumNameMap.get(dimNum));
                    }
                }
                if(dimNames.size() > 1){
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的维度都包含“%3”，不允许设置多个包含两个及以上相同维度的组合",
                            "PermDimGroupSettingPlugin_2","epm-eb-formplugin",  refRowIndex, currentRowIndex,  String.join(",",dimNames)));
                    return true;
                }
                refRowIndex++;
            }
            allDimNumsOnGroup.add(dimNums);
            currentRowIndex++;
        }
        // Reached only when every row passed; the outcome depends on whether stored permissions
        // would be affected.
        return checkChange(allDimNumsOnGroup);
    }
    //校验新配置的维度组合是否造成原有权限的失效
    private boolean checkChange(List<Set<String>> allDimNumsOnNewGroup) {

        List<PermDimGroup> oldPermGroup = DimMembPermUtil.getPermControlDimGroup(this.getModelId());

        // With no stored groups there are no records to lose, and the cache of short numbers is
        // left as it is.
        if(oldPermGroup.isEmpty()){
            return false;
        }
        //数据权限对应的维度组合短编码
        Map<String,PermDimGroup> changedGroup = new HashMap<>(16);

        // An old group is unchanged only if some new row holds all its dimensions and has the same
        // count, i.e. the same set; old {A,B} against new {A,B,C} counts as changed.
        for (PermDimGroup dimGroup : oldPermGroup) {
            boolean hasDim = false;
            // 原有的每个维度都在新的某个维度组合中找到并且新组合的维度个数相同，则该组合未变化
            out:
            for (Set<String> dimNums : allDimNumsOnNewGroup) {
                for (BasedataPojo dimObj : dimGroup.getDimGroup()) {
                    if(!dimNums.contains(dimObj.getNumber())){
                        // A missing dimension skips straight to the next new row.
                        continue out;
                    }
                }
                if (dimNums.size() == dimGroup.getDimGroup().size()) {
                    hasDim = true;
                    break;
                }
            }
            if(hasDim){
                continue;
            }
            changedGroup.put(dimGroup.getDimShortNumStr(),dimGroup);
        }
        if(changedGroup.size() > 0){
            //是否包含数据权限
            Set<String> dimShortNumStrWithData = MembPermRecordUtil.getDimShortNumStrWithData(this.getModelId(),null,changedGroup.keySet(),null, PermGroupEnum.DATA);
            if(dimShortNumStrWithData != null && dimShortNumStrWithData.size() > 0){
                String groupNames = changedGroup.values().stream().filter(group -> dimShortNumStrWithData.contains(group.getDimShortNumStr()))
                        .map(PermDimGroup::getName).collect(Collectors.joining(","));
                //维度组合：%1，已经存在权限记录，修改或删除维度组合后，权限记录将被清除，是否继续？
                this.getView().showConfirm(ResManager.loadResFormat("维度组合：%1，已经存在权限记录，修改或删除维度组合后，权限记录将被清除，是否继续？","PermDimGroupSettingPlugin_3","epm-eb-formplugin",groupNames)
                        , MessageBoxOptions.YesNo, new ConfirmCallBackListener("delChangeDimGroup"));
                // Cached so that saveData, run after Yes, deletes records for exactly these short
                // numbers; returning true holds the save until the user answers.
                this.getOrCache2DelShortNumStrs(dimShortNumStrWithData);
                return true;
            }
        }
        // Stores an empty set so a list cached by an earlier confirm is not used by this save.
        this.getOrCache2DelShortNumStrs(Collections.emptySet());
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if("delChangeDimGroup".equals(callBackId)){
            // Answering No leaves the form open and unsaved.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.saveData();
            }
        }

    }

    private void saveData() {
        //需要清除权限记录的维度组合编码
        Set<String> toDelShortNumStrs = this.getOrCache2DelShortNumStrs(null);
        // Record deletion, version update and the entity save share this transaction, so a failed
        // save also undoes the deletions.
        try (TXHandle tx = TX.required("saveData: PermDimGroup")) {
            try {
                //旧的维度组合信息
                List<PermDimGroup> oldPermGroup = DimMembPermUtil.getPermControlDimGroup(this.getModelId());


                // Finds the main DATA permission records for the cached short numbers, which are
                // then deleted.
                Set<Long> mainIds = MembPermRecordUtil.getMainRecordIdByDims(this.getModelId(),toDelShortNumStrs, PermGroupEnum.DATA);

                //有权限记录，则删除
                MembPermRecordUtil.delPermRecord(null,mainIds);

                DimMembPermVerHelper.updateVer4DimShortNums(toDelShortNumStrs,this.getModelId(),true);

                OperateOption op = OperateOption.create();
                // Saves the whole current data entity through the "save" operation of
                // eb_permdimgroup.
                OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                        "eb_permdimgroup", new DynamicObject[]{this.getModel().getDataEntity(true)}, op);

                if (!operationResult.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    // A single error is shown as a tip; several are joined one per line in a
                    // message box.
                    if (allErrorOrValidateInfo.size() == 1) {
                        this.getView().showTipNotification(allErrorOrValidateInfo.get(0).getMessage());
                    } else {
                        List<String> allMessage = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                        this.getView().showMessage(ResManager.loadKDString("保存失败", "PermDimGroupSettingPlugin_4", "epm-eb-formplugin", new Object[0])
                                ,String.join("\n",allMessage), MessageTypes.Default);
                    }
                    // Rolls back the deletions, and the early return keeps the form open.
                    tx.markRollback();
                    return;
                }

                // Read again after the save so the log can compare stored groups before and after.
                List<PermDimGroup> newPermGroup = DimMembPermUtil.getPermControlDimGroup(this.getModelId());

                this.addOpLog(oldPermGroup, newPermGroup);
            } catch (Throwable ex) {
                // Any failure rolls back and is rethrown, so the form is not closed.
                tx.markRollback();
                throw ex;
            }
        }

        // Reached only after a successful commit: the model is marked unchanged, "ok" goes to the
        // parent, and the form closes.
        this.getModel().setDataChanged(false);
        this.getView().returnDataToParent("ok");
        this.getView().close();
    }

    //添加操作日志
    private void addOpLog(List<PermDimGroup> oldPermGroup, List<PermDimGroup> newPermGroup) {
        // Runs inside the save transaction; exceptions here are caught and dropped so logging
        // cannot reach the rollback in saveData.
        try{
            // Old groups keyed by short number; the loop removes each one still present, so what
            // remains was deleted.
            Map<String,String> oldGroupMap = oldPermGroup.stream().collect(Collectors.toMap(PermDimGroup::getDimShortNumStr,PermDimGroup::getName));
            StringBuilder newGroupStr = new StringBuilder();
            for (PermDimGroup group : newPermGroup) {
                // A null from remove means the short number is new, e.g. old {x:G1, y:G2} and new
                // {y, z:G3} give added "G3," and deleted "G1".
                if(oldGroupMap.remove(group.getDimShortNumStr()) == null){
                    newGroupStr.append(group.getName()).append(',');
                }
            }
            String delGroupStr = String.join(",", oldGroupMap.values());
            String addGroupStr = "";
            String allGroupStr = "";
            // Picks the message by whether groups were added, deleted or both.
            if (newGroupStr.length() > 0 && oldGroupMap.size() > 0){
                //增加了维度组合“%1”，删除了维度组合“%2”
                allGroupStr = ResManager.loadResFormat("增加了维度组合“%1”，删除了维度组合“%2”","PermDimGroupSettingPlugin_10", "epm-eb-formplugin",newGroupStr,delGroupStr);
            }else if(newGroupStr.length() <= 0 && oldGroupMap.size() > 0){
                //删除了维度组合“%1”
                allGroupStr = ResManager.loadResFormat("删除了维度组合“%1”","PermDimGroupSettingPlugin_11", "epm-eb-formplugin",delGroupStr);
            }else if(newGroupStr.length() > 0 && oldGroupMap.size() <= 0){
                //增加了维度组合：%1。
                allGroupStr = ResManager.loadResFormat("增加了维度组合：%1。","PermDimGroupSettingPlugin_9", "epm-eb-formplugin",newGroupStr);
            }else {
                //用于没变化的情况
                allGroupStr = addGroupStr + delGroupStr;
            }

            // The model number and the change text fill the two placeholders of the operation
            // description.
            String modelNumber = this.getIModelCacheHelper().getModelobj().getNumber();
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("确定", "PermDimGroupSettingPlugin_7", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("对体系“%1$s”的授权维度组合%2$s的操作","PermDimGroupSettingPlugin_8","epm-eb-formplugin");
            OperationLogUtil.log(ApplicationTypeEnum.BGBD.getAppnum(), this.getModel().getDataEntityType().getName(), "", "",
                    opNameBridge, opDescBridge, modelNumber,allGroupStr);
        }catch (Exception ignored){

        }

    }

    /**
     * Null reads the set from page cache key "2DelShortNumStr", giving an empty set when nothing
     * is cached; a non-null set is written there and returned as given.
     */
    private Set<String> getOrCache2DelShortNumStrs(Set<String> dimShortNumStrs) {
        if(dimShortNumStrs == null){
            String cacheStr = this.getPageCache().get("2DelShortNumStr");
            if(notEmpty(cacheStr)){
                dimShortNumStrs = SerializationUtils.fromJsonString(cacheStr, Set.class);
            }else {
                dimShortNumStrs = new HashSet<>(1);
            }
        }else {
            this.getPageCache().put("2DelShortNumStr", SerializationUtils.toJsonString(dimShortNumStrs));
        }
        return dimShortNumStrs;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Return data is null when the F7 closes without a selection.
        if(dimGroupKey.equals(actionId) && closedCallBackEvent.getReturnData() != null){
            this.fillBackDimGroup((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
        }
    }

    public void fillBackDimGroup(ListSelectedRowCollection selectedRows) {
        // Two to four dimensions are required per group; any other count throws a business
        // exception and leaves the field unchanged.
        if (selectedRows.size() >= 2 && selectedRows.size() <= 4) {
            Set<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());

            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            //按维度列表的顺序回填
            List<Long> dimIds = new LinkedList<>();
            // Walking the model's dimension list keeps model order, e.g. picks D3 then D1 are
            // stored as [D1, D3].
            modelCacheHelper.getDimensionList().forEach(dimension->{
                if(pkIds.contains(dimension.getId())){
                    dimIds.add(dimension.getId());
                }
            });
            // Replaces the current row's dimension field with the chosen ids.
            this.getModel().setValue(dimGroupKey, dimIds.toArray());
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择2至4个维度。", "PermDimGroupSettingPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }
}
