/*
 * Checks whether a child may be added under the selected dimension member and, if so, opens the
 * member edit form for the new child. beforeAction first runs the inherited permission check. It
 * then applies a series of rules: intercompany parent placement, preset "None" members, ERP
 * mapping on the member and its first child, and references reported by MemberCheckUtils. Each
 * failing rule shows its own message and clears the before-action flag without returning, so one
 * click can show several messages. doAction builds the form parameters from the same
 * DimManagerInfo and shows the form with a close callback to the plugin.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 新增下级成员
 */
public class MemberAddNewAction extends MemberPermAction {

    public MemberAddNewAction(@NotNull IFormView view,
                              @NotNull IFormPlugin plugin,
                              @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache,
                              @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Stops here when the inherited permission check has already rejected the action, so none
        // of the queries or messages below run.
        if (!isBeforeAction()) {
            return;
        }

        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        long selectMemberId = getDimInfo().getMember().getId();
        long viewId = getDimInfo().getViewId();
        String memberNumber = getDimInfo().getMember().getNumber();

        //父成员number
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Starts empty so the intercompany checks still work when no ancestors are found; with an
        // empty array noneMatch is true and the first intercompany message is shown.
        String[] parentArry = new String[0];

        List<Member> parents = modelCache.getParents(viewId, modelCache.getMember(getDimInfo().getDimension().getNumber(), viewId, memberNumber), true);
        if (CollectionUtils.isNotEmpty(parents)) {
            parentArry = parents.stream().map(BaseCache::getNumber).toArray(String[]::new);
        }

        //内部往来交易规则
        if (SysDimensionEnum.InternalCompany.getNumber().equals(getDimInfo().getDimension().getNumber())){
            // Accepts only when ICOEntity or ICEntity is among the collected ancestors of the
            // selected member; for example, a member filed under ICOEntity passes.
            if(Arrays.stream(parentArry).noneMatch(parent -> "ICOEntity".equals(parent) || "ICEntity".equals(parent))){
                getView().showMessage(ResManager.loadResFormat("新增往来组织成员的父成员必须是内部往来组织或者外部往来组织。","MemberAddNewAction_1", "epm-eb-formplugin"));
                setBeforeAction(false);
            }
            // Any member below ICEntity, other than ICEntity itself, is rejected. Because the
            // check above does not return, a member can trigger both messages.
            if(!"ICEntity".equals(memberNumber) && StringUtils.equalsAny("ICEntity", parentArry)){
               getView().showMessage(ResManager.loadResFormat("新增往来组织成员的父成员必须是内部组织。","MemberAddNewAction_2", "epm-eb-formplugin"));
               setBeforeAction(false);
            }
        }

        //增加校验 通过视图选中的增加成员是否有映射关系
        boolean isErpControl = false;
        boolean childControl = false;
        // With a view, the selected id is an eb_viewmember row, so the mapping check uses that
        // row's memberid field.
        if (IDUtils.isNotNull(viewId)) {
            DynamicObject selectMember = BusinessDataServiceHelper.loadSingleFromCache(selectMemberId,
                    "eb_viewmember", "memberid");

            //当前成员是否有映射关系
            isErpControl = ErpMappingRelationService.getInstance().checkSingleErpControl(modelId,
                    "eb_viewmember", viewId, selectMember.getLong("memberid"));

            // The query is capped at one row, so only the first child found decides childControl.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryChildHasControl", "eb_viewmember",
                    "memberid", new QFilter("parent.id", "=", selectMemberId).toArray(), null, 1)) {
                if (dataSet != null && dataSet.hasNext()) {
                    //子成员是否有映射关系
                    childControl = ErpMappingRelationService.getInstance().checkSingleErpControl(modelId,
                            "eb_viewmember", viewId, dataSet.next().getLong("memberid"));
                }
            }

            // From here on selectMemberId holds the underlying member id rather than the view row
            // id, and the child query and the getIsLeaf check below depend on that.
            selectMemberId = selectMember.getLong("memberid");

            //标准成员 新增的成员是 预置
            if ( !getDimInfo().getDimension().isSysDimension()
                    && (getDimInfo().getDimension().getShortNumber()+"None")
                    .equals(getDimInfo().getMember().getNumber())) {
                getView().showMessage(ResManager.loadKDString("预置成员不允许新增下级成员。", "DimMemBaseAction_8_1", "epm-eb-cube"));
                setBeforeAction(false);
            }
        } else {
            //当前成员是否有映射关系
            isErpControl = ErpMappingRelationService.getInstance().checkSingleErpControl(selectMemberId);
        }
        //当前成员是否有映射关系
        if (isErpControl) {
            // Runs only for a mapped member and looks up one child in the dimension's member
            // entity. If a child is found, its mapping result replaces any childControl value
            // taken from the view rows.
            List<Object> childIds = QueryServiceHelper.queryPrimaryKeys("queryChildHasControl",
                    getDimInfo().getDimension().getMembermodel(), new QFilter("parent.id", "=", selectMemberId).toArray(), null, 1);
            if (childIds != null && !childIds.isEmpty()) {
                //子成员是否有映射关系
                childControl = ErpMappingRelationService.getInstance().checkSingleErpControl(IDUtils.toLong(childIds.get(0)));
            }
        }

        // Reduces to isErpControl && (childControl || !isAddSub). A mapped member with a mapped
        // child is always blocked. For example, a mapped member with an unmapped child is allowed
        // only when ErpCommonHelper.isAddSub is true for the model.
        if (isErpControl &&
                (childControl || (!childControl && !ErpCommonHelper.isAddSub(modelId)))) {
            getView().showMessage(FormPluginTipUtils.erpControlMemberAddSub());
            setBeforeAction(false);
        }

        // Only the selected member's id is checked; if getIsLeaf returns it, the member is treated
        // as referenced and the add is refused.
        Set<Long> checkIds =  MemberCheckUtils.get().getIsLeaf(modelId, dimensionId,
                viewId, kd.epm.eb.common.utils.CollectionUtils.asSet(new Long[]{selectMemberId}));

        if (checkIds.contains(selectMemberId)) {
            getView().showMessage(
                    ResManager.loadKDString("维度成员已被引用，不允许新增下级。","DimMemBaseAction_1", "epm-eb-formplugin"),
                    ResManager.loadKDString("成员的父成员已存在数据或者控制记录、控制映射、调整记录、申报数据，或者状态被禁用，不可新增下级成员。","OrganizationViewEditPlugin_67", "epm-eb-formplugin"),
                    MessageTypes.Default);
            setBeforeAction(false);
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getShowParameter();
        CloseCallBack closeCallBack = getCloseBack();
        // A subclass that returns null from getCloseBack opens the form with no close callback.
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        getView().showForm(showParameter);
    }

    /**
     * The selected member is passed as both id and parentId. The level is the selected member's
     * level plus one, so a level 2 parent gives "3".
     */
    protected FormShowParameter getShowParameter() {

        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        // Falls back to 0 when no view object is set, whereas beforeAction reads getViewId.
        long viewId = getDimInfo().getView() != null ? getDimInfo().getView().getId() : 0;
        long selectMemberId = getDimInfo().getMember().getId();

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimensionId", dimensionId);
        showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("memberKey", entityNumber);
        showParameter.setCustomParam("parentId", selectMemberId);

        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("viewId", viewId);
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("actionName", getActionKey());
        showParameter.setCustomParam("pageid", getView().getPageId());
        showParameter.setCustomParam("addcontinue", "0");

        //自动设置层级
        showParameter.setCustomParam("level", String.valueOf(getDimInfo().getMember().getLevel() + 1));

        //设置页面标题
        String FormTitleFormat = "%1成员";
        showParameter.setCaption(ResManager.loadResFormat(FormTitleFormat, "ViewMemberEditAction_0", "epm-eb-formplugin", getDimInfo().getDimension().getName()));

        //指标维度模态打开，其他维度以新标签页打开
        if ("Metric".equals(getDimInfo().getDimension().getNumber())) {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
        }
        return showParameter;
    }

    /**
     * When the opened form closes, the plugin is called back with the key refreshMemberCloseBack.
     */
    protected CloseCallBack getCloseBack() {
        return new CloseCallBack(getPlugin(), "refreshMemberCloseBack");
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
