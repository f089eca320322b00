/*
 * Lists the formula schemes of one model and one integration, both read from the custom params of
 * the form that opened this list. The btn_new and btn_modify toolbar items open the edit form
 * eb_rpa_inte_formula_sche as a modal window and forward the same params; modify also passes the
 * selected primary key. When that form closes, closedCallBack shows a success notice if "success"
 * came back and refreshes the list. The refresh uses the same model-and-integration filter that
 * setFilter applies on the initial load.
 */
package kd.epm.eb.formplugin.rpa;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * @Description RPA机器人集成方案公式方案界面插件
 */
public class RpaFormulaSchemeListPlugin extends AbstractListPlugin {

    /**
     * Only the btn_new and btn_modify keys are handled here; any other item key reaches only the
     * base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        if ("btn_new".equals(key)) { // 新增
            BaseShowParameter param = new BaseShowParameter();
            // The form opens modally with a close callback, so newCallback or modifyCallback runs
            // in closedCallBack once the edit form closes.
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("eb_rpa_inte_formula_sche");
            param.setStatus(OperationStatus.ADDNEW);
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("integrationId", getIntegrationId());
            param.setCloseCallBack(new CloseCallBack(this, "newCallback"));
            this.getView().showForm(param);
        } else if ("btn_modify".equals(key)) { // 修改
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Exactly one row must be selected. With zero or several rows selected, a tip is shown
            // and no form opens.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u8bb0\u5f55\u8fdb\u884c\u4fee\u6539\u3002","RpaFormulaMappingPlugin_4", "epm-eb-formplugin"));
                return;
            }

            Object pkId = selectedRows.get(0).getPrimaryKeyValue();

            BaseShowParameter param = new BaseShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("eb_rpa_inte_formula_sche");
            param.setPkId(pkId);
            param.setStatus(OperationStatus.EDIT);
            // The primary key is also sent as "id", because the edit plugin reads that param to
            // pass the current record into its duplicate checks.
            param.setCustomParam("id", pkId);
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("integrationId", getIntegrationId());
            param.setCloseCallBack(new CloseCallBack(this, "modifyCallback"));
            this.getView().showForm(param);
        }
    }


    /**
     * 编辑界面返回处理
     *
     * @param evt		事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();

        // The list is refreshed after either callback, even when the edit form was closed without
        // saving. The notice appears only when the return data is "success".
        if ("newCallback".equals(key) || "modifyCallback".equals(key)) {
            if (evt.getReturnData() != null && "success".equalsIgnoreCase(evt.getReturnData().toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002","RpaFormulaMappingPlugin_7", "epm-eb-formplugin"));
            }
            refreshBillList();
        }
    }

    /**
     * 刷新公式方案列表
     *
     */
    private void refreshBillList() {
        BillList billList = this.getView().getControl("billlistap");
        // The selection is cleared so that no stale row stays selected. The filter is set again
        // before refresh so the list keeps its model-and-integration scope.
        billList.setClearSelection(true);
        billList.setFilter(getQFilter());
        billList.refresh();
    }

    /**
     * 公式方案列表过滤条件
     *
     */
    private QFilter getQFilter() {
        // Builds model = modelId AND rpainte = integrationId, so the list shows only the schemes
        // of the pair it was opened for.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("rpainte", "=", getIntegrationId()));
        return  qFilter;
    }

    /**
     * 设置公式方案列表过滤条件
     *
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The scope filter is added to the platform's filter list, and rows are sorted by id.
        e.getQFilters().add(getQFilter());
        e.setOrderBy("id");
    }

    /**
     * 从父界面传入模型id
     *
     * @return 模型id
     */
    @Override
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    /**
     * 从父界面传入集成方案id
     *
     * @return 集成方案id
     */
    private Long getIntegrationId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("integrationId");
    }

}
