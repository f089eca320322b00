/*
 * Marks the selected dimension member as cut by storing its DimManagerInfo in the page cache.
 * beforeAction follows a fixed order: the inherited permission check, the ERP mapping check,
 * checkCut, clearing old cut data, caching, a success notification and an operation log entry. Any
 * failure sets the before-action flag false and returns before the cache is touched, so a rejected
 * cut leaves the earlier cut state as it was. doAction and afterAction only delegate to the
 * superclass.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 维度成员剪切动作实现
 */
public class MemberCutAction extends  MemberPermAction {

    public MemberCutAction(@NotNull IFormView view,
                           @NotNull IFormPlugin plugin,
                           @NotNull IDataModel dataModel,
                           @NotNull IPageCache pageCache,
                           @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        if (!isBeforeAction()) {
            return;
        }

        // 校验成员异体映射权限
        if (ErpMappingRelationService.getInstance().checkSingleErpControlByMember(getDimInfo().getMember().getId()) ) {
            getView().showTipNotification(FormPluginTipUtils.erpControlMemberEdit());
            setBeforeAction(false);
            return;
        }

        // checkCut reports failure only through the flag, so the flag must be tested again here.
        checkCut();
        if (!isBeforeAction()) {
            return;
        }

        // Removes only cutViewMemberIds; cutMemberIds is overwritten by cacheCutMember below.
        clearCutData();

        // Tested again after clearCutData because that protected method can be overridden.
        if (isBeforeAction()) {
            cacheCutMember();
            getView().showSuccessNotification(ResManager.loadKDString("剪切成功。",
                    "DimensionManagerList_79", "epm-eb-formplugin"));
            // The description's %1 takes the dimension name and %2 takes name-number; member Sales
            // with number S01 gives "Sales-S01".
            writeLog(getDimInfo().getMember().getNumber(), "cut", getOpName(), getOpDescription(),
                    new String[]{getDimInfo().getDimension().getName(),
                            getDimInfo().getMember().getName() + '-' + getDimInfo().getMember().getNumber()});
        }


    }

    /**
     * Reloads the member by model, dimension, number and, when present, view, in the entity given
     * by getMemberModel. A missing row means the member was removed meanwhile, and the cut is
     * refused.
     */
    protected void checkCut() {
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String memberModel = getDimInfo().getDimension().getMembermodel();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        long modelId = getDimInfo().getModel().getId();
        String _entityNumber = getMemberModel(getDimInfo());

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModelId());
        builder.add("dimension", "=", getDimInfo().getDimensionId());
        // Without a view id the view filter is left out, so the lookup matches on model, dimension
        // and number only.
        if (IDUtils.isNotNull(getDimInfo().getViewId())) {
            builder.add("view", "=", getDimInfo().getViewId());
        }
        builder.add("number", "=", getDimInfo().getMember().getNumber());

        DynamicObject cutMember = QueryServiceHelper.queryOne(_entityNumber, "id,number,parent.membersource,longnumber,membersource", builder.toArray());
        if (cutMember == null) {
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("要剪切的成员已不存在，请检查。", "DimMemBaseAction_48", "epm-eb-cube"));
            return;
        }

        // Preset members cannot be cut. When the business entity is openapi, the refusal is thrown
        // as a KDBizException instead of shown as a notification.
        if (checkPresetSource(IDUtils.isNotNull(getDimInfo().getViewId()), dimShortNumber,
                memberModel, getDimInfo().getMember().getNumber(),
                getDimInfo().getMember().getMembersource())) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不允许移动预置成员。", "DimMemBaseAction_45", "epm-eb-cube"));
            } else {
                setBeforeAction(false);
                getView().showTipNotification(ResManager.loadKDString("不允许剪切预置成员。", "DimMemBaseAction_6", "epm-eb-cube"));
            }
            return;
        }

        // 审计跟踪-是否存在调整分解线索成员
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)) {
            IModelCacheHelper modelCacheHelper = getModelCache(modelId);
            if (!CommonCheckUtil.checkCanCutOrDelete(modelCacheHelper,getDimInfo().getMember().getNumber())) {
                setBeforeAction(false);
                getView().showTipNotification(ResManager.loadKDString("存在调整分解用途的线索成员时，至少存在一个同层级的报表填报用途成员。", "DimMemBaseAction_57", "epm-eb-cube"));
            }
        }
    }

    protected void clearCutData() {
        getPageCache().remove("cutViewMemberIds");
    }

    protected void cacheCutMember() {
        // Stores the whole DimManagerInfo as Base64 under the key cutMemberIds, replacing any
        // earlier cut.
        getPageCache().put("cutMemberIds", SerializationUtils.serializeToBase64(getDimInfo()));
    }

    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("维度成员剪切", "MemberCutAction_0", "epm-eb-formplugin");
    }
    protected MultiLangEnumBridge getOpDescription() {
        return new MultiLangEnumBridge("已成功剪切“%1”维度成员及子成员“%2”。",
                "MemberCutAction_1", "epm-eb-formplugin");
    }

    @Override
    public void doAction() {
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
