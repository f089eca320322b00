/*
 * Drives a permission editing page in three steps: a change of model, user or dimension arrives in
 * propertyChanged, is weighed against unsaved edits, and then rebuilds the entry from the stored
 * grants through getPermRecord and loadMembEntry. Members come in through the cell selector and
 * the batch selector, and closedCallBack writes their answers into rows with addMember. save turns
 * the entry into a record with getPageRecord, runs the check list, deletes the stored grants that
 * getPermRecord finds and inserts the page's rows afresh. The field noNeedResponseChange and the
 * page-cache keys recordChanged, delRows and the last model, user and dimension hold the state
 * these steps share.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.id.ID;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.business.userselect.UserSelectUtils;

/**
 * Base of the member permission editors: a user's (or user group's) grants on the members of a
 * dimension, or of a combination of dimensions, in a model. The conditions are the model
 * ("model"), the user ("user") and the dimension ("dimension": a dimension's number, a group's
 * numbers joined by commas). Each row of "memberentry" is a grant: for the i-th dimension its
 * member ("memberid"+i, "ismember"+i: false for a property value, "viewname"+i its name), and a box
 * of each permission type of the page. The grants are rows of eb_dimmembperm (see
 * DimMembPermHelper); a save replaces the user's rows of the page's permission types on the
 * dimensions, after the page's checks pass.
 */
public abstract class DimMembPermBasePlugin extends AbstractFormPlugin {
    protected static final String ENTRY = "memberentry";
    /**
     * Each stored grant is one row per dimension in this entity, and the rows of one grant share a
     * rowkey, which getPermRecord groups by.
     */
    private static final String PERM_ENTITY = "eb_dimmembperm";
    /** The dimensions a row holds at most (the entry's member columns). */
    private static final int MAX_DIM = 6;
    /**
     * These callback ids carry data after the prefix: the condition type's enum name (e.g.
     * conditionChange_USER), the check's action key, or "dimSeq_row" for a cell selector (e.g.
     * selMember_2_5 is the third dimension's cell in row 5). confirmCallBack and closedCallBack
     * split the ids back apart.
     */
    private static final String CONDITION_CALLBACK = "conditionChange_";
    private static final String CHECK_CALLBACK = "saveCheck_";
    private static final String MEMBER_CALLBACK = "selMember_";
    private static final String BAT_MEMBER_CALLBACK = "batSelMember";

    /**
     * Set to true around the plugin's own setValue calls so that propertyChanged skips
     * dealPropChanged; each such pair in this class sets it back to false afterwards, and without
     * that reset user edits would stop being handled.
     */
    private boolean noNeedResponseChange;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addF7SelectListener(this, "model", "user");
        // Cell clicks are heard only when the entry grid control exists; without it the member
        // columns open no selector.
        EntryGrid entryGrid = getControl(ENTRY);
        if (entryGrid != null) {
            entryGrid.addCellClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        update4NewEb();
    }

    /** The page's defaults in the budget management application; the base sets none. */
    protected void update4NewEb() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // propertyChanged also fires for the values the plugin sets itself, and the flag keeps
        // those from re-running condition handling and reloading the entry.
        if (!noNeedResponseChange) {
            dealPropChanged(e);
        }
    }

    public void dealPropChanged(PropertyChangedArgs e) {
        // Routing is by field name: any field whose name starts with memberid (memberid0 to
        // memberid5) only marks the page as changed, so a later condition change asks before its
        // edits are dropped; other fields do nothing here.
        String propName = e.getProperty().getName();
        if ("model".equals(propName)) {
            dealConditionChange(PermConditionType.MODEL);
        } else if ("user".equals(propName)) {
            dealConditionChange(PermConditionType.USER);
        } else if ("dimension".equals(propName)) {
            dealConditionChange(PermConditionType.DIMENSION);
        } else if (propName.startsWith("memberid")) {
            markRecordChanged(true);
        }
    }

    /** A condition changed: unsaved changes are given up only when the user says so, else the condition goes back. */
    protected void dealConditionChange(PermConditionType conditionType) {
        // The dirty flag is read from the page cache. When it is set, the answer comes back to
        // confirmCallBack under the prefix plus the enum name, and that answer picks
        // handleConditionChanged or rollbackCondition.
        if (isRecordChanged()) {
            getView().showConfirm(ResManager.loadKDString("当前修改未保存，是否放弃修改？", "DimMembPermBasePlugin_0", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONDITION_CALLBACK + conditionType.name(), this));
        } else {
            handleConditionChanged(conditionType);
        }
    }

    protected void handleConditionChanged(PermConditionType conditionType) {
        // The flag is cleared before the handlers run because they rebuild or empty the entry, so
        // no unsaved edit remains afterwards.
        markRecordChanged(false);
        callConditionHandle(conditionType);
    }

    protected void callConditionHandle(PermConditionType conditionType) {
        // Only these three types do anything in the base. BIZCTRLRANGE, which setBgDefaultBCR
        // passes, falls to default and does nothing here.
        switch (conditionType) {
            case MODEL:
                dealModelChange();
                break;
            case USER:
                dealUserChange();
                break;
            case DIMENSION:
                dealDimensionChange();
                break;
            default:
                break;
        }
    }

    /** Puts the last accepted condition back, without its change being heard. */
    protected void rollbackCondition(PermConditionType conditionType) {
        // The flag is set first so that putting the old value back does not itself reach
        // dealConditionChange and ask again; when the kept id is empty (its default read is 0) the
        // field is cleared instead.
        setNoNeedResponseChange(true);
        switch (conditionType) {
            case MODEL:
                getModel().setValue("model", notEmpty(getLastModelId()) ? getLastModelId() : null);
                break;
            case USER:
                Long lastUserId = getOrCacheObj(null, 0L, "lastUserId", true, Long.class, true);
                getModel().setValue("user", notEmpty(lastUserId) ? lastUserId : null);
                break;
            case DIMENSION:
                getModel().setValue("dimension", getLastDimNum());
                break;
            default:
                break;
        }
        setNoNeedResponseChange(false);
    }

    protected void dealModelChange() {
        Long modelId = ConvertUtils.toLong(getValue("model", "id"));
        // The model is stored under "model" and as the last accepted model that rollbackCondition
        // restores. The entry is then emptied and the dimension list rebuilt with its choice
        // cleared, because the old model's members and dimensions no longer apply.
        getPageCache().put("model", String.valueOf(modelId));
        getOrCacheObj(modelId, 0L, "lastModelId", true, Long.class, true);
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        cleanMembEntry();
        updateDimList(true);
    }

    protected void dealUserChange() {
        // The user is kept as the last accepted one for rollbackCondition, and the entry is then
        // reloaded for that user.
        getOrCacheObj(ConvertUtils.toLong(getValue("user", "id")), 0L, "lastUserId", true, Long.class, true);
        loadMembEntry();
    }

    protected void dealDimensionChange() {
        String dimNum = (String) getModel().getValue("dimension");
        // A cleared dimension is kept as "" rather than null, and getLastDimNum answers it
        // unchanged.
        getOrCacheObj(dimNum == null ? "" : dimNum, "", "lastDimNum", true, String.class, true);
        List<String> dimNums = getCurrentDimNums();
        EntryGrid entryGrid = getControl(ENTRY);
        IModelCacheHelper modelCache = getIModelCacheHelper();
        // All MAX_DIM columns are walked so that those beyond the group's size are hidden. E.g.
        // with "Entity,Account", viewname0 and viewname1 show with the dimensions' names as
        // headers, and viewname2 to viewname5 are hidden.
        for (int i = 0; i < MAX_DIM; i++) {
            getView().setVisible(i < dimNums.size(), "viewname" + i);
            if (i < dimNums.size() && entryGrid != null) {
                dealDimCol(entryGrid, modelCache.getDimension(dimNums.get(i)), i);
            }
        }
        loadMembEntry();
    }

    /** Sets the column of the i-th dimension: its header is the dimension's name. */
    protected void dealDimCol(EntryGrid entryGrid, Dimension dimension, int dimSeq) {
        entryGrid.setColumnProperty("viewname" + dimSeq, "header", new LocaleString(dimension.getName()));
    }

    /** Whether model, user and dimension are chosen. */
    protected boolean selectedAllCondition() {
        // Loading the entry, adding a row, opening either member selector and saving all stop
        // while this is false.
        return notEmpty(getModelId()) && notEmpty(getEditUserId()) && !getCurrentDimNums().isEmpty();
    }

    protected boolean checkModel() {
        if (isEmpty(getModelId())) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembPermBasePlugin_18", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /** The business control range of the page; 0: none (the base page has none). */
    protected Long getBizCtrlRangeId() {
        return 0L;
    }

    /** A budget management model's permissions are given by business control range. */
    protected boolean needCheckBCR() {
        return currentModelIsBGMD();
    }

    protected boolean currentModelIsBGMD() {
        return notEmpty(getModelId()) && ModelServiceHelper.isBGMDModel(getModelId());
    }

    /** Sets the business control range field to the one the user chose last in the model (handled as a change when handle). */
    protected void setBgDefaultBCR(String bcrKey, boolean handle) {
        Long modelId = getModelId();
        // The user's last range is looked up only when a model is chosen. The field is set
        // silently; with handle true the change is then processed directly, which skips the
        // unsaved-changes question of dealConditionChange.
        Long bcrId = isEmpty(modelId) ? null : UserSelectUtils.getUserSelectBusinessModelId(getView(), modelId);
        if (notEmpty(bcrId)) {
            setNoNeedResponseChange(true);
            getModel().setValue(bcrKey, bcrId);
            setNoNeedResponseChange(false);
            if (handle) {
                handleConditionChanged(PermConditionType.BIZCTRLRANGE);
            }
        }
    }

    /** The business control ranges of the model in which the current user holds grants he may give (all of them for grants on every range). */
    protected Set<Long> getBCRIdsOnGivePerm(Long modelId) {
        Set<Long> owners = new LinkedHashSet<>();
        // The owners are the current user plus each group he belongs to, so a give right held
        // through a group counts too.
        owners.add(getUserId());
        owners.addAll(UserUtils.queryAllGroupByUserId(getUserId()));
        Set<Long> bcrIds = new LinkedHashSet<>();
        for (DynamicObject grant : QueryServiceHelper.query(PERM_ENTITY, "bizmodel,permval",
                new QFilter("model", "=", modelId).and(new QFilter("user", "in", owners)).toArray())) {
            // permval is read as an int and narrowed to the byte whose bits DimMembPermType tests.
            if (DimMembPermType.GIVE.hasPerm((byte) grant.getInt("permval"))) {
                bcrIds.add(grant.getLong("bizmodel"));
            }
        }
        // remove answers true only when a 0 range was found, and it takes the 0 out. E.g. give
        // grants on ranges 0 and 12 yield 12 plus every eb_businessmodel id of the model; grants
        // on 12 alone yield just {12}.
        if (bcrIds.remove(0L)) {
            for (DynamicObject bcr : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray())) {
                bcrIds.add(bcr.getLong("id"));
            }
        }
        return bcrIds;
    }

    protected Long getLastModelId() {
        return getOrCacheObj(null, 0L, "lastModelId", true, Long.class, true);
    }

    protected Long getLastBCRId() {
        return getOrCacheLastBCRId(null);
    }

    /** Keeps the business control range given (and answers it); with none, the kept one (0 when none). */
    protected Long getOrCacheLastBCRId(Long bcrId) {
        return getOrCacheObj(bcrId, 0L, "lastBCRId", true, Long.class, true);
    }

    protected String getLastDimNum() {
        return getOrCacheObj(null, "", "lastDimNum", true, String.class, true);
    }

    protected List<String> getLastDimNums() {
        return splitDimNums(getLastDimNum());
    }

    /** The dimensions of the chosen dimension or group, in order. */
    protected List<String> getCurrentDimNums() {
        return splitDimNums((String) getModel().getValue("dimension"));
    }

    private List<String> splitDimNums(String numStr) {
        // Each call answers a new list that can be changed. E.g. "Entity,Account" gives [Entity,
        // Account]; text for which isEmpty holds gives an empty list.
        return isEmpty(numStr) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(numStr.split(",")));
    }

    /** The user whose permissions the page edits. */
    protected Long getEditUserId() {
        return ConvertUtils.toLong(getValue("user", "id"));
    }

    /** The model's dimensions that the page offers. */
    protected List<BasedataPojo> getDimListToShow() {
        List<BasedataPojo> dims = new ArrayList<>();
        // The list is empty until a model is chosen; after that it holds the model cache's
        // dimensions in their order. updateDimList offers exactly this list, so overriding this
        // method changes the choices.
        if (notEmpty(getModelId())) {
            for (Dimension dimension : getIModelCacheHelper().getDimensionList()) {
                dims.add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
            }
        }
        return dims;
    }

    /** Offers the dimensions to choose from (the choice cleared when clearSelected); answers their numbers. */
    protected Set<String> updateDimList(boolean clearSelected) {
        // The combo shows the dimension names with their numbers as values, and the answered set
        // keeps the same order. A caller can therefore check that a number is offered before
        // calling selectDim.
        Set<String> numbers = new LinkedHashSet<>();
        List<ComboItem> items = new ArrayList<>();
        for (BasedataPojo dim : getDimListToShow()) {
            numbers.add(dim.getNumber());
            items.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
        }
        ComboEdit comboEdit = getControl("dimension");
        if (comboEdit != null) {
            comboEdit.setComboItems(items);
        }
        if (clearSelected) {
            // The dimension is cleared silently so that no DIMENSION change is handled; the last
            // dimension becomes "" so that a later rollback restores none.
            setNoNeedResponseChange(true);
            getModel().setValue("dimension", null);
            setNoNeedResponseChange(false);
            getOrCacheObj("", "", "lastDimNum", true, String.class, true);
        }
        return numbers;
    }

    protected void selectDim(String dimNum) {
        // The columns and the entry are not rebuilt by this method, because no dimension change is
        // heard.
        setNoNeedResponseChange(true);
        getModel().setValue("dimension", dimNum);
        setNoNeedResponseChange(false);
        getOrCacheObj(dimNum, "", "lastDimNum", true, String.class, true);
    }

    /** The models to choose from: those the current user manages. */
    protected Set<Long> getFilterModelIds() {
        return new HashSet<>(ModelServiceHelper.getLimitedModelListByUser(null));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Only the model selector is narrowed, by an id-in filter added to the list's filters; the
        // user selector opens unfiltered here.
        if ("model".equals(beforeF7SelectEvent.getProperty().getName())) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getFilterModelIds()));
        }
    }

    public abstract List<DimMembPermType> getPermTypeList();

    /** The kind of permissions the page edits, for the log. */
    public abstract String getFormType();

    /** Whether the page edits management permissions (kept for the whole model, not by business control range). */
    protected abstract boolean isManageForm();

    protected void setNoNeedResponseChange(boolean noNeedResponseChange) {
        this.noNeedResponseChange = noNeedResponseChange;
    }

    protected void markRecordChanged(boolean changed) {
        // The flag is stored as text, and isRecordChanged counts only the exact "true".
        getPageCache().put("recordChanged", String.valueOf(changed));
    }

    private boolean isRecordChanged() {
        return "true".equals(getPageCache().get("recordChanged"));
    }

    protected void cleanMembEntry() {
        getModel().deleteEntryData(ENTRY);
        // delRows goes with the entry because its keys describe rows of the entry being dropped.
        getPageCache().remove("delRows");
    }

    /** Adds the rows (keys of their member ids) to the deleted ones and answers them all; with none, answers those kept. */
    protected Set<String> getOrCacheDelRows(Set<String> delRows) {
        // The kept set is read first, with its default; when rows are given, the union is written
        // back and answered. E.g. kept {"1,2,"} plus {"3,4,"} stores and answers both keys.
        Set<String> kept = getOrCacheObjWithDef(null, null, "delRows", false, HashSet.class, true);
        if (delRows != null) {
            kept.addAll(delRows);
            getOrCacheObj(kept, null, "delRows", false, HashSet.class, true);
        }
        return kept;
    }

    /** Whether one of the row's first dimSize dimensions holds a member (not a property value). */
    protected boolean checkRowHasRealMember(DynamicObject rowObj, int dimSize) {
        for (int i = 0; i < dimSize; i++) {
            // A row counts only when ismember is true and the id is not empty; property values and
            // empty cells do not count.
            if (rowObj.getBoolean("ismember" + i) && notEmpty(rowObj.getLong("memberid" + i))) {
                return true;
            }
        }
        return false;
    }

    private UserInfoOnPage getUserInfo() {
        // Management pages use range 0, so their grants are read and saved for the whole model;
        // other pages use the page's range.
        return new UserInfoOnPage(getEditUserId(), getModelId(), isManageForm() ? 0L : getBizCtrlRangeId(), getCurrentDimNums());
    }

    /** The user's saved rows of the page's permission types on exactly the dimensions, each row's details in their order. */
    protected DimMembPermRecord getPermRecord(UserInfoOnPage userInfo) {
        List<String> dimNums = userInfo.getDimNums();
        QFilter filter = new QFilter("model", "=", userInfo.getModelId()).and(new QFilter("user", "=", userInfo.getUserId()))
                .and(new QFilter("bizmodel", "=", userInfo.getBizModelId()));
        Map<Long, DimMembPermDetailRecord[]> rows = new LinkedHashMap<>();
        // A rowkey lands here as soon as one of its rows fails the test, and the whole grant is
        // then skipped even if its other rows matched. This keeps grants on other dimension
        // combinations or of other permission types off the page, and out of save's delete.
        Set<Long> incomplete = new HashSet<>();
        for (DynamicObject grant : QueryServiceHelper.query(PERM_ENTITY, "id,rowkey,dimension,member,ismember,view,permval", filter.toArray(), "rowkey")) {
            int index = dimNums.indexOf(grant.getString("dimension"));
            byte permVal = (byte) grant.getInt("permval");
            if (index < 0 || getPermTypeList().stream().noneMatch(type -> type.hasPerm(permVal))) {
                incomplete.add(grant.getLong("rowkey"));
                continue;
            }
            // Each rowkey gets an array as long as the page's dimension list, filled at the
            // dimension's index; a second row with the same rowkey and dimension replaces the
            // first. The seq is set below.
            rows.computeIfAbsent(grant.getLong("rowkey"), key -> new DimMembPermDetailRecord[dimNums.size()])[index] =
                    new DimMembPermDetailRecord(grant.getLong("id"), grant.getLong("member"), grant.getBoolean("ismember"), permVal,
                            grant.getLong("view"), 0);
        }
        Map<Integer, DimMembPermDetailRecord[]> details = new LinkedHashMap<>();
        rows.forEach((rowKey, row) -> {
            // E.g. for [Entity, Account]: rowkey 7 with both dimensions is kept as seq 0; rowkey 8
            // that also has Product is dropped (index -1); rowkey 9 with only Entity is dropped (a
            // null slot). Seqs are numbered 0 upward in rowkey order.
            if (!incomplete.contains(rowKey) && Arrays.stream(row).allMatch(detail -> detail != null)) {
                int seq = details.size();
                Arrays.stream(row).forEach(detail -> detail.setSeq(seq));
                details.put(seq, row);
            }
        });
        return new DimMembPermRecord(userInfo.getModelId(), userInfo.getUserId(), String.join(",", dimNums), details);
    }

    /** Leaves out of a loaded record the rows the current user may not see; the base shows them all. */
    protected void filterMembPermRecord(DimMembPermRecord permRecord, UserInfoOnPage userInfo) {
    }

    /** Adds to the record being saved the saved rows the page kept out of it; the base keeps none out. */
    protected void fillOldRecord(PermSaveArgs args, DimMembPermRecord toSavePermRecrod, UserInfoOnPage currentUserInfo) {
    }

    /** Shows the user's saved rows on the chosen dimensions. */
    private void loadMembEntry() {
        // The entry is emptied before the condition check, so a missing condition leaves an empty
        // entry rather than the previous user's rows.
        getModel().deleteEntryData(ENTRY);
        getPageCache().remove("delRows");
        if (!selectedAllCondition()) {
            return;
        }
        UserInfoOnPage userInfo = getUserInfo();
        DimMembPermRecord permRecord = getPermRecord(userInfo);
        filterMembPermRecord(permRecord, userInfo);
        List<String> dimNums = userInfo.getDimNums();
        // The rows are filled silently so that setting the memberid columns does not mark the page
        // as changed.
        setNoNeedResponseChange(true);
        for (DimMembPermDetailRecord[] row : permRecord.getAllDetailRecords().values()) {
            DynamicObject newRow = getModel().getEntryRowEntity(ENTRY, getModel().createNewEntryRow(ENTRY));
            for (int i = 0; i < row.length; i++) {
                setRowMember(newRow, i, dimNums.get(i), row[i].getMemberId(), row[i].isMember());
            }
            for (DimMembPermType type : getPermTypeList()) {
                // The boxes are read from the first detail only; getPageRecord gives every detail
                // of a row the same value, so that detail stands for the whole row.
                newRow.set(type.getBoxKey(), type.hasPerm(row[0].getPermVal()));
            }
            onFillBackMemberRow(newRow, checkRowHasRealMember(newRow, row.length), true);
        }
        setNoNeedResponseChange(false);
        // The rows were set on the entities directly, so the grid is refreshed once at the end.
        getView().updateView(ENTRY);
    }

    private void setRowMember(DynamicObject row, int dimSeq, String dimNum, Long memberId, boolean isMember) {
        row.set("memberid" + dimSeq, memberId);
        row.set("ismember" + dimSeq, isMember);
        // Only real members are looked up in the model cache, with view 0. For a property value,
        // or a member the cache does not return, the cell shows the id itself.
        Member member = isMember ? getIModelCacheHelper().getMember(dimNum, 0L, memberId) : null;
        row.set("viewname" + dimSeq, member == null ? String.valueOf(memberId) : member.getName());
    }

    /** A row filled by the page (isInit: loaded from the saved rows); hasRealMember: one of its dimensions holds a member. */
    protected void onFillBackMemberRow(DynamicObject newRow, boolean hasRealMember, boolean isInit) {
    }

    /** A member was chosen into the row. */
    protected void afterAddMember(DynamicObject currentRowObj, int rowIndex, int dimSize) {
        // An override that skips this call leaves the page unmarked, and a later condition change
        // then drops the new member without asking.
        markRecordChanged(true);
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        super.cellClick(evt);
        String fieldKey = evt.getFieldKey();
        // Only the viewname columns open a selector, and only once model, user and dimension are
        // all chosen.
        if (fieldKey == null || !fieldKey.startsWith("viewname") || !selectedAllCondition()) {
            return;
        }
        // The column's suffix is the dimension's position, e.g. viewname2 gives dimNums.get(2).
        // The row index travels in the callback id so that closedCallBack can write the choice
        // back into this cell.
        int dimSeq = Integer.parseInt(fieldKey.substring("viewname".length()));
        List<String> dimNums = getCurrentDimNums();
        Long modelId = getModelId();
        Long bizModelId = getBizCtrlRangeId();
        // The selector allows several members; closedCallBack spreads any beyond the first into
        // new rows.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNums.get(dimSeq)));
        f7Param.setBusModelId(bizModelId);
        addClickMemberFilter(modelId, bizModelId, dimNums, dimNums.get(dimSeq), evt.getRow(), f7Param);
        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, MEMBER_CALLBACK + dimSeq + "_" + evt.getRow()));
    }

    /** Limits the member selector of a row's cell; the base limits nothing. */
    protected void addClickMemberFilter(Long modelId, Long bizModelId, List<String> currentDimNums, String currentDimNum, int rowIndex,
            MemberF7Parameter f7Param) {
    }

    /** Limits the selector of members of every dimension (its form parameters); the base limits nothing. */
    protected void addBatMemberFilter(Map<String, Object> formParams, Long modelId, Long bizModelId, List<String> currentDimNums) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_addrow":
                if (selectedAllCondition()) {
                    // A row is added with all its cells empty; EmptyRowCheck rejects it at save
                    // until every member is filled and a box is ticked.
                    getModel().createNewEntryRow(ENTRY);
                }
                break;
            case "btn_batadd":
                openBatMemberForm();
                break;
            case "btn_delrow":
                deleteRows();
                break;
            case "btn_save":
                save();
                break;
            default:
                break;
        }
    }

    /** Opens the selector of members of every dimension; each combination of the chosen members becomes a row. */
    private void openBatMemberForm() {
        if (!selectedAllCondition()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系、用户和维度。", "DimMembPermBasePlugin_1", "epm-eb-formplugin"));
            return;
        }
        // closedCallBack reads the answer from this selector as a map from dimension number to a
        // collection of member ids.
        Map<String, Object> formParams = new HashMap<>(8);
        formParams.put("modelId", getModelId());
        formParams.put("bizModelId", getBizCtrlRangeId());
        formParams.put("dimNums", String.join(",", getCurrentDimNums()));
        addBatMemberFilter(formParams, getModelId(), getBizCtrlRangeId(), getCurrentDimNums());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_mutildimf7");
        formShowParameter.setCustomParams(formParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BAT_MEMBER_CALLBACK));
        getView().showForm(formShowParameter);
    }

    private void deleteRows() {
        EntryGrid entryGrid = getControl(ENTRY);
        // Without a grid, or with nothing selected, only a tip is shown.
        int[] rows = entryGrid == null ? new int[0] : entryGrid.getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "DimMembPermBasePlugin_2", "epm-eb-formplugin"));
            return;
        }
        int dimSize = getCurrentDimNums().size();
        Set<String> delRows = new HashSet<>();
        for (int row : rows) {
            DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY, row);
            // Each key is the row's member ids in dimension order, each followed by a comma, e.g.
            // members 101 and 205 give "101,205,". The keys are built before the rows are removed,
            // because the rows cannot be read afterwards.
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < dimSize; i++) {
                key.append(rowObj.getLong("memberid" + i)).append(',');
            }
            delRows.add(key.toString());
        }
        getOrCacheDelRows(delRows);
        getModel().deleteEntryRows(ENTRY, rows);
        markRecordChanged(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A callback with no action id or no data changes nothing.
        if (actionId == null || returnData == null) {
            return;
        }
        List<String> dimNums = getCurrentDimNums();
        if (actionId.startsWith(MEMBER_CALLBACK)) {
            // E.g. the suffix "2_5" gives dimSeq 2 and rowIndex 5.
            String[] seqRow = actionId.substring(MEMBER_CALLBACK.length()).split("_");
            int dimSeq = Integer.parseInt(seqRow[0]);
            int rowIndex = Integer.parseInt(seqRow[1]);
            // A single selection comes back as one row and is wrapped into a list, so both shapes
            // follow the same path.
            List<ListSelectedRow> members = returnData instanceof ListSelectedRowCollection ? (ListSelectedRowCollection) returnData
                    : Collections.singletonList((ListSelectedRow) returnData);
            for (int i = 0; i < members.size(); i++) {
                // E.g. choosing A, B and C for dimension 1 from row 5: A goes into row 5, and B
                // and C each get a new row that copies row 5's members of the other dimensions.
                // The chosen column is skipped, so row 5's new value is never copied.
                int row = rowIndex;
                if (i > 0) {
                    // a further member: a new row with the row's members of the other dimensions
                    DynamicObject source = getModel().getEntryRowEntity(ENTRY, rowIndex);
                    row = getModel().createNewEntryRow(ENTRY);
                    for (int d = 0; d < dimNums.size(); d++) {
                        if (d != dimSeq && notEmpty(source.getLong("memberid" + d))) {
                            setRowMember(getModel().getEntryRowEntity(ENTRY, row), d, dimNums.get(d), source.getLong("memberid" + d),
                                    source.getBoolean("ismember" + d));
                        }
                    }
                }
                addMember(row, dimSeq, dimNums, ConvertUtils.toLong(members.get(i).getPrimaryKeyValue()));
            }
        } else if (BAT_MEMBER_CALLBACK.equals(actionId) && returnData instanceof Map) {
            // The rows are the cartesian product of the chosen members, built one dimension at a
            // time. E.g. Entity {1, 2} and Account {10} give [1,10] and [2,10]. A dimension with
            // nothing chosen, or with an answer that is not a collection, empties the product, and
            // no row is added.
            List<List<Long>> combinations = new ArrayList<>();
            combinations.add(new ArrayList<>());
            for (String dimNum : dimNums) {
                Object chosen = ((Map<?, ?>) returnData).get(dimNum);
                List<List<Long>> next = new ArrayList<>();
                for (List<Long> combination : combinations) {
                    for (Object memberId : chosen instanceof Collection ? (Collection<?>) chosen : Collections.emptyList()) {
                        List<Long> longer = new ArrayList<>(combination);
                        longer.add(ConvertUtils.toLong(memberId));
                        next.add(longer);
                    }
                }
                combinations = next;
            }
            for (List<Long> combination : combinations) {
                // Each combination becomes a new row, and its members are marked as real members.
                int row = getModel().createNewEntryRow(ENTRY);
                for (int d = 0; d < combination.size(); d++) {
                    addMember(row, d, dimNums, combination.get(d));
                }
            }
        }
        getView().updateView(ENTRY);
    }

    private void addMember(int row, int dimSeq, List<String> dimNums, Long memberId) {
        // The value is set silently, so dealPropChanged does not mark the change; afterAddMember
        // marks it instead, once the name and ismember are set.
        setNoNeedResponseChange(true);
        getModel().setValue("memberid" + dimSeq, memberId, row);
        DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY, row);
        setRowMember(rowObj, dimSeq, dimNums.get(dimSeq), memberId, true);
        setNoNeedResponseChange(false);
        afterAddMember(rowObj, row, dimNums.size());
    }

    /** The checks before a save, in their order: the base's, that each row names a member of every dimension and holds a permission. */
    protected List<IMembPermSaveCheck> getChecktorList() {
        // save runs the checks in list order and stops at the first one that answers a message.
        List<IMembPermSaveCheck> checks = new ArrayList<>();
        checks.add(new EmptyRowCheck());
        return checks;
    }

    private static class EmptyRowCheck implements IMembPermSaveCheck {
        @Override
        public String check(PermSaveArgs args, DimMembPermRecord record) {
            for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
                // Rows are checked in order, so only the first failing row is reported, as seq + 1
                // (seq 2 shows as row 3). A member id of null or 0 counts as empty.
                if (Arrays.stream(row).anyMatch(detail -> detail.getMemberId() == null || detail.getMemberId() == 0L)) {
                    return ResManager.loadResFormat("第%1行的成员不能为空。", "DimMembPermBasePlugin_3", "epm-eb-formplugin", row[0].getSeq() + 1);
                }
                // Only the first detail is tested, because getPageRecord gives every detail of a
                // row the same value; 0 means no box is ticked.
                if (row[0].getPermVal() == 0) {
                    return ResManager.loadResFormat("第%1行没有勾选任何权限。", "DimMembPermBasePlugin_4", "epm-eb-formplugin", row[0].getSeq() + 1);
                }
            }
            return null;
        }
    }

    /** After the message of a failed check is closed (actionKey: the check's). */
    protected void dealCallBackAfterCheck(String actionKey) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.startsWith(CONDITION_CALLBACK)) {
            // valueOf needs the suffix to be an enum constant name, as dealConditionChange builds
            // it. Any answer other than Yes restores the old condition.
            PermConditionType conditionType = PermConditionType.valueOf(callBackId.substring(CONDITION_CALLBACK.length()));
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                handleConditionChanged(conditionType);
            } else {
                rollbackCondition(conditionType);
            }
        } else if (callBackId.startsWith(CHECK_CALLBACK)) {
            // The suffix is the failed check's action key, which save put into the callback id.
            dealCallBackAfterCheck(callBackId.substring(CHECK_CALLBACK.length()));
        }
    }

    /** The page's rows as a record: each row's details in the order of the dimensions, its permission value from its boxes. */
    private DimMembPermRecord getPageRecord(UserInfoOnPage userInfo) {
        List<String> dimNums = userInfo.getDimNums();
        Map<Integer, DimMembPermDetailRecord[]> details = new LinkedHashMap<>();
        int rowCount = getModel().getEntryRowCount(ENTRY);
        for (int seq = 0; seq < rowCount; seq++) {
            DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY, seq);
            byte permVal = 0;
            for (DimMembPermType type : getPermTypeList()) {
                // Each permission type folds its box into the byte. E.g. with every box unticked
                // the value stays 0, which EmptyRowCheck rejects.
                permVal = type.setPermValue(permVal, rowObj.getBoolean(type.getBoxKey()));
            }
            DimMembPermDetailRecord[] row = new DimMembPermDetailRecord[dimNums.size()];
            for (int i = 0; i < row.length; i++) {
                // ismember is forced true for an empty member cell, so an empty cell is not stored
                // as a property value; its empty id is still caught by EmptyRowCheck. The id is
                // null because the row is not stored yet, and seq is the row's index in the entry.
                row[i] = new DimMembPermDetailRecord(null, rowObj.getLong("memberid" + i), rowObj.getBoolean("ismember" + i) || isEmpty(rowObj.getLong("memberid" + i)),
                        permVal, 0L, seq);
            }
            details.put(seq, row);
        }
        return new DimMembPermRecord(userInfo.getModelId(), userInfo.getUserId(), String.join(",", dimNums), details);
    }

    /**
     * Saves the page's rows: the checks first (the first that fails shows its message and stops
     * the save), then the user's saved rows of the page's permission types on the dimensions are
     * replaced by them.
     */
    protected void save() {
        if (!selectedAllCondition()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系、用户和维度。", "DimMembPermBasePlugin_1", "epm-eb-formplugin"));
            return;
        }
        UserInfoOnPage userInfo = getUserInfo();
        // The args carry the current user, not the user being edited, along with the page's model,
        // range and dimensions.
        PermSaveArgs args = new PermSaveArgs(getUserId(), userInfo.getModelId(), userInfo.getBizModelId(), userInfo.getDimNums());
        DimMembPermRecord toSave = getPageRecord(userInfo);
        for (IMembPermSaveCheck check : getChecktorList()) {
            String message = check.check(args, toSave);
            if (message != null) {
                // Returning here stops the save before anything is deleted or written; the answer
                // goes to dealCallBackAfterCheck with the check's action key.
                getView().showConfirm(message, MessageBoxOptions.OK, new ConfirmCallBackListener(CHECK_CALLBACK + check.getActionKey(), this));
                return;
            }
        }
        // This runs before the delete below, which removes every stored grant that getPermRecord
        // finds, including those filterMembPermRecord kept off the page. Only the grants that
        // fillOldRecord adds back to the record survive.
        fillOldRecord(args, toSave, userInfo);
        Set<Long> oldIds = new HashSet<>();
        // The old ids come from a fresh read of the store, not from the page, so rows deleted on
        // the page go too; delRows is not read here.
        for (DimMembPermDetailRecord[] row : getPermRecord(userInfo).getAllDetailRecords().values()) {
            Arrays.stream(row).forEach(detail -> oldIds.add(detail.getId()));
        }
        if (!oldIds.isEmpty()) {
            DeleteServiceHelper.delete(PERM_ENTITY, new QFilter("id", "in", oldIds).toArray());
        }
        List<DynamicObject> grants = new ArrayList<>();
        for (DimMembPermDetailRecord[] row : toSave.getAllDetailRecords().values()) {
            // Each row gets a new rowkey shared by all its details, which is how getPermRecord
            // groups them again. Old ids are not reused, so every save rewrites all rows.
            long rowKey = ID.genLongId();
            for (int i = 0; i < row.length; i++) {
                DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(PERM_ENTITY);
                grant.set("model", userInfo.getModelId());
                grant.set("bizmodel", userInfo.getBizModelId());
                grant.set("user", userInfo.getUserId());
                grant.set("rowkey", rowKey);
                grant.set("dimension", userInfo.getDimNums().get(i));
                grant.set("member", row[i].getMemberId());
                grant.set("ismember", row[i].isMember());
                grant.set("view", row[i].getViewId());
                // The byte is widened to an int here and narrowed back in getPermRecord, which
                // gives the same byte for every value.
                grant.set("permval", (int) row[i].getPermVal());
                grants.add(grant);
            }
        }
        SaveServiceHelper.save(grants.toArray(new DynamicObject[0]));
        // The entry is not reloaded, so the page keeps its rows while the stored grants now carry
        // new ids.
        markRecordChanged(false);
        getPageCache().remove("delRows");
        // The log holds the form type, the edited user's id and the dimension numbers, e.g. "X:
        // 1001, Entity,Account".
        writeLog(ResManager.loadKDString("保存", "DimMembPermBasePlugin_5", "epm-eb-formplugin"),
                String.format("%s: %s, %s", getFormType(), userInfo.getUserId(), String.join(",", userInfo.getDimNums())));
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimMembPermBasePlugin_6", "epm-eb-formplugin"));
    }
}
