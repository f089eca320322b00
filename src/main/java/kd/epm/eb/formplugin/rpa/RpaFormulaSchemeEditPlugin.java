/*
 * Edit form for one formula scheme that belongs to a model and an RPA integration scheme, both of
 * which the opening list passes in as custom params. After data binding, the model and integration
 * fields are filled from those params. Before a save, the number and then the name are checked for
 * being empty or duplicated within that model and integration, using RpaFormulaSchemeDao. After a
 * successful save, the default flag is handled, "success" is returned to the parent and the form
 * closes. Both close routes clear the data-changed flag so that no unsaved-changes prompt appears.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.rpa.dao.RpaFormulaSchemeDao;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * @Description RPA机器人集成方案公式方案编辑界面插件
 */
public class RpaFormulaSchemeEditPlugin extends AbstractBasePlugin  {

    /**
     * 绑定数据后事件，用于设置一些默认值
     *
     * @param e		事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        // These fields are filled from the opener's custom params on each bind, so a saved scheme
        // belongs to the model and integration that the list passed in.
        getModel().setValue("model", getModelId());
        getModel().setValue("rpainte", getIntegrationId());
    }

    /**
     * 按钮事件前，检查节点编码、名称是否为空，是否存在同名记录
     *
     * @param args		参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String opType = ((FormOperate) args.getSource()).getType();
        // The list plugin sets "id" only on its modify path, so for a new scheme this is null when
        // it is handed to the duplicate checks.
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");

        if ("save".equals(opType)) {
            Long modelId = getModelId();
            Long rpaInteId = getIntegrationId();

            // 判断编码是否为空、是否存在相同编码
            String number = (String) getModel().getValue("number");
            // The checks run in a fixed order: empty number, duplicate number, empty name,
            // duplicate name. Each failure cancels the save and returns, so only the first broken
            // rule is reported.
            if (StringUtils.isEmpty(number)) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u7f16\u7801\u3002", "RpaFormulaMappingPlugin_5", "epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }

            // The duplicate check is scoped by model id and integration id, and it also receives
            // the id of the record being edited.
            if (RpaFormulaSchemeDao.getInstance().existsNumber(modelId, rpaInteId, id, number)) {
                getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002", "RpaFormulaMappingPlugin_2", "epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }

            // 判断名称是否为空、是否存在相同名称
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u540d\u79f0\u3002", "RpaFormulaMappingPlugin_6", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }

            if (RpaFormulaSchemeDao.getInstance().existsName(modelId, rpaInteId, id, name.getLocaleValue())) {
                getView().showTipNotification(ResManager.loadKDString("\u540d\u79f0\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002", "RpaFormulaMappingPlugin_3", "epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }
        }

        if ("close".equals(opType)) { // 关闭时，取消检查数据是否发生变更，避免叉掉提示
            getModel().setDataChanged(false);
        }
    }

    /**
     * 保存成功后，若为默认方案则取消同一集成方案下其他方案的默认标识，并返回父界面（列表）
     *
     * @param e		事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        if ("save".equals(key)) {
            // The save counts as successful only when both the validation result and the operation
            // result succeed.
            boolean success = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if (success) {
                // Only the first saved primary key is used, because this form saves one scheme at
                // a time.
                Object pkId = e.getOperationResult().getSuccessPkIds().get(0);
                DynamicObject dyObj = RpaFormulaSchemeDao.getInstance().load(IDUtils.toLong(pkId));
                // The record is reloaded so that isdefault is the persisted value, compared as the
                // string "1". The model and integration ids passed on come from this reloaded
                // record, not from the custom params.
                if ("1".equals(dyObj.getString("isdefault"))) {
                    RpaFormulaSchemeDao.getInstance().updateIsNotDefault(dyObj.getLong("model.id"), dyObj.getLong("rpainte.id"), IDUtils.toLong(pkId));
                }

                // The list plugin's closedCallBack compares this "success" string
                // case-insensitively to decide whether to show its success notice.
                getView().returnDataToParent("success");
                getView().close();
            } else {
                List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
                // If the failed result already carries error or validation infos, nothing more is
                // shown here. Only a failure without such infos falls back to the result's general
                // message.
                if (errorInfos == null || errorInfos.isEmpty()){
                    getView().showTipNotification(e.getOperationResult().getMessage());
                }
            }
        }
    }

    /**
     * 界面关闭前，取消检查数据是否发生变更，避免叉掉提示
     *
     * @param e		事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This runs on every close route, including the window close button, so it complements the
        // reset done for the "close" operation.
        getModel().setDataChanged(false);
    }

    /**
     * 从父界面传入模型id
     *
     * @return 模型id
     */
    @Override
    public Long getModelId() {
        // The key "KEY_MODEL_ID" must match the key the list plugin sets when it opens this form.
        return (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    /**
     * 从父界面传入集成方案id
     *
     * @return 集成方案id
     */
    private Long getIntegrationId() {
        return (Long) getView().getFormShowParameter().getCustomParam("integrationId");
    }

}
