/*
 * Deletes a dimension view group from the dimension manager form in stages that share flags and
 * the page cache key "currentNodeKey". beforeAction runs a chain of checks: optional verifier,
 * selection, existence, the preset "default" number, ERP control, root permission on the model,
 * and no views or child groups. Only when all pass does it show an OK/Cancel confirm whose
 * callback id "delViewGroupConfirmBack" goes to the plugin. doAction re-reads the same key,
 * refuses groups quoted elsewhere in the model, then logs and deletes inside a transaction.
 * afterAction rebuilds the plugin's view tree.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.jetbrains.annotations.NotNull;

public class ViewGroupDeleteAction extends BaseOperationAction {

    public ViewGroupDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }
    /**
     * Loaded in beforeAction for the number check and loaded again in deleteViewGroup, so the
     * delete and its log use a fresh copy of the group.
     */
    private DynamicObject dynamicObject = null;

    @Override
    public boolean isCallBack() {
        // Returns true because the delete is driven by the confirm callback that beforeAction sets
        // up rather than finishing in one pass.
        return true;
    }
    @Override
    public void beforeAction() {
        // Starts as passed; each failing check below clears the flag and returns, so no later
        // check runs once one fails.
        this.setBeforeAction(true);

        IVerification verification = this.getVerification();
        if (verification != null) {
            if (!verification.verification()) {
                this.setBeforeAction(false);
            }
        }

        if (!isBeforeAction()) {
            return;
        }

        String currentNodeKey = this.getView().getPageCache().get("currentNodeKey");
        if (StringUtils.isEmpty(currentNodeKey)) {
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择视图分组。", "ViewGroupEditAction_1", "epm-eb" +
                    "-formplugin", new Object[0]));
            return;
        }
        // Only emptiness is checked above, so a non-numeric key would throw NumberFormatException
        // here.
        long id = Long.parseLong(currentNodeKey);
        // Checked before loadSingle so that a key for a group that no longer exists gets the same
        // selection tip.
        if(!QueryServiceHelper.exists("eb_dimensionview_group",id)){
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择视图分组。", "ViewGroupEditAction_1", "epm-eb" +
                    "-formplugin", new Object[0]));
            return;
        }
        dynamicObject = BusinessDataServiceHelper.loadSingle(id,"eb_dimensionview_group");
        String number = dynamicObject.getString("number");

        // 默认视图分组不可删除
        if ("default".equals(number)) {
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("系统预置视图分组不可删除。", "ViewGroupDeleteAction_1", "epm-eb" +
                    "-formplugin", new Object[0]));
            return;
        }
        // ERP管控的视图分组不可删除
        if (ErpMappingRelationService.getInstance().checkSingleErpControl(id)){
            this.getView().showTipNotification(FormPluginTipUtils.erpControlViewGroupDelete());
            this.setBeforeAction(false);
            return;
        }
        // Only model administrators, as judged by root permission on this model, may delete
        // groups; the tip stays for 1500.
        if (!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), this.getDimInfo().getModelId())) {
            this.setBeforeAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无体系管理员权限，不允许视图组删除操作。", "ViewGroupDeleteAction_8", "epm-eb" +
                    "-formplugin", new Object[0]), 1500);
            return;
        }


        // 判断视图组下的视图是否存在
        if (QueryServiceHelper.exists("eb_dimensionview", new QFilter("viewgroup", "=", id).toArray())) {
            this.setBeforeAction(false);
            this.getView().showMessage(ResManager.loadKDString("视图组下有视图不允许删除。", "ViewGroupDeleteAction_6", "epm-eb" +
                    "-formplugin", new Object[0]));
            return;
        }
        // 判断视图组下是否存在目录
        if (QueryServiceHelper.exists("eb_dimensionview_group", new QFilter("parent.id", "=", id).toArray())) {
            this.setBeforeAction(false);
            this.getView().showMessage(ResManager.loadKDString("视图组下有目录不允许删除。", "ViewGroupDeleteAction_7", "epm-eb" +
                    "-formplugin", new Object[0]));
            return;
        }
        // Every failing branch above has already returned, so reaching here means all checks
        // passed.
        if (isBeforeAction()) {
            String description = ResManager.loadKDString("确认删除当前视图分组？", "ViewGroupDeleteAction_5", "epm-eb" +
                    "-formplugin", new Object[0]);
            this.getView().showConfirm(description, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delViewGroupConfirmBack", this.getPlugin()));
        }

    }

    /**
     * 验证被引用的情况必须在体系的上下文中做
     */
    private boolean checkDimQuote(){
        // Returns true when the group is referenced within the model context; the quote details
        // from check.getMsg() are shown beside the message, so doAction only has to clear its
        // flag.
        String currentNodeKey = this.getView().getPageCache().get("currentNodeKey");
        long id = Long.parseLong(currentNodeKey);
        CheckQuote checkQuote = QuoteBuilder.build(this.getDimInfo().getModelId(), this.getDimInfo().getDimensionId(), id,
                MemberTypeEnum.VIEWGROUP);
        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        if(check.isHasQuote()){
            this.getView().showMessage(ResManager.loadKDString("视图已被引用，不允许删除。", "ViewDeleteAction_0", "epm-eb" +
                    "-formplugin", new Object[0]),check.getMsg(), MessageTypes.Default);
        }
        return check.isHasQuote();
    }

    @Override
    public void doAction() {
        // The base step runs first; the quote check can then only clear the do flag, and deletion
        // happens only while it is still set.
        super.doAction();
        if(checkDimQuote()){
            this.setDoAction(false);
        }
        if (isDoAction()) {
            deleteViewGroup();
        }
    }


    private void deleteViewGroup() {
        // All work below shares one transaction; any exception marks it for rollback, undoing the
        // database changes made in it.
        try (TXHandle tx = TX.required("deleteViewGroup")) {
            try {
                String modelNumber = this.getDimInfo().getModel().getNumber();
                String dimensionNumber = this.getDimInfo().getDimension().getNumber();
                String currentNodeKey = this.getView().getPageCache().get("currentNodeKey");
                if (!StringUtils.isEmpty(currentNodeKey)) {
                    long id = Long.parseLong(currentNodeKey);
                    dynamicObject = BusinessDataServiceHelper.loadSingle(id,"eb_dimensionview_group");
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("删除视图",
                            "DimensionManagerList_31", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("体系：%1$s, 维度：%2$s, 删除视图分组：%3$s",
                            "ViewGroupDeleteAction_4", "epm-eb-formplugin");
                    // The description fills three placeholders in order; for model "M1", dimension
                    // "D1" and group "G1" it reads with M1, D1 and G1 in positions 1, 2 and 3.
                    writeLog(dynamicObject.getString("number"), "delete", opName, opDesc,
                            new String[]{modelNumber, dimensionNumber, dynamicObject.getString("number")});
                    // 删除视图分组
                    ViewGroupManager.getInstance().deleteViewGroup(this.getDimInfo().getModelId(), this.getDimInfo().getDimension().getNumber(), Collections.singletonList(id));
                    // 删除视图分组成功
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_27", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.setBeforeAction(false);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择视图分组。", "ViewGroupEditAction_1", "epm-eb-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                // The exception is not rethrown: rollback, a cleared do flag, an error log and a
                // failure notification are the only signs of the failure.
                tx.markRollback();
                this.setDoAction(false);
                log.error(e);
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "ViewGroupDeleteAction_3", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // 刷新视图树
        ((DimensionManagerList) this.getPlugin()).initViewTree();
    }

}
