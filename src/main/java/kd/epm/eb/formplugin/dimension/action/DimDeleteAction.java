/*
 * Deletes a custom dimension of a model in two phases around a confirmation dialog. beforeAction
 * runs the optional verification and the checks for system dimension, ERP control, existing
 * references and, for new-style models, references to the default dataset. When the flag is still
 * set, it asks for confirmation with the callback id delDimConfirmBack. doAction repeats the
 * system-dimension and reference checks, then deleteDim removes members, permission records,
 * views, the dimension row and the related cube and dataset entries inside one new transaction.
 * afterAction refreshes the tree, writes an operation log and tells CubeUtils the dimension is
 * gone. The phases share the beforeAction and doAction flags kept by the base class.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.utils.DatasetCheckUtil;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class DimDeleteAction extends BaseOperationAction {

    public DimDeleteAction(@NotNull IFormView view,
                           @NotNull IFormPlugin plugin,
                           @NotNull IDataModel dataModel,
                           @NotNull IPageCache pageCache,
                           @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Returns true, which marks this action as callback-driven, matching the confirm dialog that
     * beforeAction opens.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The flag starts true and each failed check clears it, so a later check can still run and
        // show its own message, while the confirmation at the end stays gated on the flag.
        setBeforeAction(true);
        IVerification verification = getVerification();
        // Verification is optional; when none is set, this step passes.
        if(verification != null && !verification.verification()){
            setBeforeAction(false);
        }

        if (!isBeforeAction()) {
            return;
        }

        DimManagerInfo dimInfo = getDimInfo();

        //非自定义维度，给予提示
        boolean isSysDimension = dimInfo.getDimension().isSysDimension();
        if (isSysDimension){
            String tip = ResManager.loadKDString("当前维度为预置维度，不可以被删除。", "DimensionManagerList_7", "epm-eb-formplugin");
            this.getView().showTipNotification(tip);
            setBeforeAction(false);
            return;
        }

        //已控制ERP维度，不允许删除
        boolean isErpControl = ErpMappingRelationService.getInstance().checkSingleErpControl(dimInfo.getDimension().getId());
        if (isErpControl) {
            this.getView().showTipNotification(FormPluginTipUtils.erpControlDimensionDelete());
            setBeforeAction(false);
            return;
        }

        // 是否有引用
        if (checkDimQuote()) {
            setBeforeAction(false);
        }

        //新版体系：默认数据集被模板、业务规则、申报模板引用时不允许删除
        long modelId = dimInfo.getModelId();
        // For new-style models, the default dataset is checked for use by budget templates,
        // business rules and declaration templates. Each hit shows a message and returns at once,
        // so the confirmation dialog is not opened.
        if(NewEbAppUtil.isNewEbModel(modelId)){
            DynamicObject defaultDataSet = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            long dataSetId= defaultDataSet.getLong("id");

            if (DatasetCheckUtil.checkQutoByTemplate(modelId,dataSetId)) {
                getView().showMessage(ResManager.loadKDString("预算模板已引用数据集，不允许删除维度。", "DataSetListPlugin_25", "epm-eb-formplugin", new Object[0]));
                return;

            }
            if (DatasetCheckUtil.checkQutoByBizrule(modelId,dataSetId)) {
                getView().showMessage(ResManager.loadKDString("业务规则已引用数据集，不允许删除维度。", "DataSetListPlugin_70", "epm-eb-formplugin", new Object[0]));
                return;

            }
            if (DatasetCheckUtil.checkQutoByApllyTemplate(modelId,dataSetId)) {
                getView().showMessage(ResManager.loadKDString("预算申报模板已引用数据集，不允许删除维度。", "DataSetListPlugin_72", "epm-eb-formplugin", new Object[0]));
                return;
            }

        }


        // The confirmation is shown only when every flag-clearing check has passed; the user's
        // answer comes back through the delDimConfirmBack callback.
        if (isBeforeAction()) {
            String tip = ResManager.loadKDString("删除该自定义维度的同时会删除其包含的所有维度成员，是否继续删除？", "DimensionManagerList_8", "epm-eb-formplugin");
            this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener("delDimConfirmBack"));
        }
    }

    /**
     * Builds a quote check with the model id, the dimension id as both the dimension and the
     * member, and type DIMENSION. When a reference exists, a message with the quote details is
     * shown, and the result tells the caller whether one was found.
     */
    private boolean checkDimQuote() {
        CheckQuote checkQuote = QuoteBuilder.build(getDimInfo().getModel().getId(), getDimInfo().getDimension().getId(),
                getDimInfo().getDimension().getId(), MemberTypeEnum.DIMENSION);
        QuoteCheckResult quoteResult = MemberQuote.get().checkQuoteResult(checkQuote);
        if (quoteResult.isHasQuote()) {
            getView().showMessage(ResManager.loadKDString("维度已被引用，不允许删除。", "DimDeleteAction_0", "epm-eb-formplugin"), quoteResult.getMsg(), MessageTypes.Default);
        }
        return quoteResult.isHasQuote();
    }

    /**
     * The system-dimension and reference checks are repeated when the action runs after
     * confirmation, and deletion happens only if the flag is still set.
     */
    @Override
    public void doAction() {
        super.doAction();
        //非自定义维度，给予提示
        boolean isSysDimension = getDimInfo().getDimension().isSysDimension();
        if (isSysDimension){
            String tip = ResManager.loadKDString("当前维度为预置维度，不可以被删除。", "DimensionManagerList_7", "epm-eb-formplugin");
            this.getView().showTipNotification(tip);
            setDoAction(false);
            return;
        }

        if (checkDimQuote()) {
            setDoAction(false);
        }

        if (isDoAction()) {
            deleteDim();
        }
    }

    /**
     * The model and dimension filter is built once and reused for the member table and the three
     * view tables. The dimension row itself is deleted later by id, after the data that depends on
     * it.
     */
    private void deleteDim() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModel().getId());
        builder.add("dimension", "=", getDimInfo().getDimension().getId());
        QFilter[] filters = builder.toArrays();

        IModelCacheHelper modelCache = getModelCache(getDimInfo().getModel().getId());
        Model model = modelCache.getModelobj();

        // Every step runs in one new transaction. Any exception is logged, marks the transaction
        // for rollback and is rethrown as a KDBizException that carries only the message.
        try (TXHandle tx = TX.requiresNew("delDim")) {
            try {
                // 1 删除维度成员表
                DeleteServiceHelper.delete(getDimInfo().getDimension().getMembermodel(), filters);
                getStats().add("over-delete-member.");

                // 2 删除权限表
                MembPermRecordUtil.delPermRecordByDims(model.getId(), Sets.newHashSet(getDimInfo().getDimension().getId()), null);

                //更新维度的版本号
                DimMembPermVerHelper.updateVer4BatDimension(Collections.singletonList(getDimInfo().getDimension().getId()), model.getId(), false);
                getStats().add("over-delete-member-permission.");

                // 3 删除视图
                DeleteServiceHelper.delete("eb_viewmember", filters);
                DeleteServiceHelper.delete("eb_dimensionview", filters);
                DeleteServiceHelper.delete("eb_dimensionview_group", filters);
                getStats().add("over-delete-view-member.");

                // 4 删除维度
                DeleteServiceHelper.delete("epm_dimension",
                        new QFilter[]{new QFilter("id", "=", getDimInfo().getDimension().getId())});
                getStats().add("over-delete-dim.");

                //shrek临时模型维度处理
                Long modelId = model.getId();
                // For models flagged by isModelByEB, the dimension is dropped from the cube
                // through a dataset built from the model's id and number, and group control rules
                // are then cleaned of it.
                if (model.isModelByEB()) {
                    ShrekOlapServiceHelper.dropCubeDimension(modelCache.getModelobj(), new Dataset(modelId, model.getNumber()), getDimInfo().getDimension().getNumber());
                    getStats().add("over-delete-shrek-dim.");
                    // 同步剔除分组控制规则中的该维度
                    updateGroupControlRuleGroupDimsByEb(modelId);
                }
                //新版体系：删除默认数据集中的该维度
                if(NewEbAppUtil.isNewEbModel(modelId)){
                    DynamicObject defaultDataSet = NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "model,businessmodel", null);
                    if(defaultDataSet != null ){

                        String deleteViewSql =  "delete from t_eb_viewentry where fdimensionid = ?";
                        DB.execute(BgBaseConstant.epm, deleteViewSql, new Object[]{getDimInfo().getDimension().getId()});

                        String deleteSql =  "delete from t_eb_datasetdim where fdatasetdim = ?";
                        DB.execute(BgBaseConstant.epm, deleteSql, new Object[]{getDimInfo().getDimension().getId()});

                        //shrek临时模型维度处理
                        DynamicObject pmmodel = defaultDataSet.getDynamicObject("model");
                        // Cube cleanup for the default dataset runs only when its model needs DML
                        // on the cube. The dataset is built from the default dataset's id, number
                        // and business-model view ids, plus this dimension taken from the model
                        // cache.
                        if (ShrekOlapServiceHelper.needDMLOlap(pmmodel)) {
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                            Dataset dataset = new Dataset(defaultDataSet.getLong("id"), defaultDataSet.getString("number"));
                            dataset.addViewIds(BusinessModelServiceHelper.getViewIds(defaultDataSet.getLong("businessmodel.id")));
                            dataset.addDimension(modelCacheHelper.getDimension(getDimInfo().getDimension().getId()));
                            ShrekOlapServiceHelper.dropCubeDimensions(model, dataset);
                            getStats().add("over-delete-shrek-dim.");
                        }
                    } else {
                        // With no default dataset found, the method returns from inside the try
                        // block, so the success notification below is not shown.
                        return;
                    }
                }
            } catch (Exception ex) {
                log.error("delete-dim-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }

        // This is reached only when the transaction block finished without an exception and
        // without the early return.
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_27", "epm-eb-formplugin"));

    }

    // 分组控制规则中，删除维度后，同步删除分组维度、受控赋值维度
    private void updateGroupControlRuleGroupDimsByEb(Long modelId) {
        // Only rules of this model whose group value is above zero are loaded.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("group", ">", 0L);
        Collection<DynamicObject> groupControlRuleCollection = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", qFilter.toArray()).values();
        if (CollectionUtils.isNotEmpty(groupControlRuleCollection)) {
            List<DynamicObject> groupControlRuleList = groupControlRuleCollection.stream().collect(Collectors.toList());
            for (DynamicObject groupControlRule : groupControlRuleList) {
                // 分组维度
                DynamicObjectCollection groupDims = groupControlRule.getDynamicObjectCollection("groupdims");
                // An entry is removed when its dimension is null or matches the deleted dimension.
                // For example, group dimensions {D1, D2, null} become {D2} when D1 is deleted.
                groupDims.removeIf(groupDim -> groupDim.getDynamicObject("groupdim") == null || groupDim.getDynamicObject("groupdim").getLong("id") == getDimInfo().getDimension().getId());
                // 受控赋值维度
                DynamicObjectCollection oboMemRanges = groupControlRule.getDynamicObjectCollection("obomemranges");
                oboMemRanges.removeIf(oboMemRange -> oboMemRange.getDynamicObject("obodim") == null || oboMemRange.getDynamicObject("obodim").getLong("id") == getDimInfo().getDimension().getId());
            }
            // Every loaded rule is saved in one call, including rules that had no matching
            // entries.
            SaveServiceHelper.save(groupControlRuleList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Refreshes the dimension tree and member list only when the plugin is a BaseDimensionManager.
     * It logs the delete with the model number and dimension number filling the two description
     * placeholders in that order, then calls CubeUtils.deleteDimension with the model and
     * dimension ids.
     */
    @Override
    public void afterAction() {
        super.afterAction();

        DimManagerInfo dimInfo = getDimInfo();

        long dimId = dimInfo.getDimension().getId();
        String dimNumber = dimInfo.getDimension().getNumber();
        long modelId = dimInfo.getModel().getId();
        String modelNumber = dimInfo.getModel().getNumber();

        // 刷新界面
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).initDimensionTree(BaseDimensionManager.EnumTime.A);
            ((BaseDimensionManager) getPlugin()).refreshMember();
        }
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除维度", "DimensionManagerList_26", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("体系：(%1$s)删除维度：(%2$s)", "DimensionManagerList_24", "epm-eb-formplugin");
        writeLog(dimNumber, "delete", opName ,opDescription, new String[]{modelNumber, dimNumber});

        CubeUtils.get().deleteDimension(modelId,dimId);
    }
}
