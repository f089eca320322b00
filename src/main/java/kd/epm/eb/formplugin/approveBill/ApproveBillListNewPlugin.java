/*
 * Shows approval bills under tabs and refreshes the list when the user switches tab. Before a
 * query filtered by handler, it rewrites each bill's handler list from the workflow's current
 * approvers. afterCreateNewData opens the waiting tab and sets a one-shot page-cache flag that
 * tabSelected consumes, so the first tab event triggers no list refresh. setFilter looks for a
 * handler.id filter and, if found, calls updateBillAuditors, which takes the model from
 * getModelId. A toolbar button saves an audit type for the selected bills.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 审批列表界面插件
 *
 */
public class ApproveBillListNewPlugin extends AbstractListPlugin implements TabSelectListener {

	private static final String TABAP = "tabap";
	private static final String BILLLISTAP = "billlistap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl(TABAP);
		tab.addTabSelectListener(this);
		// Registers the toolbar keyed _toolbar_ so that itemClick receives its button clicks.
		this.addItemClickListeners("_toolbar_");

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Tab tab = this.getControl(TABAP);
		tab.selectTab("tabpageap_wait");
		tab.activeTab("tabpageap_wait");

		// Sets a one-shot flag read by tabSelected, so the tab event raised by selecting the first
		// tab is skipped without a refresh.
		getPageCache().put("executeSetFilter", "true");
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		String currentTabCache = getPageCache().get("currentTabCache");
		// Re-selecting the tab already recorded in the page cache does nothing.
		if (tabKey.equals(currentTabCache)) {
			return;
		}
		getPageCache().put("currentTabCache", tabKey);

		String executed = getPageCache().get("executeSetFilter");
		if ("true".equals(executed)) {
			// The flag is cleared so that only the first tab change after creation skips the
			// refresh.
			getPageCache().put("executeSetFilter", null);
			return;
		}

		BillList billList = getView().getControl(BILLLISTAP);
		// Clearing the selection before the refresh keeps rows picked on the previous tab out of
		// the new one.
		billList.setClearSelection(true);
		billList.refresh();
	}

	/**
	 * 获取模型id
	 */
	@Override
	public Long getModelId() {
		// The model id comes from the page cache when set. Otherwise it is read from the bill on
		// the current row, or is 0 when there is no current row.
		String modelCache = getPageCache().get("modelId");
		if (StringUtils.isEmpty(modelCache)) {
			BillList billlist = (BillList) this.getControl(BILLLISTAP);
			ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
			if (row != null) {

				DynamicObject load = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
				return load.getLong("modelid.id");
			}

			return 0L;
		} else {
			return ConvertUtils.toLong(modelCache);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		boolean isQueryByHandler = false;
		List<QFilter> qFilters = e.getQFilters();
		// Only top-level filters are inspected, so a handler.id condition nested inside another
		// filter does not trigger the update.
		for (QFilter qFilter : qFilters) {
			String property = qFilter.getProperty();
			if ("handler.id".equals(property)) {
				isQueryByHandler = true;
				break;
			}
		}
		if (isQueryByHandler) {
			updateBillAuditors();
		}
	}

	/**
	 * Runs before the list query, so the saved handlers match what the handler.id filter compares
	 * against. A null or unset model id skips all work.
	 */
	private void updateBillAuditors() {
		Long modelId = getModelId();
		if (IDUtils.isNull(modelId)){
			return;
		}
		List<String> businessKeys = new ArrayList<>(16);
		Set<Long> billIds = new HashSet<>(16);
		QFilter qFilter = new QFilter("modelid", "=", modelId);
		qFilter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
		DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id", qFilter.toArray());
		for (DynamicObject bill : bills) {
			Long billId = bill.getLong("id");
			billIds.add(billId);
			// Workflow business keys are bill ids as strings: bill 1001 is looked up as "1001",
			// which matches getString("id") below.
			businessKeys.add(billId.toString());
		}
		Map<String, List<Long>> billApproveMap = WorkflowServiceHelper.getApproversMapByBusinessKeys(businessKeys.toArray(new String[businessKeys.size()]));
		QFilter qFilters = new QFilter("id", "in", billIds);
		DynamicObject[] approveBills = BusinessDataServiceHelper.load("eb_approvebill", "id,handlers", qFilters.toArray());
		for (DynamicObject approveBill : approveBills) {
			String billId = approveBill.getString("id");
			List<Long> approverIds = billApproveMap.get(billId);
			// Bills with no approvers in the map keep their existing handlers; for the rest, the
			// list is replaced rather than appended to.
			if (!CollectionUtils.isEmpty(approverIds)) {
				DynamicObjectCollection handlers = approveBill.getDynamicObjectCollection("handlers");
				handlers.clear();
				for (Long approverId : approverIds) {
					DynamicObject handler = handlers.addNew();
					handler.set("fbasedataid_id", approverId);
				}
			}
		}
		// Every loaded bill is saved, including those whose handlers were left unchanged.
		SaveServiceHelper.save(approveBills);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		if ("btn_audittype".equals(itemKey)){
			Set<Long> approveBillIds = new HashSet<>(16);

			BillList billList = (BillList) getView().getControl(BILLLISTAP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			selectedRows.forEach( e-> approveBillIds.add(ConvertUtils.toLong(e.getPrimaryKeyValue())));
			// An empty selection only shows a tip and saves nothing.
			if (approveBillIds.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","ApproveBillListPlugin_audit_6","epm-eb-formplugin"));
				return;
			}

			ApproveUtils.getInstance().saveApproveBillAuditType(approveBillIds);

			getView().showSuccessNotification(ResManager.loadKDString("升级成功", "BizRuleGroupListPlugin2_9", "epm-eb-formplugin"));

		}
	}


}
