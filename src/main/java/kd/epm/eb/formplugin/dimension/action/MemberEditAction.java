/*
 * Decides whether the selected dimension member may be edited, and opens its edit form.
 * beforeAction runs the inherited permission checks first. It then refuses the dimension's none
 * member, and refuses preset members except in the Metric, BudgetPeriod and ChangeType dimensions,
 * showing a tip on refusal. $doAction resolves the real member, its parent and any view-member
 * data. It then either activates an already open page for that member or opens the dimension form
 * or the member model form, passing context as custom parameters. The opened form reports back to
 * the plugin through the refreshMemberCloseBack callback.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

public class MemberEditAction extends MemberPermAction {

    public MemberEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // A refusal of the permission checks stands; the checks below cannot lift it.
        if (!isBeforeAction()) {
            return;
        }
        String appIndex = ModelUtil.queryApp(getView()).getIndex();
        String memberSourceIndex = "";
        // Members of dimensions without views, and every member in EB, are compared with
        // MemberSourceEnum.PRESET; view members of other apps with ViewMemberSourceEnum.PRESET.
        if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) || ApplicationTypeEnum.EB.getIndex().equals(appIndex)) {
            memberSourceIndex = MemberSourceEnum.PRESET.getIndex();
        } else {
            memberSourceIndex = ViewMemberSourceEnum.PRESET.getIndex();
        }
        // The Dimension is read from the model cache by model and dimension id, and is used here
        // only for its none-member number.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getDimInfo().getModelId());
        Dimension dimension = modelCache.getDimension(getDimInfo().getDimensionId());
        String number = getDimInfo().getMember().getNumber();
        // The dimension's "none" member cannot be edited
        if(dimension.getNoneNumber().equals(number)) {
            // Returning at once keeps the preset checks below from setting the flag back to true.
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u4fee\u6539\u9884\u7f6e\u6210\u5458\u3002", "DimensionManagerList_72", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Members whose source differs from the chosen preset index pass with the flag as the
        // inherited checks left it.
        if (memberSourceIndex.equals(getDimInfo().getMember().getMembersource())) {
            // Preset members of these dimensions may still be edited
            if(SysDimensionEnum.Metric.getNumber().equals(getDimInfo().getDimension().getNumber())
                || SysDimensionEnum.BudgetPeriod.getNumber().equals(getDimInfo().getDimension().getNumber())
                || SysDimensionEnum.ChangeType.getNumber().equals(getDimInfo().getDimension().getNumber())) {
                // The flag is set explicitly, so a preset member of these three dimensions stays
                // editable.
                setBeforeAction(true);
                return;
            }
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u4fee\u6539\u9884\u7f6e\u6210\u5458\u3002", "DimensionManagerList_72", "epm-eb-formplugin", new Object[0]));
            // A further notification is shown when no view is selected, meaning a null view or a
            // null view id, or for an Entity member whose number ends in "offsetentry".
            if (getDimInfo().getView() == null ||
                    IDUtils.isNull(getDimInfo().getView().getId()) ||
                    SysDimensionEnum.ChangeType.getNumber().equals(getDimInfo().getDimension().getNumber()) || (getDimInfo().getView() != null &&
                            SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber()) &&
                            getDimInfo().getMember().getNumber() != null &&
                            getDimInfo().getMember().getNumber().endsWith("offsetentry"))) {
                getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u4fee\u6539\u9884\u7f6e\u6210\u5458\u3002", "DimensionManagerList_72", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        // The form is opened only when the inherited doAction leaves the do-action flag set.
        if (isDoAction()) {
            $doAction();
        }
    }

    /**
     * Builds the parameters for the edit form and shows it. A level-1 member opens the
     * epm_dimension form keyed by the dimension id instead of the member model form.
     */
    protected void $doAction() {

        int level = getDimInfo().getMember().getLevel();
        // This becomes true only for an inner-reference view member that is not a leaf.
        Boolean isAllChild = false;
        // This stays null for dimensions without views and for EB, so no viewMemberId parameter is
        // sent in those cases.
        Long viewMemberId = null;
        OperationStatus operationStatus = OperationStatus.EDIT;
        String appIndex = ModelUtil.queryApp(getView()).getIndex();

        long memberId;
        Long parentId;
        // This is the same branch test as in beforeAction; here the selected id already is the
        // member itself.
        if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) || ApplicationTypeEnum.EB.getIndex().equals(appIndex)) {

            memberId = getDimInfo().getMemberId();
            parentId = getDimInfo().getMember().getParentId();

        } else {

            // The selected id is a view member; resolve the underlying member
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getDimInfo().getMemberId(), "eb_viewmember");
            // The view member row gives the real member id, its own id, and its parent within the
            // view.
            memberId = dynamicObject.getLong("memberid");
            viewMemberId = dynamicObject.getLong("id");
            parentId = dynamicObject.getLong("parent.id");

            if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(dynamicObject.getString("membersource")) && !dynamicObject.getBoolean("isleaf")) {
                isAllChild = true;
            }

        }
        IFormView mainPageView = getView().getMainView();
        String menuPageID = null;
        if (mainPageView != null){
            // Adding a long to a String concatenates them, so member 1001, main page "abc" and app
            // number "eb" give the page id "1001abceb", one per member per main page per app.
            menuPageID = memberId + mainPageView.getPageId() + ModelUtil.queryApp(getView()).getAppnum();
            // If the member's page is already open, activate it instead of opening a new one
            if (mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                // The activation is sent to the client so the existing tab comes to the front, and
                // no second form is opened.
                getView().sendFormAction(childFormView);
                return;
            }
        }

        Map<String, Object> openParameter = new HashMap<>();
        FormShowParameter showParameter;
        if (1 == level) {
            openParameter.put("formId", "epm_dimension");
            openParameter.put("pkId", String.valueOf(getDimInfo().getDimensionId()));

            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCaption(ResManager.loadKDString("\u7ef4\u5ea6\u2014\u7f16\u8f91", "DimMemBaseAction_0", "epm-eb-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            openParameter.put("formId", getDimInfo().getDimension().getMembermodel());
            openParameter.put("pkId", String.valueOf(memberId));

            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            // Metric members open modally. Other members open as a main-page tab under menuPageID,
            // so a later edit of the same member finds that tab at the check above.
            if ("Metric".equals(getDimInfo().getDimension().getNumber())){
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                // Open in a new tab of the main page
                showParameter.setPageId(menuPageID);
                if (getView().getParentView() != null){
                    showParameter.setParentPageId(getView().getParentView().getPageId());
                }
                XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
                showParameter.setCustomParam("id",memberId);
                showParameter.setCustomParam("pageid",getView().getPageId());
                showParameter.setCustomParam("parentpageid",getView().getPageId());
            }

            // Both membersource and issysmember carry the member's source index.
            showParameter.setCustomParam("membersource", getDimInfo().getMember().getMembersource());
            showParameter.setCustomParam("issysmember", getDimInfo().getMember().getMembersource());

            showParameter.setCaption(ResManager.loadResFormat("%1\u6210\u5458", "ViewMemberEditAction_0", "epm-eb-formplugin", new Object[]{getDimInfo().getDimension().getName()}));
        }
        showParameter.setStatus(operationStatus);
        if (viewMemberId != null) {
            showParameter.setCustomParam("viewMemberId", viewMemberId);
        }
        // For dimensions without views and for EB, this is the member's own parent; otherwise it
        // is the parent within the view.
        showParameter.setCustomParam("parentId", parentId);
        showParameter.setCustomParam("isAllChild", isAllChild);
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        // The system-dimension flag is sent as the string "1" or "0".
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("RealParentPageId", getView().getPageId());

        // When the form closes, the plugin receives a callback carrying the action id
        // refreshMemberCloseBack.
        showParameter.setCloseCallBack(getCloseBack());
        getView().showForm(showParameter);
    }

    /**
     * This is an overridable hook that supplies the close callback attached in $doAction.
     */
    protected CloseCallBack getCloseBack() {
        return new CloseCallBack(getPlugin(), "refreshMemberCloseBack");
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }

}
