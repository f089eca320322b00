/*
 * Drives the form where a user grants dimension-member data permissions (read, write,
 * data-permission inheritance) within a model and, where needed, a business control range
 * ("bizctrlrange"). It plugs into the base plugin's hooks: range edits go through the
 * condition-change handling, which clears the member grid and rebuilds the list of dimensions and
 * dimension groups. That list keeps only permission-controlled dimensions, and for non-root users
 * only the dimensions they may grant. Member pickers are limited to members the user holds GIVE
 * permission on. For non-root users, saved rows they cannot see are kept by merging them back into
 * the record on save. Values set by code are wrapped in setNoNeedResponseChange(true/false).
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.permission.policyUtils.LevelBreakCheck;
import kd.epm.eb.common.permission.policyUtils.PermDimCheck;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 维度成员数据权限
 **/
public class DimMembDataPermPlugin extends DimMembPermBasePlugin {

    /**
     * Key of the business-control-range F7 field, also matched as the property name in
     * dealPropChanged and beforeF7Select; getBizCtrlRangeId reads its id, where 0 means nothing
     * selected.
     */
    private static final String bizCtrlRange_key = "bizctrlrange";
    /**
     * Close-callback action ids for the two setting dialogs; closedCallBack matches them to
     * refresh the dimension list.
     */
    private static final String PermDimSetting_back = "PermDimSetting_back";
    private static final String PermDimGroupSetting_back = "PermDimGroupSetting_back";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the range field's F7 so beforeF7Select can restrict the range
        // list.
        addF7SelectListener(this, new String[]{bizCtrlRange_key});
    }

    @Override
    protected boolean selectedAllCondition() {
        boolean allSelected = super.selectedAllCondition();
        // The range only matters when the base conditions are all met and needCheckBCR() is true;
        // otherwise the base result stands unchanged.
        if(allSelected && needCheckBCR()){
            Long currentBusModelId = getBizCtrlRangeId();
            allSelected = currentBusModelId != 0;//0 表示未选择业务模型
        }
        return allSelected;
    }

    @Override
    public void dealPropChanged(PropertyChangedArgs e){
        super.dealPropChanged(e);
        String propName = e.getProperty().getName();
        // A range edit goes through the shared condition handling, which ends in
        // callConditionHandle; any other property ending in "_box" is a permission checkbox
        // column.
        if(bizCtrlRange_key.equals(propName)) {
            dealConditionChange(PermConditionType.BIZCTRLRANGE);
        }else if(propName.endsWith("_box")){
            dealPermValChange(e);
        }
    }

    @Override
    protected List<IMembPermSaveCheck> getChecktorList(){
        List<IMembPermSaveCheck> checktorList = super.getChecktorList();
        // PermDimCheck is placed at the head of the list and the GIVE level-break check at the
        // tail, around the base checks.
        checktorList.add(0, new PermDimCheck());
        checktorList.add(new LevelBreakCheck(DimMembPermType.GIVE));
        return checktorList;
    }

    /**
     * Keeps the checkboxes of one row consistent; only the first ChangeData is read, and its new
     * value is cast to boolean, so it must be a non-null Boolean. Unchecking read while write is
     * checked re-checks read and cancels. Checking write also checks read, but the change still
     * counts. Checking inheritance on a row with no real member unchecks it again and cancels.
     * Only a change that is not cancelled marks the record as changed.
     */
    private void dealPermValChange(PropertyChangedArgs changedArgs) {
        String propName = changedArgs.getProperty().getName();
        ChangeData changeData = changedArgs.getChangeSet()[0];
        boolean newPerm = (boolean) changeData.getNewValue();
        int index = changeData.getRowIndex();
        boolean cancel = false;
        if(DimMembPermType.READ.getBoxKey().equals(propName)){
            // 有写权限时不能取消读权限
            if(!newPerm) {
                boolean writePerm = (boolean) getModel().getValue(DimMembPermType.WRITE.getBoxKey(), index);
                if(writePerm) {
                    setHasReadPerm(index);
                    cancel = true;
                }
            }
        }else if(DimMembPermType.WRITE.getBoxKey().equals(propName)){
            if(newPerm) {
                setHasReadPerm(index);
            }
        }else if(DimMembPermType.DATAPERMEXTENDS.getBoxKey().equals(propName)){
            if(newPerm) {
                DynamicObject rowObj = getModel().getEntryRowEntity("memberentry", index);
                // The dimension count lets checkRowHasRealMember inspect each member column of the
                // row.
                if(!checkRowHasRealMember(rowObj, getCurrentDimNums().size())) {
                    setCheckBoxVal(propName, index, false);
                    cancel = true;
                }
            }
        }
        if(!cancel) {
            markRecordChanged(true);
        }
    }

    @Override
    protected void afterAddMember(DynamicObject currentRowObj, int rowIndex, int dimSize) {
        super.afterAddMember(currentRowObj, rowIndex, dimSize);
        // A row that only holds non-member items (for example property values) cannot carry
        // inheritance, so its box is cleared.
        if(!checkRowHasRealMember(currentRowObj, dimSize)) {
            getModel().setValue(DimMembPermType.DATAPERMEXTENDS.getBoxKey(), false, rowIndex);
        }
    }

    private void setHasReadPerm(int rowIndex){
        setCheckBoxVal(DimMembPermType.READ.getBoxKey(), rowIndex, true);
    }

    /**
     * Sets a checkbox between the no-response flags.
     */
    private void setCheckBoxVal(String boxKey, int rowIndex, boolean check){
        setNoNeedResponseChange(true);
        getModel().setValue(boxKey, check, rowIndex);
        setNoNeedResponseChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        switch (f7Key){
            case bizCtrlRange_key:
                b4SelectBCR(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the range F7 when checkModel() fails; otherwise it adds the model and permission
     * filters to the list's own filters.
     */
    private void b4SelectBCR(BeforeF7SelectEvent beforeF7SelectEvent) {
        if(!checkModel()){
            beforeF7SelectEvent.setCancel(true);
        }else{
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().addAll(getBizCtrlRanegFilter());
        }
    }

    /**
     * Ranges always belong to the current model; a user who is not the model manager sees only the
     * range ids on which they hold GIVE permission.
     */
    private List<QFilter> getBizCtrlRanegFilter(){
        Long modelId = getModelId();
        QFBuilder qb = new QFBuilder("model", "=", modelId);//只能选择体系下的
        // 只能选择有授权权限的，体系管理员可看全部
        if(!ModelServiceHelper.isModelManager(modelId)){
            qb.add("id", "in", getBCRIdsOnGivePerm(modelId));
        }
        return qb.toList();
    }

    @Override
    protected void rollbackCondition(PermConditionType conditionType) {
        super.rollbackCondition(conditionType);
        setNoNeedResponseChange(true);
        switch (conditionType){
            case BIZCTRLRANGE:
                Long lastBCRId = getLastBCRId();
                getModel().setValue(bizCtrlRange_key, lastBCRId);
                break;
            default:
                break;
        }
        setNoNeedResponseChange(false);
    }

    // 业务模型发生了变化，重新加载
    protected void dealBizCtrlRangeChange(){
        // 缓存
        Long bizCtrlRangeId = getBizCtrlRangeId();
        getOrCacheLastBCRId(bizCtrlRangeId);
        cleanMembEntry();
        // 获取权限维度 更新维度列表
        updateDimList(true);
        UserSelectUtil.saveUserSelectWhenBizModelChange(this.getView(), getLastModelId(), getLastBCRId());
    }

    @Override
    protected void dealCallBackAfterCheck(String actionKey){
        super.dealCallBackAfterCheck(actionKey);
        // After the PermDimCheck action has been handled, the grid is cleared and the list rebuilt
        // from scratch, and the record counts as unchanged.
        if("PermDimCheck".equals(actionKey)) {
            cleanMembEntry();
            updateDimList(true);
            markRecordChanged(false);
        }
    }

    @Override
    protected List<BasedataPojo> getDimListToShow() {
        List<BasedataPojo> dimListToShow = super.getDimListToShow();
        if (dimListToShow.size() > 0){
            Set<String> allDimNums = dimListToShow.stream().map(BasedataPojo::getNumber).collect(Collectors.toSet());
            Long bizCtrlRangeId = getBizCtrlRangeId();
            Long modelId = getModelId();
            Long userId = getUserId();
            if (needCheckBCR() && bizCtrlRangeId == 0){//未选择业务模型时不显示维度
                dimListToShow.clear();
            }

            if (dimListToShow.size() > 0) {
                List<Dimension> permControlDim = PermControlDimUtil.getPermControlDim(modelId);
                Set<String> dimNums = permControlDim.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                dimListToShow.removeIf(dim -> !dimNums.contains(dim.getNumber()));

                //过滤掉包含没权限维度的维度组合
                List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(getModelId(), bizCtrlRangeId);
                // The return inside the loop leaves the lambda, which skips that whole group; a
                // group with dimensions Entity and Account becomes the entry "Entity,Account".
                permControlDimGroup.forEach(group -> {
                    for (BasedataPojo basedataPojo : group.getDimGroup()) {
                        if (!allDimNums.contains(basedataPojo.getNumber())) {
                            return;
                        }
                    }
                    String numStr = group.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.joining(","));
                    dimListToShow.add(new BasedataPojo(0L, group.getName(), numStr));
                });

                if (!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    // Each short-number string on which the user holds GIVE permission is expanded
                    // into full dimension numbers and joined by commas, so ["Entity","Account"]
                    // matches the group entry "Entity,Account" and a one-element list matches a
                    // single dimension.
                    Set<String> dimShortNumStr = MembPermRecordUtil.getDimShortNumStrOnGivePerm(userId, modelId, bizCtrlRangeId);
                    Set<String> dimNumStrs = new HashSet<>(dimShortNumStr.size());
                    for (String shortNumStr : dimShortNumStr) {
                        List<String> dimNumsByShortStr = DimMembPermUtil.getDimNumsByShortStr(shortNumStr, modelCacheHelper);
                        dimNumStrs.add(String.join(",", dimNumsByShortStr));
                    }
                    dimListToShow.removeIf(dim -> !dimNumStrs.contains(dim.getNumber()));
                }
            }
        }
        return dimListToShow;
    }

    /**
     * For a non-root user and a known dimension, returns the members already picked in the other
     * dimension columns of this row, read from "memberid" plus the column position; empty ids are
     * left out. Example: dimensions [Entity, Account], editing Account where memberid0 is 101,
     * gives {Entity: {101}}. It returns null for root users or an unknown dimension.
     */
    protected Map<String, Set<Long>> getRowSelMember(String currentDimNum, int rowIndex){
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(currentDimNum);
        if(dimension != null && !ModelServiceHelper.isUserHasRootPermByModel(getUserId(), modelId)) {
            DynamicObject row = getModel().getEntryRowEntity("memberentry", rowIndex);
            Map<String, Set<Long>> memberFilter = new HashMap<>();
            List<String> currentDimNums = getCurrentDimNums();
            for(int dimSeq = 0; dimSeq<currentDimNums.size(); dimSeq++){
                String dimNum = currentDimNums.get(dimSeq);
                if(!dimNum.equals(currentDimNum)) {
                    Long memberId = row.getLong("memberid" + dimSeq);
                    if(notEmpty(memberId)) {
                        memberFilter.put(dimNum, Sets.newHashSet(memberId));
                    }
                }
            }
            return memberFilter;
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if(PermDimSetting_back.equals(actionId)
                || PermDimGroupSetting_back.equals(actionId)){
            // The list is refreshed only when the setting dialog returned data.
            if (returnData != null){
                upDimListAfterPermDimSet();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    protected void filterMembPermRecord(DimMembPermRecord permRecord, UserInfoOnPage userInfo) {
        Long modelId = permRecord.getModelId();
        Long userId = getUserId();
        if(!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)){
            Long lastBCRId = getLastBCRId();
            List<String> dimNums = getLastDimNums();
            DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, lastBCRId, dimNums, true, userId, DimMembPermType.GIVE);
            if(!permChecker.hasAllPerm()){
                Iterator<Entry<Integer, DimMembPermDetailRecord[]>> iterator = permRecord.getAllDetailRecords().entrySet().iterator();
                Map<String, MemberItem> memberItemMap = new HashMap<>();
                while(iterator.hasNext()) {
                    DimMembPermDetailRecord[] rowData = iterator.next().getValue();
                    DimMembPermDetailRecord membObj;
                    for (int i = 0; i < rowData.length; i++) {
                        membObj = rowData[i];
                        memberItemMap.put(dimNums.get(i), new MemberItem(membObj.isMember(), membObj.getMemberId()));
                    }
                    if(!permChecker.check(memberItemMap)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    protected void fillOldRecord(PermSaveArgs args, DimMembPermRecord toSavePermRecrod, UserInfoOnPage currentUserInfo) {
        if(!ModelServiceHelper.isUserHasRootPermByModel(args.getCurrentUserId(), args.getModelId())){
            Set<String> delRows = getOrCacheDelRows(null);
            DimMembPermRecord permRecord = getPermRecord(currentUserInfo);
            if(permRecord == null || permRecord.getAllDetailRecords().isEmpty()){
                return;
            }
            Map<Integer, DimMembPermDetailRecord[]> newDetailRecords = toSavePermRecrod.getAllDetailRecords();
            Count seq = new Count(newDetailRecords.size());
            Set<String> newRecordMembIdStrs = new HashSet<>(newDetailRecords.size());
            // One builder serves both loops; setLength(0) after each row keeps keys from running
            // into each other.
            StringBuilder sb = new StringBuilder();
            newDetailRecords.values().forEach(members->{
                for (DimMembPermDetailRecord detailRecord : members) {
                    sb.append(detailRecord.getMemberId()).append(',');
                }
                newRecordMembIdStrs.add(sb.toString());
                sb.setLength(0);
            });
            Map<Integer, DimMembPermDetailRecord[]> oldDetailRecords = permRecord.getAllDetailRecords();
            oldDetailRecords.values().forEach(members->{
                for (DimMembPermDetailRecord detailRecord : members) {
                    sb.append(detailRecord.getMemberId()).append(',');
                }
                String memberIdStr = sb.toString();
                if(!newRecordMembIdStrs.contains(memberIdStr) && !delRows.contains(memberIdStr)){
                    for (DimMembPermDetailRecord detailRecord : members) {
                        detailRecord.setSeq(seq.getCount());
                    }
                    newDetailRecords.put(seq.getCount(), members);
                    seq.addOne();
                }
                sb.setLength(0);
            });
        }
    }

    /**
     * Reselects the last dimension if it is still in the refreshed list. If it was dropped, the
     * dimension condition is handled again and the user is told it is no longer grantable. When no
     * dimension was selected, nothing else happens.
     */
    private void upDimListAfterPermDimSet() {
        // 获取当前选中维度
        String lastDimNum = getLastDimNum();//最后一次选中的
        // 获取权限维度
        Set<String> newPermDimList = updateDimList(false);
        if(newPermDimList.contains(lastDimNum)){
            selectDim(lastDimNum);
        }else if(notEmpty(lastDimNum)) {
            handleConditionChanged(PermConditionType.DIMENSION);
            getView().showTipNotification(ResManager.loadResFormat("维度/维度组合“%1”已不属于授权维度/维度组合。", "DimMembDataPermPlugin_1",
                    "epm-eb-formplugin", lastDimNum));
        }
    }

    @Override
    protected Long getBizCtrlRangeId() {
        // Reads the id of the range field's value; callers treat 0 as no range selected.
        Object busModelId = getValue(bizCtrlRange_key, "id");
        return ConvertUtils.toLong(busModelId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_permdimsetting":
                showPermDimSetting(false);
                break;
            case "btn_permdimgroupsetting":
                showPermDimSetting(true);
                break;
            case "btn_searchbymember":
                openMemberSearchForm();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the search-by-member page only when a model is chosen, the user has root permission on
     * it, and a range is chosen where one is required. The model and range ids are passed as
     * strings.
     */
    private void openMemberSearchForm(){
        Long modelId = getModelId();
        if(isEmpty(modelId)){
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembDataPermPlugin_2",
                    "epm-eb-formplugin"));
            return;
        }
        if(!ModelServiceHelper.isUserHasRootPermByModel(getUserId(), modelId)) {
            getView().showTipNotification(ResManager.loadKDString("仅体系管理员允许执行该操作。", "DimMembPermBasePlugin_40",
                    "epm-eb-formplugin"));
            return;
        }
        Long bizCtrlRangeId = getBizCtrlRangeId();
        if(needCheckBCR() && isEmpty(bizCtrlRangeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DimMembPermBasePlugin_41",
                    "epm-eb-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_datapermbymember");
        XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());
        formShowParameter.setCustomParam("modelId", String.valueOf(modelId));
        formShowParameter.setCustomParam("bizModelId", String.valueOf(bizCtrlRangeId));
        getView().showForm(formShowParameter);
    }

    /**
     * Only root users of the model may open either setting. The group setting opens the model's
     * existing eb_permdimgroup record if one is found, or a null pkId otherwise. Both dialogs open
     * modally with the callback action ids that closedCallBack checks.
     */
    private void showPermDimSetting(boolean isDimGroup){
        Long modelId = getModelId();
        if(isEmpty(modelId)){
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembDataPermPlugin_2",
                    "epm-eb-formplugin"));
            return;
        }
        if(!ModelServiceHelper.isUserHasRootPermByModel(getUserId(), modelId)) {
            String info = isDimGroup ? ResManager.loadKDString("授权维度组合", "DimMembDataPermPlugin_4",
                    "epm-eb-formplugin") : ResManager.loadKDString("授权维度", "DimMembDataPermPlugin_5",
                    "epm-eb-formplugin");
            getView().showTipNotification(ResManager.loadResFormat("当前用户所选体系没有管理权，不能进行%1设置。",
                    "DimMembDataPermPlugin_3", "epm-eb-formplugin", info));
            return;
        }
        FormShowParameter formShowParameter = null;
        if(isDimGroup) {
            DynamicObject permDimGroupObj = BusinessDataServiceHelper.loadSingle("eb_permdimgroup", "id",
                    new QFilter("model", "=", modelId).toArray());
            Map<String, Object> openParameter = new HashMap<>(4);
            openParameter.put("formId", "eb_permdimgroup");
            openParameter.put("pkId", permDimGroupObj == null ? null : permDimGroupObj.getString("id"));
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, PermDimGroupSetting_back));
        }else {
            formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_permdimsetting");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, PermDimSetting_back));
        }
        // 以弹框形式显示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if(notEmpty(modelId)) {
            formShowParameter.setCustomParam("modelId", modelId);
            getView().showForm(formShowParameter);
        }else {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembPermBasePlugin_18",
                    "epm-eb-formplugin"));
        }
    }

    @Override
    protected boolean isManageForm() {
        // Marks this as the grant form rather than the management form.
        return false;
    }

    @Override
    protected void callConditionHandle(PermConditionType conditionType){
        // Runs the base handling first, then reloads for a range change.
        super.callConditionHandle(conditionType);
        switch (conditionType){
            case BIZCTRLRANGE:
                dealBizCtrlRangeChange();
                break;
            default:
                break;
        }
    }

    @Override
    protected void dealModelChange() {
        // The range is cleared before the base model handling runs, so the new model never starts
        // with the old model's range; the range field shows only when currentModelIsBGMD() is
        // true.
        cleanBizCtrlRange();//清除业务模型
        getView().setVisible(currentModelIsBGMD(), bizCtrlRange_key);
        super.dealModelChange();
    }

    private void cleanBizCtrlRange() {
        setNoNeedResponseChange(true);
        getModel().setValue("bizctrlrange", null);
        setNoNeedResponseChange(false);
    }

    @Override
    protected Set<Long> getFilterModelIds() {
        // Adds the models on which the user holds GIVE permission to the base set, which must be
        // mutable.
        Set<Long> filterModelIds = super.getFilterModelIds();
        Set<Long> modelIdsOnGivePerm = MembPermRecordUtil.getModelIdsOnGivePerm(getUserId());
        filterModelIds.addAll(modelIdsOnGivePerm);
        return filterModelIds;
    }

    @Override
    public List<DimMembPermType> getPermTypeList(){
        return DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
    }

    @Override
    public String getFormType(){
        return "member";
    }

    @Override
    protected void update4NewEb(){
        super.update4NewEb();
        if(isNewEbForm()){
            setBgDefaultBCR(bizCtrlRange_key, true);
        }
    }

    @Override
    protected void dealDimensionChange(){
        super.dealDimensionChange();
    }

    private boolean isDimGroup(String number){
        return notEmpty(number) && number.contains(",");
    }

    @Override
    protected void addBatMemberFilter(Map<String, Object> formParams, Long modelId, Long bizModelId, List<String> currentDimNums){
        selectMemberFilter(null, modelId, bizModelId, currentDimNums, (memberFilter, propFilter)->{
            if(memberFilter != null) {
                formParams.put("mutildimf7_memberfilter", SerializationUtils.serializeToBase64(memberFilter));
            }
            if(propFilter != null) {
                formParams.put("mutildimf7_propvalfilter", SerializationUtils.serializeToBase64(propFilter));
            }
        });
    }

    @Override
    protected void addClickMemberFilter(Long modelId, Long bizModelId, List<String> currentDimNums, String currentDimNum, int rowIndex, MemberF7Parameter f7Param) {
        if(f7Param != null) {
            Map<String, Set<Long>> rowSelMember = getRowSelMember(currentDimNum, rowIndex);
            f7Param.setVerifyPermission(true);
            if(notEmpty(rowSelMember)){
                f7Param.setCombPermMap(rowSelMember);
            }
            selectMemberFilter(rowSelMember, modelId, bizModelId, currentDimNums, (memberFilter, propFilter)->{
                if(propFilter != null) {
                    Set<Long> propValIds = propFilter.get(f7Param.getDimensionNumber());
                    if(propValIds != null) {
                        f7Param.setPropValIdFilter(propValIds);
                    }
                }
            });
        }
    }

    /**
     * Collects, per dimension, the member ids and property-value ids the user may grant across the
     * whole dimension combination. The callback runs per permitted group. A group is skipped when,
     * for any dimension the row already fixes, its member differs. Example: row filter {Entity:
     * {101}} keeps {Entity:101, Account:5}, adding 101 and 5 to the member filter, and skips
     * {Entity:102, Account:6}.
     */
    protected void selectMemberFilter(Map<String, Set<Long>> rowMemberFilter, Long modelId, Long bizModelId, List<String> currentDimNums, BiConsumer<Map<String, Set<Long>>, Map<String, Set<Long>>> filterConsumer){
        Map<String, Set<Long>> memberFilters = new HashMap<>();
        Map<String, Set<Long>> propFilters = new HashMap<>();
        List<DimMembPermType> permTypes = Collections.singletonList(DimMembPermType.GIVE);//授权时,过滤能操作的维度、成员
        boolean hasAllPerm = DimMembPermHelper.readMemberPerm(modelId, bizModelId, new HashSet<>(currentDimNums), getUserId(), permTypes,
                false, true, null, permInfo->{
                boolean pass = false;
                if(rowMemberFilter != null){
                    Set<Long> memberIds;
                    for(Entry<String, MemberItem> entry : permInfo.getMemberGroup().entrySet()){
                        memberIds = rowMemberFilter.get(entry.getKey());
                        if(memberIds != null && !memberIds.contains(entry.getValue().getMemberId())){
                            pass = true;
                            break;
                        }
                    }
                }
                if(!pass){
                    permInfo.getMemberGroup().forEach((dimNum, member)->{
                        if(member.isMember()){
                            memberFilters.computeIfAbsent(dimNum, key->new HashSet<>(16)).add(member.getMemberId());
                        }else {
                            propFilters.computeIfAbsent(dimNum, key->new HashSet<>(16)).add(member.getMemberId());
                        }}
                    );
                }
        });
        // With several dimensions and no full permission, each dimension's own GIVE members and
        // property values are read one by one. If any dimension has neither, both single-dimension
        // maps are cleared and the loop stops, so nothing is added for any dimension.
        if(!hasAllPerm && currentDimNums.size() > 1){//多维度时,按单个维度补充有权限的成员、属性值
            Map<String, Set<Long>> singleDimPermMembIds = new HashMap<>(currentDimNums.size());
            Map<String, Set<Long>> singleDimPermPropValIds = new HashMap<>(currentDimNums.size());
            for(String dimNun : currentDimNums){
                Set<Long> membIds = new HashSet<>(16);
                Set<Long> propValIds = new HashSet<>(16);
                DimMembPermHelper.readMemberPerm(modelId, bizModelId, Sets.newHashSet(dimNun), getUserId(), permTypes, false, true, null,
                        permInfo->{
                            MemberItem memberItem = permInfo.getMemberGroup().get(dimNun);
                            if(memberItem != null){
                                if(memberItem.isMember()) {
                                    membIds.add(memberItem.getMemberId());
                                }else{
                                    propValIds.add(memberItem.getMemberId());
                                }
                            }
                        });
                if(membIds.isEmpty() && propValIds.isEmpty()){
                    singleDimPermMembIds.clear();
                    singleDimPermPropValIds.clear();
                    break;
                }
                singleDimPermMembIds.put(dimNun, membIds);
                singleDimPermPropValIds.put(dimNun, propValIds);
            }
            Set<Long> membIds, propValIds;
            // Every current dimension gets an entry here, possibly empty, so for several
            // dimensions the maps below are never empty.
            for(String dimNun : currentDimNums){
                membIds = singleDimPermMembIds.getOrDefault(dimNun, new HashSet<>(16));
                propValIds = singleDimPermPropValIds.getOrDefault(dimNun, new HashSet<>(16));
                memberFilters.computeIfAbsent(dimNun, key->new HashSet<>(16)).addAll(membIds);
                propFilters.computeIfAbsent(dimNun, key->new HashSet<>(16)).addAll(propValIds);
            }
        }
        // Full permission hands null filters to the consumer, meaning no restriction. Otherwise an
        // empty map gets an empty set per dimension, so the consumer gets an explicit "nothing
        // allowed" rather than a missing filter.
        if(hasAllPerm){
            filterConsumer.accept(null, null);
        }else{
            if(memberFilters.isEmpty()){
                currentDimNums.forEach(dim->memberFilters.put(dim, new HashSet<>(16)));
            }
            if(propFilters.isEmpty()){
                currentDimNums.forEach(dim->propFilters.put(dim, new HashSet<>(16)));
            }
            filterConsumer.accept(memberFilters, propFilters);
        }
    }

    @Override
    protected void onFillBackMemberRow(DynamicObject newRow, boolean hasRealMember, boolean isInit){
        // Filled-back rows with no real member cannot inherit data permission, matching
        // afterAddMember.
        if(!hasRealMember) {
            newRow.set(DimMembPermType.DATAPERMEXTENDS.getBoxKey(), false);
        }
    }

    @Override
    protected void dealDimCol(EntryGrid entryGrid, Dimension dimension, int dimSeq) {
        // Only the header of each dimension's "viewname" column is changed, to that dimension's
        // name.
        entryGrid.setColumnProperty("viewname"+dimSeq, "header", new LocaleString(dimension.getName()));
    }
}
