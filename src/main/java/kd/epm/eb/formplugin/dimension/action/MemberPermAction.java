/*
 * Checks, before a dimension-member operation runs, whether the current user holds manager
 * permission on the member that the operation touches, and vetoes the operation when the user does
 * not. beforeAction first defers to the inherited check. It then resolves the member id, maps the
 * permission key to an action kind, and asks DimMembPermHelper about the member, or about its
 * parent for moves. A denial is stored in result, clears the before-action flag and, when
 * showResult is set, is shown as a tip. For some actions called with the business entity number
 * "openapi", the denial is thrown instead. getMemberObj supplies the parent for move actions.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class MemberPermAction extends BaseOperationAction {
    public MemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Lets a caller suppress the tip notification while still getting the veto, and the message
     * through getResult.
     */
    public MemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo, boolean showResult) {
        super(view, plugin, dataModel, pageCache, dimInfo);
        this.showResult = showResult;
    }

    /**
     * Holds the denial message, where empty means no denial. Nothing in this class resets it, so
     * on a reused instance an earlier message still counts when beforeAction runs again.
     */
    private String result = "";

    @Override
    public String getResult() {
        return result;
    }

    private boolean showResult = true;

    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }

    /**
     * Hook run before any permission check. Returning false skips every check here without
     * clearing the before-action flag, so this class then vetoes nothing.
     */
    protected boolean verifyPerm() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The inherited checks run first; if they already vetoed the action, no permission query
        // is made.
        super.beforeAction();
        if (!this.isBeforeAction()) {
            return;
        }
        if (!this.verifyPerm()) {
            return;
        }
        long modelId = getDimInfo().getModelId();
        long memberId = getDimInfo().getMemberId();
        // A missing model or member id vetoes the action silently, with no tip and no result text.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(memberId)) {
            this.setBeforeAction(false);
            return;
        }
        Long userId = UserUtils.getUserId();
        Long dimId = getDimInfo().getDimension().getId();
        Long viewId = getDimInfo().getViewId();

        // Outside the dimensions listed in View.NoViewDimNums, the selected id is an eb_viewmember
        // row id and is replaced by the member it points to. For example, row 101 with memberid 55
        // makes every check below use 55. If no row matches, the id is kept as it was.
        if (!View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber())) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_viewmember", "memberid",
                    new QFilter("id", "=", memberId).toArray());
            if (dynamicObject != null)
                memberId = dynamicObject.getLong("memberid");
        }

        // A permission key with no matching action kind is treated as no permission and aborts
        // with an exception.
        DimMembActionEnum actionEnum = DimMembActionEnum.getActionEnumByKey(getPermKey());
        if (actionEnum == null) {
            throw new KDBizException(ResManager.loadKDString("没有成员的权限。", "DimMemBaseAction_42", "epm-eb-cube"));
        }
        // Action kinds not listed in this switch pass with no check, leaving result unchanged.
        switch (actionEnum) {
            case ADDAGAIN: {
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("无上级成员的管理权限，不可连续新增。", "DimMemBaseAction_12", "epm-eb-cube");
                }
            }
            break;
            case ADDCHILD: {
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("无该成员的管理权限，不可新增。", "DimMemBaseAction_13", "epm-eb-cube");
                }
            }
            break;
            case DELETE: {
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    // For calls whose business entity number is "openapi", the denial is thrown
                    // rather than stored, so no tip is shown and the flag is not cleared here.
                    if("openapi".equals(getBizEntityNumber())) {
                    	throw new KDBizException( ResManager.loadKDString("无该成员的管理权限，不可删除。", "DimMemBaseAction_14", "epm-eb-cube"));
                    }
                	result = ResManager.loadKDString("无该成员的管理权限，不可删除。", "DimMemBaseAction_14", "epm-eb-cube");
                }
            }
            break;
            case EDIT: {
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("无该成员的管理权限，不可编辑。", "DimMemBaseAction_15", "epm-eb-cube");

                }
            }
            break;
            case MOVEUP:
            case MOVEDOWN: {
                // Moving up or down reorders siblings, so the check is on the parent. getMemberObj
                // maps the view id again from dimInfo, not from the memberId resolved above. If no
                // member row is found, the check runs against id 0.
                DynamicObject _member = getMemberObj();
                if (_member != null) {
                    memberId = _member.getLong("parent");
                } else {
                    memberId = 0L;
                }
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("无上级成员的管理权限，不可移动。", "DimMemBaseAction_16", "epm-eb-cube");
                }
            }
            break;
            case PASTE: {
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    if("openapi".equals(getBizEntityNumber())) {
                    	throw new KDBizException( ResManager.loadKDString("无上级成员的管理权限，不可移动。", "DimMemBaseAction_16", "epm-eb-cube"));
                    }
                	result = ResManager.loadKDString("无粘贴成员的管理权限，不可粘贴。", "DimMemBaseAction_17", "epm-eb-cube");
                }
            }
            break;
            case CUT: {
                boolean hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
                if (!hasPerm) {
                    // CUT likewise throws for "openapi" callers and stores its message for all
                    // others.
                    if("openapi".equals(getBizEntityNumber())) {
                    	throw new KDBizException( ResManager.loadKDString("没有该维度成员的管理权限，不允许移动。", "DimMemBaseAction_44", "epm-eb-cube"));
                    } else result = ResManager.loadKDString("无剪切成员的管理权限，不可剪切。", "DimMemBaseAction_18", "epm-eb-cube");
                }
            }
            break;
        }
        // Any non-empty result vetoes the action; showResult only decides whether the user sees
        // the message.
        if (StringUtils.isNotEmpty(result)) {
            this.setBeforeAction(false);
            if (this.isShowResult()) {
                this.getView().showTipNotification(result);
            }
        }
    }

    /**
     * Loads the id and parent of the selected member, filtered by model, dimension and id, after
     * the same view-member mapping as beforeAction. Returns null when no row matches.
     */
    private DynamicObject getMemberObj() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModelId());
        builder.add("dimension", "=", getDimInfo().getDimensionId());
        long memberId = getDimInfo().getMemberId();
        if (!View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber())) {
            DynamicObject viewMember = QueryServiceHelper.queryOne("eb_viewmember", "memberid",
                    new QFilter("id", "=", memberId).toArray());
            if (viewMember != null)
                memberId = viewMember.getLong("memberid");
        }
        builder.add("id", "=", memberId);

        // The entity queried is the dimension's member model, so the same lookup serves every
        // dimension.
        return QueryServiceHelper.queryOne(getDimInfo().getDimension().getMembermodel(), "id,parent", builder.toArrays());
    }
}
