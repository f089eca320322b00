/*
 * Backs the list of rule-execution instances in eb_rule_instance_log, with the newest first.
 * Clicking a link opens the detail list in a new tab. That list is filtered by logid and receives
 * the logId and model parameters that RuleInstanceDetailListPlugin reads. From the toolbar, users
 * can open a relation graph for one instance, retry executing or failed instances of the form's
 * model, or open the error log list. beforePackageData decompresses each row's executelog to fill
 * the sample column and show the plain log.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogBillUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceBigText;
import kd.epm.eb.olap.service.RuleRetryService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 计算规则执行实例列表插件
 */
public class RuleInstanceListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Descending id puts the most recently created instances first.
        e.setOrderBy("id desc");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            super.billListHyperLinkClick(args);
            // Cancelling the default link action leaves only the detail list opened below.
            args.setCancel(Boolean.TRUE);

            BillList billList = this.getView().getControl("billlistap");
            // The row is taken from the focused row's key, not from the checkbox selection.
            Object focusRowPkId = billList.getFocusRowPkId();
            // The model is read from the instance row and passed on as a string custom parameter.
            DynamicObject dynamicObject = LogBillUtils.queryOne("eb_rule_instance_log", "model", new QFilter[]{new QFilter("id", "=", focusRowPkId)});
            String model = dynamicObject.getString("model");
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("eb_rule_inst_detail_log");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setCustomParam("logId", focusRowPkId);
            lsp.setCustomParam("model", model);
            // This filter limits the detail list to the rows that belong to the clicked instance.
            List<QFilter> filters = Collections.singletonList(new QFilter("logid", "=", focusRowPkId));
            lsp.getListFilterParameter().setQFilters(filters);

            // The detail list reports its closing back to this plugin under "log_close".
            lsp.setCloseCallBack(new CloseCallBack(this, "log_close"));
            this.getView().showForm(lsp);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleInstanceListPlugin#billListHyperLinkClick", e);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case "relation_graph": {
                    //校验先只做单选查看
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    // Exactly one instance must be selected; any other count shows a tip and
                    // returns.
                    if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则执行实例。", "RelationGraphPlugin_2", "epm-eb-formplugin"));
                        return;
                    }

                    // The selected primary key, as a Long, identifies the instance whose graph is
                    // opened.
                    Long ruleInstanceIdLong = ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue());
                    RelationGraphService.openRelationGraphByRuleInstanceIdLong(this.getView(), ruleInstanceIdLong);

                    break;
                }
                case "recalculate": {
                    // 重新执行
                    String modelIdStr = (String) this.getCustomFormParam("modelId");
                    if (StringUtils.isEmpty(modelIdStr)) {
                        break;
                    }
                    Long modelId = Long.parseLong(modelIdStr);
                    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                    QFilter qf = new QFilter("model", "=", modelId);
                    // Only instances of this model whose status is EXECUTING or FAIL qualify for a
                    // retry.
                    qf.and("executestatus", "in", Arrays.asList(RuleExecuteLogStatusEnum.EXECUTING.getCode(), RuleExecuteLogStatusEnum.FAIL.getCode()));
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();

                    // With rows selected, the retry is limited to those ids, and they must still
                    // meet the status rule. With nothing selected, it covers rows whose
                    // retrynumber is below 1, so 0 qualifies and 1 does not.
                    if (CollectionUtils.isNotEmpty(listSelectedRowCollection)) {
                        Set<Object> ids = listSelectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                        qf.and("id", "in", ids);
                    } else {
                        qf.and("retrynumber", "<", 1);
                    }
                    // The model cache is passed along with the built filter to the retry service.
                    RuleRetryService.getInstance().retryErrorCalc(qf, modelCache);
                    // The list is refreshed so that the statuses changed by the retry show up.
                    billList.refresh();
                    //埋通用点，添加日志
                    writeLog("recalculate", new MultiLangEnumBridge("重新执行", "AbstractMultiReportPlugin_128", "epm-eb-budget"),
                            new MultiLangEnumBridge("重新执行成功", "AbstractMultiReportPlugin_130", "epm-eb-budget"));
                    // The success tip is reached only if the retry and the log write did not
                    // throw.
                    this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ExecuteRuleProcessPlugin_1", "epm-eb-formplugin"));
                    break;
                }
                case "errorlog": {
                    ListShowParameter lsp = new ListShowParameter();
                    lsp.setBillFormId("eb_rule_error_log");
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The error log opens sorted by createtime, newest first.
                    lsp.getListFilterParameter().setOrderBy("createtime desc");
                    lsp.setCloseCallBack(new CloseCallBack(this, "error_log_close"));
                    this.getView().showForm(lsp);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception from the toolbar branches is passed to dealException with this
            // method's name as its tag.
            CommonServiceHelper.dealException(this, "RuleInstanceListPlugin#itemClick", e);
        }
    }

    @Override
    public boolean isCheckModel() {
        // Overrides the base plugin's isCheckModel hook to return false.
        return false;
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Each row is decoded independently, and a failure leaves that row's stored values
        // unchanged.
        e.getPageData().forEach(row -> {
            try {
                String compress = row.getString("executelog");
                String unCompress = GZIPUtils.unZipAndBase64(compress);
                RuleInstanceBigText bigText = JSON.parseObject(unCompress, RuleInstanceBigText.class);
                if (bigText != null) {
                    row.set("sample", bigText.getSample());
                    // Unlike the detail list, the whole decompressed JSON replaces the compressed
                    // column, not an inner log field.
                    row.set("executelog", unCompress);
                }
            } catch (Exception ignored) {

            }
        });
    }
}
