/*
 * List page for rule batch plans, scoped to one model. The page context (model id) arrives as JSON
 * in a custom parameter and is cached in the page cache by afterCreateNewData. setFilter, the
 * toolbar handlers and the delete callback read it back from there. Toolbar buttons refresh the
 * list, open a new plan, copy exactly one selected plan, or start a delete. Delete takes two
 * steps: a check followed by a confirmation dialog, then closedCallBack checks again and deletes
 * under a per-model lock. Hyperlink clicks open the focused plan instead of the default action.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 规则方案 列表
 * </p>
 **/
public class RuleBatchListPlugin extends AbstractListPlugin {


    private static final Log log = LogFactory.getLog(RuleBatchListPlugin.class);


    /**
     * Toolbar item keys matched in itemClick; btn_delete is also the close-callback action id of
     * the delete confirmation dialog.
     */
    public static final String btn_refresh = "btn_refresh";
    public static final String btn_add = "btn_add";
    public static final String btn_copy = "btn_copy";
    public static final String btn_delete = "btn_delete";


    @Override
    public void registerListener(EventObject e) {
        try {
            // Like every handler here, exceptions go to CommonServiceHelper.dealException with a
            // location tag instead of propagating.
            super.registerListener(e);
            // Only the toolbar keyed toolbarap is wired, so itemClick sees that toolbar's item
            // keys.
            this.addItemClickListeners(
                    "toolbarap"
            );
        } catch (final Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#registerListener", ex);
        }
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        try {
            // With no cached context the model filter is not added, and the list is not limited to
            // one model.
            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
            if (ruleBatchListPageContextPojo != null) {
                e.getQFilters().add(new QFilter("model", QCP.equals,  ruleBatchListPageContextPojo.getModelIdLong()));
            }
            // Rows are ordered by id, highest first.
            e.setOrderBy("id desc");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#setFilter", ex);
        }
    }


    @Override
    public void afterCreateNewData(final EventObject e) {
        try {
            Map<String, Object> customParamMap = getView().getFormShowParameter().getCustomParams();
            // The key is the context class's full name, the same key RuleBatchListUtils.open
            // writes the JSON under.
            String jsonString = ObjUtils.getString(customParamMap.get(RuleBatchListPageContextPojo.class.getName()));
            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = JsonUtils.readValue(jsonString, RuleBatchListPageContextPojo.class);
            // Cached so the later handlers, which only read the page cache, can get the model id.
            CacheUtils.put(getPageCache(), ruleBatchListPageContextPojo);
            // Applies the model filter to the list control directly and reloads it.
            refreshBillList(getView(), ruleBatchListPageContextPojo);
        } catch (final Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Cancels the default hyperlink action; the focused row's primary key is opened as an
            // OPEN-type plan instead.
            args.setCancel(Boolean.TRUE);
            BillList billList = getView().getControl("billlistap");
            RuleBatchUtils.open(getView(),
                    new OpenRuleBatchPojo()
                            .setRuleBatchIdLong(ObjUtils.getLong(billList.getFocusRowPkId()))
                            .setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name())
            );
        } catch (final Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#billListHyperLinkClick", e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case btn_refresh: {
                    LambdaUtils.run(() -> {
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                        refreshBillList(getView(), ruleBatchListPageContextPojo);
                    });
                    break;
                }
                case btn_add: {
                    LambdaUtils.run(() -> {
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                        // A new plan is bound to the cached model id, so the context must be in
                        // the cache.
                        RuleBatchUtils.open(getView(),
                                new OpenRuleBatchPojo().setModelIdLong(ruleBatchListPageContextPojo.getModelIdLong()).setTypeString(OpenRuleBatchPojoTypeEnum.NEW.name())
                        );
                    });
                    break;
                }
                case btn_copy: {
                    LambdaUtils.run(() -> {
                        BillList billList = getView().getControl("billlistap");
                        // Copy needs exactly one selected row; a null selection, no rows or
                        // several rows show a tip and stop.
                        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
                            getView().showTipNotification(ResManager.loadKDString("请选择一条", "RuleBatchListPlugin_3", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        // Ids are collected from the selection, but only the first, the single
                        // selected row, is used.
                        List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        RuleBatchUtils.open(getView(),
                                new OpenRuleBatchPojo().setRuleBatchIdLong(ruleBatchIdLongList.get(0)).setTypeString(OpenRuleBatchPojoTypeEnum.COPY.name())
                        );
                    });
                    break;
                }
                case btn_delete: {
                    LambdaUtils.run(() -> {
                        BillList billList = getView().getControl("billlistap");
                        // Delete accepts one or more selected rows; a null or empty selection
                        // shows a tip and stops.
                        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
                            getView().showTipNotification(ResManager.loadKDString("请选择至少一条", "RuleBatchListPlugin_2", "epm-eb-formplugin",  new Object[0]));
                            return;
                        }
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                        // Nothing is deleted here. The same check runs again in closedCallBack,
                        // because the selection is read from the list again once the user
                        // confirms.
                        RuleBatchUtils.deleteRuleBatchCheck(
                                ruleBatchListPageContextPojo.getModelIdLong(),
                                billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList())
                        );
                        // The callback's action id btn_delete routes the dialog result to the
                        // matching case in closedCallBack.
                        openDynamicAlert(getView(), new CloseCallBack(this, btn_delete));
                    });
                    break;
                }
            }
        } catch (final Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#itemClick", e);
        }
    }


    /**
     * Builds a 460px by 350px delete confirmation dialog; the caller's CloseCallBack decides which
     * handler gets the result.
     */
    public static void openDynamicAlert(IFormView formView, CloseCallBack closeCallBack) {
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin", new Object[0]));
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("确定是否删除？", "RuleBatchListPlugin_5", "epm-eb-formplugin", new Object[0]));
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo, closeCallBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionIdString = closedCallBackEvent.getActionId();
            switch (actionIdString) {
                case btn_delete: {
                    LambdaUtils.run(() -> {
                        // Closing the dialog with null or blank return data does nothing.
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                        // Only a result whose type string is btnok goes on to delete; any other
                        // result leaves the rows as they are.
                        if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString()) || !"btnok".equals(returnDataToParentPojo.getTypeString())) {
                            return;
                        }
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchListPageContextPojo.class);
                        // The lock key is RuleManagePlugin3's full class name followed by the
                        // model id, so the check and delete for one model are serialized with any
                        // code that locks the same key.
                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleBatchListPageContextPojo.getModelIdLong(), () -> {
                            BillList billList = getView().getControl("billlistap");
                            // The selection is read again here at confirmation time, not carried
                            // over from itemClick.
                            List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                            // Checked again inside the lock, since data may have changed while the
                            // dialog was open.
                            RuleBatchUtils.deleteRuleBatchCheck(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);
                            // 注意点：如果以后有更多的逻辑添加到这，则需要考虑，后面的逻辑如果失败，但是前面的逻辑已经执行了

                            // 执行删除
                            RuleBatchUtils.delete(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList);

                            // Removes member quote entries of the RULE_BATCH resource type for the
                            // deleted ids through the epm/eb MemberQuoteService.
                            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                                    new Object[]{MemberQuoteResourceEnum.RULE_BATCH.getType(), ruleBatchIdLongList});
                            // Refreshing also clears the selection, so deleted rows are not left
                            // selected.
                            refreshBillList(getView(), ruleBatchListPageContextPojo);
                            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleBatchListPlugin_1",  "epm-eb-formplugin",  new Object[0]));
                            // Writes an operation log entry with the delete action and a success
                            // message.
                            this.writeLog("delete",
                                    new MultiLangEnumBridge("删除", "AnalyzeListSet_1", "epm-eb-formplugin"),
                                    new MultiLangEnumBridge("删除成功", "DiffAnalyzeSchemeListPlugin_0",  "epm-eb-formplugin")
                            );
                        });
                    });
                    break;
                }
            }
        } catch (final Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#closedCallBack", ex);
        }
    }


    /**
     * Sets the list filter to the context's model id, clears the selection and reloads. The
     * context must not be null, since its model id is read.
     */
    public static void refreshBillList(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo) {
        BillList billList = formView.getControl("billlistap");
        billList.setFilter(new QFilter("model", QCP.equals,  ruleBatchListPageContextPojo.getModelIdLong()));
        billList.setClearSelection(true);
        billList.refresh();
    }

}
