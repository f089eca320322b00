/*
 * Decides whether a member operation chosen on the dimension-member page may proceed before it
 * runs. verification() reads the action key from the IAction and routes add, edit and delete to
 * their own checks; every other key goes to verifyOther, which handles cut, paste and move. All
 * checks read the target dimension, member, model and view from the shared DimManagerInfo. Most
 * rejections go through dealError, which throws for openapi callers and otherwise shows a tip on
 * the view; verifyCosmicMember instead shows a message dialog directly. Subclasses override the
 * protected hooks, such as verifyEdit, to add dimension-specific rules.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.formplugin.dimension.action.BaseOperationAction;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public abstract class BaseMemberVerification implements IVerification {

    /**
     * Target of the operation: dimension, selected member, model and optional view id; every check
     * reads from it.
     */
    private final DimManagerInfo dimInfo;

    /**
     * Supplies the action key that verification() and verifyOther() switch on.
     */
    private final IAction action;

    private final IFormPlugin plugin;

    /**
     * Receives tips and messages, and its page id decides whether errors are thrown instead (see
     * getBizEntityNumber).
     */
    private final IFormView view;

    /**
     * Holds the cut selection that a rejected paste clears.
     */
    private final IPageCache pageCache;

    protected DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    protected IAction getAction() {
        return action;
    }

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    protected IFormView getView() {
        return view;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    public BaseMemberVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        this.dimInfo = dimInfo;
        this.action = action;
        this.plugin = plugin;
        this.view = view;
        this.pageCache = pageCache;
    }


    /**
     * A key that matches none of the three cases falls to verifyOther, which passes unknown keys.
     * Returns true only when the chosen check passes; in openapi mode a failing check throws
     * instead of returning false.
     */
    @Override
    public boolean verification() {
        boolean verify;
        switch (action.getActionKey()) {
            case "btn_addmember":  // 新增
                verify = verifyAddNew();
                break;
            case "btn_editmember": // 编辑
                verify = verifyEdit();
                break;
            case "btn_delmember":// 删除
                verify = verifyDelete();
                break;
            default:
                verify = verifyOther();
        }

        return verify;
    }

    /**
     * 明细成员校验。非明细成员类直接成功
     *
     * @return 校验结果
     */
    private boolean verifyCosmicMember() {
        // Rejects removing a member when its parent would be left with no ordinary children while
        // a pending approval-adjustment member exists under that parent.
        DimManagerInfo dimInfo = getDimInfo();
        String dimensionNumber = dimInfo.getDimension().getNumber();
        long memberId = dimInfo.getMemberId();
        // The member is looked up by id in the model cache; if it is not cached, the check passes.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getDimInfo().getModel().getId());
        Member member = modelCache.getMember(dimensionNumber, dimInfo.getViewId(), memberId);
        if (member != null) {
            String parentNumber = member.getParentNumber();
            // The parent's pending-adjustment member is numbered parentNumber + "._inv", e.g.
            // parent P1 gives P1._inv; without it the check passes.
            Member cosmicMember = modelCache.getMember(dimensionNumber, getDimInfo().getViewId(), parentNumber + "._inv");
            if (cosmicMember != null) {
                Member parentMember = modelCache.getMember(dimensionNumber, getDimInfo().getViewId(), parentNumber);
                List<Member> children = parentMember.getChildrenNotWithCosmic();
                // Children are counted without that adjustment member, so a count of 1 means the
                // member being removed is the parent's only ordinary child and the parent would
                // become a detail member. This uses showMessage directly, not dealError, so
                // openapi calls get no exception here.
                if (children.size() == 1) {
                    getView().showMessage(ResManager.loadResFormat("%1的上级有未处理的审批调整记录，不允许变成明细成员，至少需有一个下级成员。", "DimMemBaseAction_56", "epm-eb-cube", member.getName()));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 新增的校验
     *
     * @return 校验结果
     */
    protected boolean verifyAddNew() {

        // The selected member is the one that would receive the new child.
        String memberNumber = getDimInfo().getMember().getNumber();
        String memberSource = getDimInfo().getMember().getMembersource();

        // 不区分成员规则
        String noneNumber = getDimInfo().getDimension().getShortNumber() + "None";
        // With a view id the member row is in eb_viewmember, otherwise in the dimension's own
        // member entity; the disabled-flag query below uses this choice.
        String entityNumber = IDUtils.isNotNull(getDimInfo().getViewId()) ? "eb_viewmember" :
                getDimInfo().getDimension().getMembermodel();

        // A preset member whose number is the short number plus "None" (e.g. short number XX gives
        // XXNone) cannot get children. A user-created member with that number is not blocked.
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource) && noneNumber.equals(memberNumber)) {
            dealError(ResManager.loadKDString("“不区分成员”不允许新增下级成员。", "DefinedDimensionAction_0", "epm-eb-cube"));
            return false;
        }

        QFilter qFilter = new QFilter("id", "=", getDimInfo().getMember().getId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityNumber, "disable", qFilter.toArray());
        // No row for the id means there is no disabled flag to check, so the add is allowed.
        if (dynamicObject != null && dynamicObject.getBoolean("disable")) {
            dealError(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
            return false;
        }

        return true;
    }

    /**
     * 编辑的校验
     *
     * @return 校验结果
     */
    protected boolean verifyEdit() {
        return true;
    }


    /**
     * 删除的校验
     *
     * @return 校验结果
     */
    protected boolean verifyDelete() {
        // Level 1 is the dimension root; a level of 0 or less is treated the same way.
        int level =  getDimInfo().getMember().getLevel();
        if(level <= 1){
            // 根节点
            dealError(ResManager.loadKDString("不允许删除维度成员的根节点。", "DimMemBaseAction_2", "epm-eb-cube"));
            return false;
        }
        String memberSource = getDimInfo().getMember().getMembersource();
        // Dimensions outside View.NoViewDimNums in non-EB models compare the source against the
        // view-member preset index. Other dimensions, and every dimension of an EB model, use the
        // plain member preset index; both branches give the same message.
        if (!View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) && !getDimInfo().getModel().isEb()) {
            if (ViewMemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
                dealError(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
                return false;
            }
        } else if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            dealError(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
            return false;
        }

        // 明细成员校验
        return verifyCosmicMember();
    }

    /**
     * 其他动作的校验
     *
     * @return 校验结果 true 通过
     */
    protected boolean verifyOther() {
        // Starts as true so that keys other than cut, paste and move pass without any check.
        boolean verify = true;
        switch (getAction().getActionKey()) {
            case "btn_cut": // 剪切

                verify = verifyCut();
                break;
            case "btn_paste": // 粘贴
                verify = verifyPaste();
                // Clearing both cut caches on failure keeps the cut selection from carrying over
                // past a rejected paste. In openapi mode dealError throws first, so this removal
                // is not reached.
                if (!verify) {
                    // 发生粘贴异常之后，删除剪切明细
                    getPageCache().remove("cutMemberIds");
                    getPageCache().remove("cutViewMemberIds");
                }
                break;
            case "btn_downmove": // 下移
            case "btn_upmove": // 上移
                verify = verifyMove();
                break;
            default:
        }
        return verify;
    }


    /**
     * 剪切的校验
     *
     * @return 校验结果 true 通过
     */
    protected boolean verifyCut() {
        // The cosmic check runs first because the cut member leaves its current parent, as with
        // delete; the preset and reference checks run only if it passes.
        boolean re = verifyCosmicMember();
        if (re) {
            boolean hasView = IDUtils.isNotNull(getDimInfo().getViewId());
            // 剪切预置成员
            if (BaseOperationAction.checkPresetSource(hasView, getDimInfo().getDimension().getShortNumber(), getDimInfo().getDimension().getMembermodel(), getDimInfo().getMember().getNumber(), getDimInfo().getMember().getMembersource())) {
                dealError(ResManager.loadKDString("不允许剪切预置成员。", "DimMemBaseAction_6", "epm-eb-cube"));
                re = false;
            } else if (BaseOperationAction.checkRefSource(hasView, getDimInfo().getMember().getMembersource())) {
                // For a referenced member the parent row is read from eb_viewmember, so
                // checkInnerRefSource is called with true. This uses loadSingle, while verifyMove
                // uses loadSingleFromCache. When no parent row is found, the cut is allowed.
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(getDimInfo().getMember().getParentId(), "eb_viewmember", "id,membersource");
                if (parent != null && BaseOperationAction.checkInnerRefSource(true, parent.getString("membersource"))) {
                    dealError(ResManager.loadKDString("引用成员不允许剪切。", "DimMemBaseAction_7", "epm-eb-cube"));
                    re = false;
                }

            }
        }
        return re;
    }

    /**
     * 错误信息处理：openapi 调用时抛出异常，否则前端提示
     *
     * @param errorInfo 错误信息
     */
    protected void dealError(String errorInfo) {
        // Throwing ends the whole verification, so a caller's return false runs only in the page
        // case, after the tip has been shown.
        if (OPENAPI.equals(getBizEntityNumber())) {
            throw new KDBizException(errorInfo);
        }
        getView().showTipNotification(errorInfo);
    }

    /**
     * 粘贴的校验
     *
     * @return 校验结果
     */
    protected boolean verifyPaste() {
        // The selected member is the paste target that would become the parent of the pasted
        // members. Checks run in a fixed order (inner reference, level-2 preset in a user-defined
        // dimension, verifyPreset, disabled flag), and the first failure reports its message and
        // stops.
        int level = getDimInfo().getMember().getLevel();
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String memberModel = getDimInfo().getDimension().getMembermodel();
        String memberSource = getDimInfo().getMember().getMembersource();
        boolean hasView = IDUtils.isNotNull(getDimInfo().getViewId());
        // 实体
        String _entityNumber = hasView ? "eb_viewmember" : getDimInfo().getDimension().getMembermodel();
        // 引用成员下级不允许粘贴
        if (BaseOperationAction.checkInnerRefSource(hasView, memberSource)) {
            dealError(ResManager.loadKDString("引用成员不允许粘贴下级。", "DimMemBaseAction_8", "epm-eb-cube"));
            return false;
        }
        /*
         * 对于“不区分成员”特殊处理，其成员类型是预置成员，但是可以新增下级（>=2）级
         */
        if (level == 2 && BaseOperationAction.checkPresetSource(hasView, dimShortNumber, memberModel, getDimInfo().getMember().getNumber(), memberSource)
                && BgDimensionServiceHelper.hasUserDefinedDimension(getDimInfo().getDimension().getMembermodel())) {
            dealError(ResManager.loadKDString("“不区分成员”不允许新增下级。", "DefinedDimensionAction_2", "epm-eb-cube"));
            return false;
        }

        // Level-2 preset targets in dimensions with user-defined dimensions were already rejected
        // above; verifyPreset decides which other preset targets may accept children.
        if (!verifyPreset(hasView)) {
            return false;
        }

        // Same disabled check as verifyAddNew, run last so the reference and preset messages take
        // precedence.
        QFilter qFilter = new QFilter("id", "=", getDimInfo().getMember().getId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(_entityNumber, "disable", qFilter.toArray());
        if (dynamicObject != null && dynamicObject.getBoolean("disable")) {
            dealError(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
            return false;
        }

        return true;
    }

    /**
     * Member-tree entities whose preset members may take pasted children only when the member is
     * the dimension root; filled in the static block below.
     */
    private static final Set<String> PASTE_DIM_ROOT = new HashSet<>();
    /**
     * 合法的预置成员
     * key：维度编码
     */
    private static final Map<String, Set<String>> PASTE_PRESET = new HashMap<>();

    static {
        // Maps a dimension number to the member numbers that may always receive pasted children.
        // verifyPreset returns true for these before any other rule, e.g. member Budget in
        // DataType.
        PASTE_PRESET.put("Account", CollectionUtils.asSet("Account"));
        PASTE_PRESET.put("Version", CollectionUtils.asSet("Version"));
        PASTE_PRESET.put("DataType", CollectionUtils.asSet("Budget", "Actual"));
        PASTE_PRESET.put("ChangeType", CollectionUtils.asSet("ActualChanges"));
        PASTE_PRESET.put("AuditTrail", CollectionUtils.asSet("AuditTrail", "ATTotal", "EntityInput"));

        // Holds the member-tree model names of Entity and ChangeType plus the user-defined member
        // tree; checkLawfulDim matches these against the dimension's member model.
        PASTE_DIM_ROOT.add(SysDimensionEnum.Entity.getMemberTreemodel());
        PASTE_DIM_ROOT.add(SysDimensionEnum.ChangeType.getMemberTreemodel());
        PASTE_DIM_ROOT.add("epm_userdefinedmembertree");
    }

    /**
     * 粘贴预置成员的校验
     *
     * @param hasView 是否是维度视图
     * @return 校验结果
     */
    protected boolean verifyPreset(boolean hasView) {
        // Starts true and is set false by each failing rule. The final preset rule runs only while
        // it is still true, but the ChangeType and InternalCompany checks run regardless.
        boolean re = true;
        String dimNumber = getDimInfo().getDimension().getNumber();
        Set<String> lawful = PASTE_PRESET.get(dimNumber);
        MemberInfo memberInfo = getDimInfo().getMember();
        // An allow-listed member passes at once, skipping every check below.
        if (lawful != null && lawful.contains(memberInfo.getNumber())) {
            return true;
        }

        // 变动类型，实际数初始化
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && "ActualChanges".equals(memberInfo.getNumber())) {
            dealError(ResManager.loadKDString("实际数初始化下级不允许新增下级。",
                    "DimensionManagerList_64", "epm-eb-formplugin"));
            re = false;
        }

        // 内部公司粘贴
        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
            // A target whose cached parent is ICEntity is refused, so ICEntity keeps a single
            // level of members below it.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getDimInfo().getModel().getId());
            Member member = modelCache.getMember(dimNumber, getDimInfo().getViewId(), memberInfo.getNumber());
            if ("ICEntity".equals(member.getParentNumber())) {
                dealError(ResManager.loadKDString("内部往来组织“ICEntity”下面不能有层级结构。",
                        "DimensionManagerList_95", "epm-eb-formplugin"));
                re = false;
            }
        }

        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String memberModel = getDimInfo().getDimension().getMembermodel();
        // The preset rules below apply only when the earlier checks passed and the target counts
        // as preset for this dimension.
        if (re && BaseOperationAction.checkPresetSource(hasView, dimShortNumber, memberModel, memberInfo.getNumber(), memberInfo.getMembersource())) {
            // For root-eligible trees the target must be the dimension root: its stored number
            // must equal rootMemberNumber.
            if (checkLawfulDim(getDimInfo().getDimension().getMembermodel())) {
                String rootMemberNumber = dimNumber;
                DynamicObject parent;
                if (IDUtils.isNotNull(getDimInfo().getViewId())) {
                    // Views whose source is not "1" name their root after the dimension and view,
                    // e.g. dimension Entity with view V1 gives Entity_V1. Views with source "1"
                    // keep the plain dimension number.
                    if (!"1".equals(getDimInfo().getView().getSource())) {
                        rootMemberNumber = dimNumber + "_" + getDimInfo().getView().getNumber();
                    }
                    // The target's own row is loaded by id into parent, from the view table or the
                    // member model, matching where its number is stored.
                    parent = BusinessDataServiceHelper.loadSingleFromCache(memberInfo.getId(), "eb_viewmember", "id,number");
                } else {
                    parent = BusinessDataServiceHelper.loadSingleFromCache(memberInfo.getId(), getDimInfo().getDimension().getMembermodel(), "id,number");
                }
                if (StringUtils.notEquals(rootMemberNumber, parent.getString("number"))) {
                    dealError(ResManager.loadKDString("预置成员不允许新增下级成员。", "DimMemBaseAction_8_1", "epm-eb-cube"));
                    re = false;
                }
            }else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                // Among InternalCompany preset members, only ICOEntity and ICEntity accept pasted
                // children.
                if (!org.apache.commons.lang3.StringUtils.equalsAny(memberInfo.getNumber(),"ICOEntity","ICEntity")) {
                    dealError(ResManager.loadKDString("预置成员不允许新增下级成员。", "DimMemBaseAction_8_1", "epm-eb-cube"));
                    re = false;
                }
            } else {
                // Preset members of any other dimension never accept pasted children.
                dealError(ResManager.loadKDString("预置成员不允许新增下级成员。", "DimMemBaseAction_8_1", "epm-eb-cube"));
                re = false;
            }
        }
        return re;
    }

    /**
     * Matches a member model name against PASTE_DIM_ROOT.
     */
    private boolean checkLawfulDim(String entityModel) {
        return PASTE_DIM_ROOT.contains(entityModel);
    }

    /**
     * 移动的校验
     *
     * @return 校验结果
     */
    protected boolean verifyMove() {
        // Up and down moves share this check. Preset members cannot move, and a referenced member
        // cannot move when its parent row in eb_viewmember is an inner reference.
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String memberModel = getDimInfo().getDimension().getMembermodel();
        String memberSource = getDimInfo().getMember().getMembersource();
        // 预置成员
        if (BaseOperationAction.checkPresetSource(IDUtils.isNotNull(getDimInfo().getViewId()), dimShortNumber, memberModel, getDimInfo().getMember().getNumber(), memberSource)) {
            dealError(ResManager.loadKDString("不允许移动预置成员。", "DimMemBaseAction_4", "epm-eb-cube"));
            return false;
        }
        // 引用成员移动
        if (BaseOperationAction.checkRefSource(IDUtils.isNotNull(getDimInfo().getViewId()), getDimInfo().getMember().getMembersource())) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(getDimInfo().getMember().getParentId(), "eb_viewmember", "id, membersource");
            if (parent != null && BaseOperationAction.checkInnerRefSource(true, parent.getString("membersource"))) {
                dealError(ResManager.loadKDString("组内引用成员不允许移动。", "DimMemBaseAction_5", "epm-eb-cube"));
                return false;
            }
        }
        return true;
    }


    /**
     * Returns openapi when the view's page id is openapi, otherwise the name of the view model's
     * entity type. dealError compares the result with OPENAPI to choose between throwing and
     * showing a tip.
     */
    protected String getBizEntityNumber() {
        if (OPENAPI.equals(getView().getPageId())) {
            return OPENAPI;
        }
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Marker compared with the page id and the entity name to detect calls made through the open
     * API.
     */
    protected final static String OPENAPI = "openapi";
}
