/*
 * Deletes one dimension member from the dimension manager or data set list in three phases.
 * beforeAction rejects protected or referenced members and ends by opening an OK/Cancel confirm
 * that reports back to the plugin under "delMemberConfirmBack". doAction removes the member
 * through ViewMemberManager, either straight from the dimension or from the current view, and
 * keeps the returned member numbers. afterAction refreshes whichever plugin started the action,
 * shows a success tip and writes an operation log built from those numbers, so memberNumbers is
 * the state shared between the last two phases.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Each check in beforeAction that fails shows a tip or message and clears the before-action flag;
 * only a member passing every check reaches the confirm dialog.
 */
public class MemberDeleteAction extends MemberPermAction {

    /**
     * Filled in doAction from the set the delete call returns and read in afterAction for the log
     * detail; it is never cleared, so a reused instance would also log earlier deletions.
     */
    private final List<String> memberNumbers = Lists.newLinkedList();

    /**
     * Member numbers protected only in the InternalCompany dimension; matched exactly and
     * case-sensitively through StringUtils.equalsAny.
     */
    private static final String[] IC_PRESET = new String[]{"ICTotal", "ICEntity", "ICNone", "ICOEntity"};
    /**
     * Member numbers protected only in the ChangeType dimension, checked the same way as
     * IC_PRESET.
     */
    private static final String[] CT_PRESET = new String[]{"BOP", "CurrentPeriod", "EBChanges", "EndingBalance", "YTD", "ActualChanges", "ControlChanges", "DataIntegration", "Execute", "Occupation"};

    public MemberDeleteAction(@NotNull IFormView view,
                              @NotNull IFormPlugin plugin,
                              @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache,
                              @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public boolean isCallBack() {
        // Always true, matching beforeAction, which ends by opening a confirm dialog with a
        // callback rather than deleting directly.
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // The parent's beforeAction may already have vetoed the action through this flag.
        if (!this.isBeforeAction()) {
            return;
        }
        int level = this.getDimInfo().getMember().getLevel();
        // The root member sits at level 1 or less and may never be deleted.
        if (level <= 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除维度成员的根节点。", "DimMemBaseAction_2", "epm-eb-cube"));
            this.setBeforeAction(false);
            return;
        }
        // Members under single ERP control cannot be deleted while that mapping exists.
        if (ErpMappingRelationService.getInstance().checkSingleErpControlByMember(this.getDimInfo().getMember().getId())) {
            this.getView().showTipNotification(FormPluginTipUtils.erpControlMemberDelete());
            this.setBeforeAction(false);
            return;
        }
        IModelCacheHelper modelCache = getModelCache(this.getDimInfo().getModelId());
        Dimension dimension = modelCache.getDimension(this.getDimInfo().getDimensionId());
        String number = this.getDimInfo().getMember().getNumber();
        // A preset list applies only when the member's dimension number matches, so "YTD" is
        // deletable in any dimension other than ChangeType.
        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()) && StringUtils.equalsAny(number, IC_PRESET)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
            this.setBeforeAction(false);
            return;
        }else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()) && StringUtils.equalsAny(number, CT_PRESET)){
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
            this.setBeforeAction(false);
            return;
        }
        // 不区分成员
        if (dimension.getNoneNumber().equals(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除维度的不区分成员。", "DimMemBaseAction_2_1", "epm-eb-cube"));
            this.setBeforeAction(false);
            return;
        }
        String memberSource = this.getDimInfo().getMember().getMembersource();
        // Dimensions without views, and EB models, store the source on the member itself, so it is
        // compared with MemberSourceEnum; otherwise the selected row is a view member and
        // ViewMemberSourceEnum applies.
        if (View.NoViewDimNums.contains(this.getDimInfo().getDimension().getNumber()) || this.getDimInfo().getModel().isEb()) {
            if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
                this.setBeforeAction(false);
                return;
            }
        } else if (ViewMemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
            this.setBeforeAction(false);
            return;
        }

        String dimensionNumber = this.getDimInfo().getDimension().getNumber();
        // AuditTrail members must pass CommonCheckUtil.checkCanCutOrDelete against the model
        // cache, keyed by member number.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber) && !CommonCheckUtil.checkCanCutOrDelete(modelCache, this.getDimInfo().getMember().getNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("存在调整分解用途的线索成员时，至少存在一个同层级的报表填报用途成员。", "DimMemBaseAction_57", "epm-eb-cube"));
            return;
        }
        long modelId = this.getDimInfo().getModelId();
        long viewId = this.getDimInfo().getViewId();
        long selectMemberId = this.getDimInfo().getMemberId();
        // mId is the id given to the reference check; it starts as the selected id and is replaced
        // below when that id names a view member row.
        long mId = selectMemberId;
        boolean onlyCurrView = false;
        boolean checkReport = true;
        boolean dateCheck = true;
        boolean noCheckSpecified = false;
        // For view-based dimensions the selected id points to an eb_viewmember row, whose memberid
        // is the real member. If that row is an inner or outer reference, only the current view is
        // checked and report and data checks are skipped; in a non-default view
        // ViewMemberManager.excludeResourceEnum is excluded as well. Example: an outer reference
        // in a non-default view gives onlyCurrView true, checkReport false, dateCheck false,
        // noCheckSpecified true.
        if (!View.NoViewDimNums.contains(this.getDimInfo().getDimension().getNumber()) && !this.getDimInfo().getModel().isEb()) {
            DynamicObject viewMember = BusinessDataServiceHelper.loadSingleFromCache(selectMemberId, "eb_viewmember",
                    "id,memberid,membersource");
            mId = viewMember.getLong("memberid");
            if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(viewMember.getString("membersource")) ||
                    ViewMemberSourceEnum.OUTER_REF.getIndex().equals(viewMember.getString("membersource"))) {
                onlyCurrView = true;
                checkReport = false;
                dateCheck = false;
                if (!ViewGroupServiceHelper.getInstance().isDefaultView(viewId)) {
                    noCheckSpecified = true;
                }
            }
        }
        // Builds a reference check for just this one member id, with child checking on and the
        // flags above applied.
        CheckQuote checkQuote = QuoteBuilder.build(modelId, this.getDimInfo().getDimensionId(), viewId,
                Sets.newHashSet(mId), MemberTypeEnum.MEMBER);
        checkQuote.setCheckChild(true);
        checkQuote.setDataCheck(dateCheck);
        checkQuote.setOnlyCurrView(onlyCurrView);
        checkQuote.setCheckReport(checkReport);
        // References from view members are always left out of the check.
        checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
        if (noCheckSpecified){
            checkQuote.addAllExclude(ViewMemberManager.excludeResourceEnum);
        }
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
        // Any reference blocks deletion; quote.getMsg() supplies the detail text shown under the
        // message.
        if (quote.isHasQuote()) {
            this.setBeforeAction(false);
            this.getView().showMessage(ResManager.loadKDString("维度成员已被引用，不允许删除 。", "DimMemBaseAction_22", "epm-eb-cube"), quote.getMsg(), MessageTypes.Default);
            return;
        }
        // Re-reads the flag so the confirm appears only when no earlier step vetoed the action.
        if (this.isBeforeAction()) {
            String description = ResManager.loadKDString("确认删除当前成员及其所有下级成员？", "DimensionManagerList_14", "epm-eb-formplugin");
            // The plugin's confirm handler receives this callback id when the user answers.
            this.getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delMemberConfirmBack", this.getPlugin()));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        // The parent's doAction can cancel the deletion through this flag.
        if (!this.isDoAction()) {
            return;
        }
        // The finally block writes the end marker and the log line even when the delete call
        // throws.
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-delete-member.");
        try {
            Set<String> delSet;
            // Same branching as in beforeAction: non-view dimensions and EB models delete by
            // member id, others delete the view member within the current view id.
            if (View.NoViewDimNums.contains(this.getDimInfo().getDimension().getNumber()) || this.getDimInfo().getModel().isEb()) {
                delSet = ViewMemberManager.getInstance().deleteDimMember(this.getDimInfo().getModel().getId(),
                        this.getDimInfo().getDimension().getNumber(), this.getDimInfo().getMember().getId());
            } else {
                delSet = ViewMemberManager.getInstance().deleteViewMember(this.getDimInfo().getModel().getId(),
                        this.getDimInfo().getDimension().getNumber(), this.getDimInfo().getViewId(), this.getDimInfo().getMember().getId());
            }
            // Only reached when the delete returns normally; after an exception memberNumbers
            // keeps its previous contents.
            memberNumbers.addAll(delSet);
        } finally {
            stats.addInfo("end-delete-member.");
            log.info(stats.toString());
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();

        // The refresh depends on the calling plugin: view-based dimensions reload from the page
        // cache's tag and currentNodeKey, others reload members; both then clear the plugin's
        // cache.
        if (this.getPlugin() instanceof BaseDimensionManager) {
            if (!View.NoViewDimNums.contains(this.getDimInfo().getDimension().getNumber())&&!this.getDimInfo().getModel().isEb()) {
                String tag = this.getPageCache().get("tag");
                String currentNodeKey = this.getPageCache().get("currentNodeKey");
                ((BaseDimensionManager) this.getPlugin()).refreshListOrViewMember(currentNodeKey, tag);
            } else {
                ((BaseDimensionManager) this.getPlugin()).refreshMember();
            }
            ((BaseDimensionManager) this.getPlugin()).clearCache();
        }

        // DataSet
        if (this.getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) this.getPlugin()).refreshMembers();
            ((DataSetListPlugin) this.getPlugin()).clearCache();
        }

        // The success tip stays visible for 1000 milliseconds.
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_71", "epm-eb-formplugin"), 1000);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除维度成员", "DimensionManagerList_32", "epm-eb-formplugin");
        // %1$s is the placeholder writeLog fills in for the dimension.
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除(%1$s)维度的成员", "DimensionManagerList_33", "epm-eb-formplugin");
        // Deleted numbers joined with commas, e.g. ["A01","A0101"] gives "A01,A0101"; an empty
        // list gives an empty string.
        String opDetail = StringUtils.join(memberNumbers, ',');
        // The log entry is keyed by the selected member's number with operation "delete".
        this.writeLog(this.getDimInfo().getMember().getNumber(), "delete", opName, opDescription, opDetail);
    }
    
}
