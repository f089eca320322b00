/*
 * Checks and carries out moving a cut dimension member, with its whole subtree, under the member
 * currently selected in the form. The cut member comes from the page cache as a Base64-serialized
 * DimManagerInfo. beforeAction runs base checks (existence, model, dimension, internal-company
 * rules, view reference cycles) and business checks (fixed members that take no children, quotes,
 * pasting into its own subtree), then asks for confirmation unless the caller is "openapi".
 * doAction repeats the key checks, re-parents the subtree and saves it in a new transaction,
 * clears the cut entries, and hands view, OLAP, rule and data-lock syncing to a pool task.
 * afterAction refreshes the owning plugin's tree and writes an operation log; each stage stops
 * once an earlier one has cleared its flag.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockCacheHelper;
import kd.epm.eb.common.bgmddatalock.DataLockPageUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.rulemanage.RuleUpdateServiceImpl;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description：维度成员粘贴校验类
 **/
public class MemberPasteAction extends MemberPermAction {

    public MemberPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Always reports that this action uses a callback, which matches the confirm dialog raised in
     * beforeAction.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // The superclass check may already have cleared the flag, so skip every paste-specific
        // check in that case.
        if (!isBeforeAction()) {
            return;
        }

        // checkPaste can clear the before-action flag, so the flag is read again below before any
        // confirmation is shown.
        checkPaste();

        //open api 不弹出确认框
        if (!"openapi".equals(getBizEntityNumber()) && isBeforeAction()) {
            // The callback key "pasteMemberConfirmBack" goes to the owning plugin, which continues
            // the paste when the user confirms; openapi calls never see the dialog.
            String msg = ResManager.loadKDString("确定将剪切的成员及其所有下级成员粘贴为当前选择的成员的下级成员吗？",
                    "DimensionManagerList_20", "epm-eb-formplugin");

            getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("pasteMemberConfirmBack", getPlugin()));
        }
    }

    protected void checkPaste() {
        // An empty entry means nothing was cut. Openapi callers get an exception, while form users
        // get a tip and the action stops.
        String cutMemberCache = getPageCache().get(getPasteMemberKey());
        if (StringUtils.isEmpty(cutMemberCache)) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。",
                        "DimensionManagerList_75", "epm-eb-formplugin"));
            }

            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先剪切成员。",
                    "DimensionManagerList_18", "epm-eb-formplugin"));
            return;
        }

        // The cache entry holds a Base64-serialized DimManagerInfo, so anything else stored under
        // this key fails the cast.
        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);

        /**
         * 基础规则校验
         *      1. 要剪切的成员是否存在
         *      2. 被粘贴的成员是否存在
         *      3. 体系是否一致
         *      4. 维度是否一致
         */
        baseDataCheck(cutMember);


        /**
         * 业务规则：
         *      1. 在途占用维度不能新增子
         *      2. 实际数变动维度不能新增子
         *      3. 成员不能粘贴到自己内
         *      4. 维度成员被引用不能粘贴
         */
        if (isBeforeAction()) {
            // Business checks run only if the base checks passed, so the user never gets several
            // stacked rejection messages.
            bizDataCheck(cutMember);
        }

    }

    /**
     * Page-cache key under which the cut member is stored; subclasses can override it to read a
     * different entry.
     */
    protected String getPasteMemberKey() {
        return "cutMemberIds";
    }

    /**
     * 基础数据：
     *      1. 被剪切的成员是否存在
     *      2. 被粘贴的成员是否存在
     *      3. 体系是否一致
     *      4. 维度是否一致
     *
     * @param cutMember 被剪切的成员
     */
    protected void baseDataCheck(DimManagerInfo cutMember) {
        // 剪切的数据是否存在
        DynamicObject cutObject = queryObject(cutMember);
        // The cut member may have been deleted between cutting and pasting, so its row is looked
        // up again by model, dimension, view and number.
        if (cutObject == null) {
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("要剪切的成员已不存在，请检查。",
                    "DimMemBaseAction_48", "epm-eb-cube"));
            return;
        }

        // 被粘贴的数据是否存在
        DynamicObject pasteObject = queryObject(getDimInfo());
        if (pasteObject == null) {
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("选择的维度成员已不存在，请重新选择。",
                    "DimMemBaseAction_50", "epm-eb-cube"));
            return;
        }

        //体系校验
        if (!Objects.equals(getDimInfo().getModelId(), cutMember.getModel().getId())) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadResFormat("体系“%1”与剪切成员的体系“%2”不一致。",
                    "DimensionManagerList_67", "epm-eb-formplugin", getDimInfo().getModel().getNumber(), cutMember.getModel().getNumber()));
            return;
        }

        //维度校验
        if (!Objects.equals(getDimInfo().getDimensionId(), cutMember.getDimension().getId())) {
            // Unlike the checks above, this branch does not return, so the internal-company and
            // view checks below still run and may add further tips.
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadResFormat("维度“%1”与剪切成员的维度“%2”不一致。",
                    "DimensionManagerList_68", "epm-eb-formplugin", getDimInfo().getDimension().getNumber(), cutMember.getDimension().getNumber()));
        }

        // The cut member's view id drives both the internal-company lookups and the view-cycle
        // check; when it is not set, the cycle check is skipped.
        Long viewId = cutMember.getViewId();

        /*内部组织：只能剪切明细成员到内部组织；存在抵消分录时不允许剪切至外部组织*/
        if (SysDimensionEnum.InternalCompany.getNumber().equals((getDimInfo()).getDimension().getNumber())) {
            IModelCacheHelper modelcache = getModelCache(cutMember.getModelId());
            MemberInfo memberInfo = getDimInfo().getMember();

            // Under the "ICEntity" member only leaf members may be pasted. A cut member that
            // cannot be found in the model cache passes this check.
            if ("ICEntity".equals(memberInfo.getNumber())) {
                Member member = modelcache.getMember(SysDimensionEnum.InternalCompany.getNumber(), viewId, cutMember.getMember().getNumber());
                if (member != null && !member.isLeaf()) {
                    setBeforeAction(false);
                    getView().showTipNotification(ResManager.loadResFormat("只能剪切明细成员到内部组织。",
                            "DimensionManagerList_93", "epm-eb-formplugin"));
                }
            }

            // Starting from an empty array makes equalsAny false when the target has no parents in
            // the cache.
            String[] parentArry = new String[0];
            List<Member> parents = modelcache.getParents(viewId, modelcache.getMember(getDimInfo().getDimension().getNumber(), viewId, memberInfo.getNumber()), true);
            if (CollectionUtils.isNotEmpty(parents)) {
                parentArry = parents.stream().map(Member::getNumber).toArray(String[]::new);
            }
            // When "ICOEntity" is among the target's parent numbers, the move is rejected if any
            // offset entry in the same model names the cut member as either its inter-org or its
            // own org.
            if (org.apache.commons.lang3.StringUtils.equalsAny("ICOEntity", parentArry)) {
                QFilter qfModel = new QFilter("model", "=", getDimInfo().getModelId());
                QFilter interOrg = new QFilter("entryentity.interorg.number", "=", cutMember.getMember().getNumber());
                // The two org filters are OR-ed so that a match on either side of an offset entry
                // counts.
                interOrg.or(new QFilter("entryentity.myorg.number", "=", cutMember.getMember().getNumber()));
                boolean existOffsetData = QueryServiceHelper.exists("eb_offsetentry", new QFilter[]{qfModel, interOrg});
                if (existOffsetData) {
                    setBeforeAction(false);
                    getView().showTipNotification(ResManager.loadResFormat("存在合并抵消分录，不允许剪切至外部组织。",
                            "DimensionManagerList_94", "epm-eb-formplugin"));
                }

            }
        }

        // 视图循环引用问题处理
        if(IDUtils.isNotNull(viewId)){
            // These are the views grouped with the cut member's view, minus that view itself. With
            // no other view in the group no reference cycle can form, so the whole check ends
            // here.
            Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
            groupViewIds.removeIf(e -> e.equals(viewId));
            if(groupViewIds.isEmpty()){
                return;
            }
            QFBuilder tarBuilder = new QFBuilder();
            tarBuilder.add("model", "=", cutMember.getModelId());
            tarBuilder.add("view", "=", viewId);
            tarBuilder.add("dimension","=", cutMember.getDimensionId());
            // Finds the paste target's row in the cut member's view, to learn which underlying
            // member id (memberid) it points to.
            tarBuilder.add("id","in",Collections.singletonList(pasteObject.getLong("id")));
            DynamicObjectCollection memberInfoList = QueryServiceHelper.query("eb_viewmember",
                    "id,number,membersource,memberid", tarBuilder.toArrays());
            // Stays 0 when the target row is not found in that view, which then matches no
            // referencing row below.
            Long pasteMemberId = memberInfoList.stream()
                    .filter(e -> e.getLong("id") == pasteObject.getLong("id"))
                    .map(e -> e.getLong("memberid"))
                    .findFirst().orElse(0L);
            DynamicObject cutViewObj = BusinessDataServiceHelper.loadSingle(cutObject.getLong("id"), "eb_viewmember", "membersource");
            // A missing view-member row gives an empty source, which never equals INNER_REF, so no
            // cycle is reported.
            String cutMemberSource = cutViewObj == null ? "" : cutViewObj.getString("membersource");
            // Looks in the other grouped views for inner-reference rows that point at the same
            // underlying member as the paste target.
            QFBuilder qfOther = new QFBuilder(new QFilter("model", QCP.equals, cutMember.getModelId()));
            qfOther.add(new QFilter("view", QCP.in, groupViewIds));
            qfOther.add(new QFilter("dimension", QCP.equals, cutMember.getDimensionId()));
            qfOther.add(new QFilter("membersource", QCP.equals, ViewMemberSourceEnum.INNER_REF.getIndex()));
            qfOther.add(new QFilter("memberid", QCP.in,
                    memberInfoList.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet())));
            DynamicObjectCollection otherMembers = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,membersource"
                    , qfOther.toArray());
            List<DynamicObject> tarRefMember = otherMembers.stream().filter(e -> e.getLong("memberId") == pasteMemberId).collect(Collectors.toList());
            // Groups the matching reference rows by the view they live in, so each referencing
            // view is visited once.
            Map<Long, List<DynamicObject>> tarViewMap = tarRefMember.stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("view.id")));
            // A cycle exists only when the cut member is itself an inner reference. For example,
            // if view B holds an inner reference to target T and an inner-reference member is
            // pasted under T, the tip names B. Only the first such view is reported.
            for(Map.Entry<Long, List<DynamicObject>> entry : tarViewMap.entrySet()){
                if(ViewMemberSourceEnum.INNER_REF.getIndex().equals(cutMemberSource)){
                    setBeforeAction(false);
                    DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(entry.getKey(), "eb_dimensionview");
                    getView().showTipNotification(ResManager.loadResFormat("与视图“%1”产生循环引用，请检查。",
                            "DimensionManagerList_92", "epm-eb-formplugin", viewDy.getString("number")));
                    return;
                }
            }
        }
    }

    protected DynamicObject queryObject(DimManagerInfo dimManagerInfo) {
        // Returns the id row of the member whose model, dimension and number match, or null when
        // none exists. The view filter is added only when a view id is set, and the entity
        // searched depends on the info passed in.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", dimManagerInfo.getModelId());
        builder.add("dimension", "=", dimManagerInfo.getDimensionId());
        if (IDUtils.isNotNull(dimManagerInfo.getViewId())) {
            builder.add("view", "=", dimManagerInfo.getViewId());
        }
        builder.add("number", "=", dimManagerInfo.getMember().getNumber());
        return QueryServiceHelper.queryOne(getMemberModel(dimManagerInfo), "id", builder.toArray());
    }

    /**
     * 业务规则校验：在途占用、实际数变动不允许新增下级，被引用成员不允许粘贴，
     * 不允许粘贴到自身或自身下级
     */
    protected void bizDataCheck(DimManagerInfo cutMember) {
        long modelId = getDimInfo().getModelId();
        long dimensionId = getDimInfo().getDimensionId();
        long selectMemberId = getDimInfo().getMemberId();
        // The selected member's parent id is needed only for the ChangeType check below.
        long parentId = getDimInfo().getMember().getParentId();
        String dimensionNumber = getDimInfo().getDimension().getNumber();

        /* 在途占用维度不允许新增下级 */
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber) && "BudgetOccupation".equals(getDimInfo().getMember().getNumber())) {
            dealError(ResManager.loadKDString("在途占用预算不允许新增下级。", "DimMemBaseAction_24", "epm-eb-cube"));
            setBeforeAction(false);
            return;
        }

        /* 实际数变动维度不允许新增下级 */
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)) {
            // For ChangeType, the selected member's parent is loaded by id; if it is
            // "ActualChanges", the selected member may not take children.
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentId,
                    "eb_viewmember", "id,number");
            if(parent!=null && "ActualChanges".equals(parent.getString("number"))){
                dealError(ResManager.loadKDString("实际数初始化下级不允许新增下级。",
                        "DimensionManagerList_64", "epm-eb-formplugin"));
                setBeforeAction(false);
                return;
            }
        }

        //检查是否被引用
        if (IDUtils.isNotNull(getDimInfo().getViewId())) {
            DynamicObject selectMember = BusinessDataServiceHelper.loadSingleFromCache(selectMemberId,
                    "eb_viewmember", "memberid");
            selectMemberId = selectMember.getLong("memberid");
        }
        // Any quote on the selected member blocks the paste; openapi callers get the quote message
        // as an exception, while form users see it in a message box.
        CheckQuote quote = QuoteBuilder.build(modelId, dimensionId, getDimInfo().getViewId(),
                kd.epm.eb.common.utils.CollectionUtils.asSet(new Long[]{selectMemberId}), MemberTypeEnum.MEMBER);
        QuoteCheckResult result = MemberQuote.get().checkQuoteDataResult(quote);
        if (result.isHasQuote()) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(result.getMsg());
            }
            setBeforeAction(false);
            getView().showMessage(
                    ResManager.loadKDString("维度成员已被引用， 不允许粘贴。", "DimMemBaseAction_23", "epm-eb-cube"),
                    result.getMsg(), MessageTypes.Default
            );
            return;
        }

        // 不可剪切粘贴到自己或者自己的子成员
        Set<Long> childrenIds = DimensionServiceHelper.getAllChildrenId(cutMember.getDimension().getMembermodel(),
                cutMember.getModel().getId(), cutMember.getDimension().getId(), cutMember.getViewId(),
                cutMember.getMember().getId(), true);
        if (childrenIds.contains(getDimInfo().getMemberId())) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不可将成员移动到自身或自身下级成员下。",
                        "DimensionManagerList_76", "epm-eb-formplugin"));
            }

            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("不允许将剪切的成员粘帖到自己或自己下级的成员下。",
                    "DimMemBaseAction_9", "epm-eb-cube"));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        // Nothing is moved unless the superclass kept the do-action flag set.
        if (!isDoAction()) return;

        memberPaste();
    }

    private void memberPaste() {
        // Re-reads the cut member because doAction runs after the confirm dialog, and the data may
        // have changed during that wait.
        String cutMemberCache = getPageCache().get(getPasteMemberKey());
        if (StringUtils.isEmpty(cutMemberCache)) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。",
                        "DimensionManagerList_75", "epm-eb-formplugin"));
            }

            setAfterAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先剪切成员。",
                    "DimMemBaseAction_41", "epm-eb-cube"));
            return;
        }

        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);

        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        long selectMemberId = getDimInfo().getMember().getId();
        long cutMemberId = cutMember.getMember().getId();
        // The member entity of the target is used for the subtree lookup, the load and the
        // leaf-flag update below.
        String _entityNumber = getMemberModel(getDimInfo());

        /*再次校验一下!!!*/
        /*提交的数据是否存在*/
        DynamicObject cutObject = queryObject(cutMember);
        if (cutObject == null) {
            dealError(ResManager.loadKDString("要剪切的成员已不存在，请检查。",
                    "DimMemBaseAction_48", "epm-eb-cube"));
            setAfterAction(false);
            return;
        }

        // 被粘贴的数据是否存在
        DynamicObject pasteObject = queryObject(getDimInfo());
        if (pasteObject == null) {
            dealError(ResManager.loadKDString("选择的维度成员已不存在，请重新选择。",
                    "DimMemBaseAction_50", "epm-eb-cube"));
            setAfterAction(false);
            return;
        }
        //检查是否被引用
        long memberId = selectMemberId;
        if (IDUtils.isNotNull(getDimInfo().getViewId())) {
            DynamicObject selectMember = BusinessDataServiceHelper.loadSingleFromCache(memberId,
                    "eb_viewmember", "memberid");
            memberId = selectMember.getLong("memberid");
        }
        CheckQuote quote = QuoteBuilder.build(modelId, dimensionId, getDimInfo().getViewId(),
                kd.epm.eb.common.utils.CollectionUtils.asSet(new Long[]{memberId}), MemberTypeEnum.MEMBER);
        QuoteCheckResult result = MemberQuote.get().checkQuoteDataResult(quote);
        if (result.isHasQuote()) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(result.getMsg());
            }
            setAfterAction(false);
            getView().showMessage(
                    ResManager.loadKDString("维度成员已被引用， 不允许粘贴。", "DimMemBaseAction_23", "epm-eb-cube"),
                    result.getMsg(), MessageTypes.Default);
            return;
        }

        // 操作成员及下级全部数据
        Set<Long> childrenIds = DimensionServiceHelper.getAllChildrenId(_entityNumber,
                modelId, dimensionId, cutMember.getViewId(), cutMemberId, true);
        // An empty subtree means the cut member cannot be resolved; the case is only recorded in
        // the stats, and afterAction is skipped.
        if (childrenIds.isEmpty()) {
            setAfterAction(false);
            getStats().addInfo("childrenIds is null.");
            return;
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", cutMember.getModelId());
        builder.add("dimension", "=", cutMember.getDimensionId());
        //视图
        if (IDUtils.isNotNull(cutMember.getViewId())) {
            builder.add("view", "=", cutMember.getViewId());
        }
        // The load is sorted by level ascending, so each parent comes before its children. The cut
        // member has the smallest level in its subtree and is expected at index 0, which the loop
        // below relies on.
        builder.add("id", "in", childrenIds);
        DynamicObject[] load = BusinessDataServiceHelper.load(_entityNumber,
                "id,number,longnumber,parent,level,dseq,modifytime,modifier", builder.toArray(), "level");
        if (load == null || load.length == 0) {
            setAfterAction(false);
            getStats().addInfo("load is null.");
            return;
        }

        // Keys are row ids, so the map has no duplicate keys. It holds the same objects as the
        // load array, so changes made through either are seen by both.
        Map<Long, DynamicObject> memberMap = Arrays.stream(load).collect(Collectors.toMap(m -> m.getLong("id"), m -> m));
        // If the cut member is not among the loaded rows, the subtree query and the cached cut
        // data disagree, so the paste stops.
        DynamicObject _cutMember = memberMap.get(cutMember.getMember().getId());
        if (_cutMember == null) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。",
                        "DimensionManagerList_75", "epm-eb-formplugin"));
            }
            getView().showTipNotification(ResManager.loadKDString("未找到剪切成员，请刷新后重试。",
                    "DimensionManagerList_35", "epm-eb-formplugin"));

            setAfterAction(false);
            return;
        }

        //剪切成员的父级已是当前选择的成员
        if (_cutMember.getDynamicObject("parent").getLong("id") == selectMemberId) {
            setAfterAction(false);
            getStats().addInfo("cutMember parent is currMember.");
            return;
        }

        MemberInfo currMember = getDimInfo().getMember();
        // Rebuilds the path from the new parent. For example, a target longnumber "A!B" at level 2
        // and cut number "C" give "A!B!C" at level 3.
        _cutMember.set("longnumber", currMember.getLongnumber() + "!" + _cutMember.getString("number"));
        _cutMember.set("level", currMember.getLevel() + 1);
        //设置父级&排序号
        _cutMember.set("parent", currMember.getId());
        // The sort number is taken from the helper for the new parent, so the moved member gets a
        // slot among the target's children.
        _cutMember.set("dseq", DimensionServiceHelper.getDSeq(currMember.getId(),
                getMemberModel(getDimInfo()), getDimInfo().getViewId()));

        // Collects the numbers of the moved descendants; the cut and target numbers are added
        // inside the transaction.
        Set<String> pasteNumbers = Sets.newHashSetWithExpectedSize(load.length + 2);

        // Starts at 1 because index 0 is the already updated cut member. Each child takes its
        // parent's new values; for example, "A!B!C" at level 3 gives child D "A!B!C!D" at level 4.
        for (int i = 1, in = load.length; i < in; i++) {
            DynamicObject _child = load[i];
            DynamicObject _parent = memberMap.get(_child.getDynamicObject("parent").getLong("id"));
            _child.set("longnumber", _parent.getString("longnumber") + "!" + _child.getString("number"));
            _child.set("level", _parent.getInt("level") + 1);

            pasteNumbers.add(_child.getString("number"));
        }

        // A new transaction holds the save, the leaf flags and the main/sub sign; any failure
        // marks it for rollback and is rethrown with its message.
        try (TXHandle tx = TX.requiresNew("pasteMember")) {
            try {
                // Saves every loaded row, the re-parented cut member and all recomputed
                // descendants, in one call.
                SaveServiceHelper.save(load);

                // 更新原父节点与新父节点的 isLeaf
                DimensionServiceHelper.updateIsLeafByParentId(new Long[]{cutMember.getMember().getParentId(),
                        getDimInfo().getMember().getId()}, modelId, dimensionId, _entityNumber);

                /* 在粘贴时主子体系的时设置相关信息 */
                pasteNumbers.add(cutMember.getMember().getNumber());
                // The old position is not included; the numbers of the cut member and the new
                // parent are added so that their sub-model copies are also flagged.
                pasteNumbers.add(getDimInfo().getMember().getNumber());
                // A view number switches updateMainSubSign to view-member rows; a null view keeps
                // the dimension's member entity.
                updateMainSubSign(pasteNumbers, cutMember.getView() != null ? cutMember.getView().getNumber() : null);
            } catch (Exception ex) {
                log.error("member-paste-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        } finally {
            // Runs whether the save succeeded or failed: the dimension is re-checked and the
            // cached model is dropped, so later reads see the stored state.
            CubeUtils.get().checkDimension(getDimInfo().getModel().getId(), getDimInfo().getDimension().getId());
            ModelCacheContext.removeModel(modelId);
        }
        // Success is shown for form users, and for openapi calls only while the before-action flag
        // is still set.
        if(!"openapi".equals(getBizEntityNumber())||isBeforeAction()){
            getView().showSuccessNotification(ResManager.loadKDString("粘贴成功。",
                    "DimensionManagerList_36", "epm-eb-formplugin"));
        }
        // Both cut entries are cleared, so the same cut cannot be pasted a second time.
        getPageCache().remove("cutMemberIds");
        getPageCache().remove("cutViewMemberIds");
        // The syncing below is submitted to the pool after the transaction has closed, so it does
        // not share the paste's rollback.
        EBThreadPoolExecutor.executeOnce(() -> {
            //EB 成员表不需要执行OLAP同步
            if (getDimInfo().getModel().isEb()) {
                ShrekOlapServiceHelper.clearParentDataNullForEb(cutMember.getMember().getParentId(), cutMember.getDimension().getMembermodel());
                syncDataLockWhenEntityParse(cutMember, getDimInfo());
            } else {
                //同步视图成员
                if (IDUtils.isNotNull(getDimInfo().getViewId())) {
                    ViewMemberManager.getInstance().syncViewMember(getDimInfo().getModelId(),
                            getDimInfo().getDimension().getNumber(), getDimInfo().getViewId(), null);
                }
                syncOlapMembersWhenPaste(cutMember);
                /*规则更新*/
                RuleUpdateServiceImpl.getInstance().updateAfterMemberPaste(modelId, getDimInfo().getDimension().getId(), childrenIds);
            }
        }, "memberPaste");
    }

    /**
     * 1、根据模型id获取子体系id
     * 2、子体系中涉及粘贴的成员，主子标识更新为“3”
     *
     * @param pasteNumbers 主数据编码
     */
    private void updateMainSubSign(Set<String> pasteNumbers, String viewNumber) {
        // Flags the pasted members in every sub-model of the current model with sign "3"; when
        // there are no sub-models, nothing happens.
        DimManagerInfo dimManagerInfo = getDimInfo();
        if (dimManagerInfo != null) {
            Long modelId = dimManagerInfo.getModel().getId();
            String dataMeta = dimManagerInfo.getDimension().getMembermodel();
            // With a view number, the view-member entity is searched instead of the dimension's
            // member entity.
            if (StringUtils.isNotEmpty(viewNumber)) {
                dataMeta = "eb_viewmember";
            }

            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
            // 不存在子体系
            if (allSubIds.isEmpty()) {
                return;
            }
            // 查询编码对应的id
            QFilter qFilter = new QFilter("model", "in", allSubIds);
            // Rows in sub-models are matched by number and, when set, by view number, because ids
            // differ between models.
            if (StringUtils.isNotEmpty(viewNumber)) {
                qFilter.and("view.number", "=", viewNumber);
            }
            qFilter.and("number", "in", pasteNumbers);

            // The user-defined member entity holds several dimensions, so number alone could match
            // members of other dimensions; the dimension number narrows it.
            if (DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(dataMeta)) {
                qFilter.and("dimension.number", "in", dimManagerInfo.getDimension().getNumber());
            }
            DynamicObjectCollection numberList = QueryServiceHelper.query(dataMeta,
                    "id", qFilter.toArray());
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject dynamicObject : numberList) {
                ids.add(dynamicObject.getLong("id"));
            }

            // 批量更新主子标识
            BgmdMainSubControlHelper.getInstance().updateSubSign(dataMeta, "3", ids);
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();
        if (!isAfterAction()) return;

        // 刷新数据
        if (getPlugin() instanceof BaseDimensionManager) {
            // Dimensions without views, and EB models, reload the whole member tree; the rest
            // refresh the list or view using the tag and node key kept in the page cache.
            if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) || getDimInfo().getModel().isEb()) {
                ((BaseDimensionManager) getPlugin()).refreshMember();
            } else {
                String tag = getPageCache().get("tag");
                String currentNodeKey = getPageCache().get("currentNodeKey");
                ((BaseDimensionManager) getPlugin()).refreshListOrViewMember(currentNodeKey, tag);
            }
            ((BaseDimensionManager) getPlugin()).clearCache();
        }


        /*增加自定义明细维度 复用 dataset list plugin*/
        if (getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) getPlugin()).refreshMembers();
            ((DataSetListPlugin) getPlugin()).setTab(true);
            ((DataSetListPlugin) getPlugin()).clearCache();
        }

        // The arguments fill the description's placeholders: %1 gets the dimension name and %2 the
        // target's "name-number".
        writeLog(getDimInfo().getMember().getNumber(), "paste", getOpName(), getOpDescription(),
                new String[]{getDimInfo().getDimension().getName(), getDimInfo().getMember().getName() + '-' + getDimInfo().getMember().getNumber()});

    }

    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("维度成员粘贴", "MemberPasteAction_0", "epm-eb-formplugin");
    }

    protected MultiLangEnumBridge getOpDescription() {
        // Log description template; %1$s is the dimension name and %2$s the target member's name
        // and number.
        return new MultiLangEnumBridge("维度-%1$s，粘贴维度成员及子成员-(%2$s)", "MemberPasteAction_1", "epm-eb-formplugin");
    }


    /**
     * 同步原父节点与新父节点的成员到olap
     *
     * @param cutMember 被剪切的成员
     */
    private void syncOlapMembersWhenPaste(DimManagerInfo cutMember) {


        //同步数据集
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(getDimInfo().getModel().getId(), "epm_model");
        // Both parents are pushed to OLAP with the same datasets, entity and config, chosen from
        // the model type (EB or BgMD).
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        String dimNum = getDimInfo().getDimension().getNumber();
        ShrekConfig config;
        if (getModelCache(getDimInfo().getModel().getId()).getModelobj().isModelByEB()) {
            config = ShrekConfigServiceHelper.getEBConfig();
        } else {
            config = ShrekConfigServiceHelper.getBgMDConfig();
        }
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimNum);

        Model _model = Model.of(model);

        //原父节点更新，目标父节点更新
        updateParentDynamicCalc(cutMember.getMember().getParentId(), datasets, _model, entityNumber, dimNum, config);
        updateParentDynamicCalc(getDimInfo().getMember().getId(), datasets, _model, entityNumber, dimNum, config);

    }

    private void updateParentDynamicCalc(Long parentId, List<Dataset> datasets, Model model, String entityNumber, String dimNum, ShrekConfig config) {
        // With a view, parent and children come from view-member rows and carry memberid; without
        // a view, Account rows also carry their dataset.
        boolean hasView = IDUtils.isNotNull(getDimInfo().getViewId());
        String selectFields = "id,number,dseq,aggoprt,isleaf,level";
        if (hasView) {
            selectFields += ",memberid";
        } else if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {//科目
            selectFields = "id,number,dseq,dataset,aggoprt,isleaf,level";
        }

        String _entityNumber = hasView ? "eb_viewmember" : entityNumber;
        // Loads the parent row and its direct children by id from the chosen entity.
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(_entityNumber, selectFields, new QFilter[]{new QFilter("id", QCP.equals, parentId)});
        List<DynamicObject> children = DimensionServiceHelper.queryChildren(selectFields, parentId, _entityNumber);

        // Under the Account root, children are split by dataset so each dataset cube gets only its
        // own accounts; other Account parents and all other dimensions send every child to all
        // datasets.
        if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            // 科目父级按照数据集落
            if (SysDimensionEnum.Account.getNumber().equals(parent.getString("number"))) {
                for (Dataset dataset : datasets) {
                    List<DynamicObject> _children = children.stream().filter(doj ->
                            dataset.getId().equals(doj.getLong("dataset"))).collect(Collectors.toList());
                    ShrekOlapServiceHelper.updateCubeMember(model, dataset, dimNum, Member.of(parent, _children), config);
                }
            } else {
                ShrekOlapServiceHelper.updateCubeMember(model, datasets, dimNum, Member.of(parent, children), config);
            }
        } else {
            ShrekOlapServiceHelper.updateCubeMember(model, datasets, dimNum, Member.of(parent, children), config);

        }
    }


    private void syncDataLockWhenEntityParse(DimManagerInfo cutMember, DimManagerInfo currMember) {
        // Data locks are copied only when the Entity dimension is being pasted.
        if (!SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber())) {
            return;
        }

        long modelId = currMember.getModel().getId();
        long currMemberId = currMember.getMember().getId();
        long cutParentId = cutMember.getMember().getParentId();
        IModelCacheHelper modelCacheHelper = getModelCache(modelId);

        // The target is looked up in its own view and the old parent in the cut member's view.
        Member currentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currMember.getViewId(), Long.valueOf(currMemberId));
        Member parentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), cutMember.getViewId(), Long.valueOf(cutParentId));

        // The ancestors of the old parent are numbered by their position in the returned list; a
        // lower index wins when several ancestors hold a lock for the same key.
        List<Member> allFather = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), cutMember.getViewId(), parentMember.getNumber(), RangeEnum.ANCESTOR.getIndex());
        Map<String, Integer> fatherSortMap = new HashMap<>(allFather.size());
        int index = 0;
        for (Member member : allFather) {
            fatherSortMap.put(member.getNumber(), index++);
        }
        List<Long> bizModelIdList = BusinessModelServiceHelper.getInstance().getRefBaseViewBizModelIdsByDimId(modelId, currMember.getDimension().getId());
        // Each business model that references this dimension is handled on its own, with its own
        // lock map.
        for (Long bizModelId : bizModelIdList) {
            DataLockPageUserSelect tryKey = null;
            Map<DataLockPageUserSelect, Pair<Integer, Integer>> collectMap = new HashMap<>(16);
            boolean needskip = false;

            QFilter qFilter = new QFilter("model", QCP.equals, modelId);
            qFilter.and(new QFilter("businessmodel", QCP.equals, bizModelId));
            // Reads locks held by the old parent's ancestors or by the target itself, sorted so
            // that all rows for one year/version/datatype/audittrail key are contiguous.
            qFilter.and(new QFilter("entity", QCP.in, fatherSortMap.keySet()).or(new QFilter("entity", QCP.equals, currentMember.getNumber())));

            try (DataSet dataSet = QueryServiceHelper.queryDataSet("bgmdDataLockBuildCache", "bgmd_datalock",
                    "year,version,datatype,audittrail,entity,periodinteger", qFilter.toArray(), "year,version,datatype,audittrail")) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long yearId = next.getLong("year");
                    Long versionId = next.getLong("version");
                    Long datatypeId = next.getLong("datatype");
                    Long audittrailId = next.getLong("audittrail");
                    DataLockPageUserSelect currentKey = new DataLockPageUserSelect(yearId, versionId, datatypeId, audittrailId);
                    // A new key resets the skip flag. This depends on the sort order, since rows
                    // for one key are never interleaved with other keys.
                    if (tryKey == null || !tryKey.equals(currentKey)) {
                        needskip = false;
                        tryKey = currentKey;
                    }
                    if (needskip) {
                        continue;
                    }
                    String entityNumber = next.getString("entity");
                    Integer periodinteger = next.getInteger("periodinteger");
                    // A target that already has a lock for this key needs none copied: the pending
                    // entry is removed, and the rest of the key's rows are skipped.
                    if (currentMember.getNumber().equals(entityNumber)) {
                        collectMap.remove(tryKey);
                        needskip = true;
                        continue;
                    }
                    Pair<Integer, Integer> pair = collectMap.get(tryKey);
                    // The filter ensures that non-target rows belong to an ancestor, so this
                    // lookup finds an index.
                    index = fatherSortMap.get(entityNumber);
                    if (pair == null) {
                        collectMap.put(tryKey, new Pair<>(index, periodinteger));
                    } else {
                        Integer oldIndex = pair.getKey();
                        // Keeps the period of the lowest-indexed ancestor. For example, rows at
                        // index 2 with period 6 and index 0 with period 3 leave (0, 3).
                        if (index < oldIndex) {
                            collectMap.put(tryKey, new Pair<>(index, periodinteger));
                        }
                    }
                }
            }
            List<DynamicObject> dynamicObjects = new ArrayList<>(16);

            for (Map.Entry<DataLockPageUserSelect, Pair<Integer, Integer>> entry : collectMap.entrySet()) {
                DataLockPageUserSelect key = entry.getKey();
                Pair<Integer, Integer> pair = entry.getValue();
                // Creates one new lock row per remaining key for the target entity, using the
                // period chosen above.
                DynamicObject datalockDoj = BusinessDataServiceHelper.newDynamicObject("bgmd_datalock");
                datalockDoj.set("model", modelId);
                datalockDoj.set("businessmodel", bizModelId);
                datalockDoj.set("year", key.getPeriod());
                datalockDoj.set("version", key.getVersion());
                datalockDoj.set("datatype", key.getDataType());
                datalockDoj.set("audittrail", key.getAuditTrail());
                datalockDoj.set("entity", currentMember.getNumber());
                datalockDoj.set("periodinteger", pair.getValue());
                dynamicObjects.add(datalockDoj);
            }

            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                // After saving, the entity cache and the data-lock cache for this business model
                // are cleared so the new locks are read back.
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[]{}));
                BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("bgmd_datalock"));
                BgmdDataLockCacheHelper.clearDataLock(modelId, bizModelId);
            }
        }


    }


}
