/*
 * Drives the list of data-integration query conditions: toolbar buttons mark one condition as the
 * default shown for its schemes and switch scheduled runs on or off, each by direct SQL on
 * t_eb_integration_query followed by an operation log and a list refresh. A custom data provider
 * fills two display columns for each loaded page: the joined names of the linked integrations and
 * the rendered execution range. Clicking the range cell opens a popup with that range. The model
 * id and the integration type are read from custom form parameters, and the output type changes
 * both the visible fields and how ranges are rendered.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/*
* 描述:数据集成方案定时设置时列表事件
*/
public class DataIntegrationQueryListPlugin extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener on the "toolbarap" toolbar, itemClick would never receive the
		// button keys handled below.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Output conditions hide the isdeletedata field.
		if(isOutput()) {
			getView().setVisible(false, "isdeletedata");
		}
	}

	private boolean isOutput() {
		String integrationType = (String) getCustomFormParam("integrationType");
		// Calling equals on the constant means a missing parameter yields false, so such a form is
		// treated as non-output.
		return DataIntegrationType.OUTPUT.getVal().equals(integrationType);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "bar_defaultshow":
				setDefaultShow();
				break;
			case "bar_scheduleenable":
				setScheduleEnable();
				break;
			case "bar_scheduleunable":
				BillList billList = (BillList)getView().getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if(selectedRows.size()<1){
					getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。",
							"DataIntegrationQueryListPlugin_0", "epm-eb-formplugin", new Object[0]));
					return;
				}
				// The date is added first because it fills the fmodifydatefield placeholder, and
				// the selected ids fill the IN list in order. For example, three selected rows
				// give four parameters.
				Object[] ids =  selectedRows.getPrimaryKeyValues();
				List<Object> params = new ArrayList<>(ids.length+1);
				params.add(new Date());
				params.addAll(Arrays.asList(ids));
				String sql = "update t_eb_integration_query set fschedulestatus='0',fmodifydatefield=? where fid in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
				DB.execute(BgBaseConstant.epm, sql, params.toArray());

				// The log is written once the statement has run, whatever the number of rows it
				// changed.
				writeLog("disable",
						new MultiLangEnumBridge(
								"禁用定时任务",
								"AbstractMultiReportPlugin_145", "epm-eb-budget"),
						new MultiLangEnumBridge(
								"数据集成查询条件禁用定时任务成功。",
								"AbstractMultiReportPlugin_146", "epm-eb-budget")
				);
				
				billList.refreshData();
				break;
			default:
		}
	}

	/**
	 * 默认展示
	 */
	private void setDefaultShow() {
		BillList billList = (BillList)getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Exactly one row is required, because only one condition can be the default.
		if(selectedRows.size()!=1){
			getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。",
					"DataIntegrationQueryListPlugin_1", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Object pk = selectedRows.getPrimaryKeyValues()[0];
		// This expands the selection to every condition of every scheme using it, so the default
		// flag can be cleared on the siblings in the same batch.
		List<Long> schemeIdsByCondition = EASDataIntegrationUtil.getSchemeIdsByCondition((Long)pk);
		List<Long> conditionIdsBySchemes = EASDataIntegrationUtil.getConditionIdsBySchemes(schemeIdsByCondition);
		// When no related conditions are found, nothing is updated, refreshed or logged.
		if(conditionIdsBySchemes.size()==0){
			return;
		}
		List<Object[]> upValues = new ArrayList<>(conditionIdsBySchemes.size());
		Date now = TimeServiceHelper.now();
		for(Long conditionId:conditionIdsBySchemes){
			// Only the selected row gets true. For example, with scheme conditions 5, 7 and 9 and
			// pk 7, the rows are (false, now, 5), (true, now, 7) and (false, now, 9).
			upValues.add(new Object[]{conditionId.equals(pk),now,conditionId});
		}
		String sql = "update t_eb_integration_query set fdefaultshowstatus= ?,fmodifydatefield=? where fid=?";
		DB.executeBatch(BgBaseConstant.epm, sql, upValues);
		billList.refreshData();
		MultiLangEnumBridge opName = new MultiLangEnumBridge(
				"设置默认",
				"AbstractMultiReportPlugin_147", "epm-eb-budget");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
				"数据集成查询条件设置为默认条件成功。",
				"AbstractMultiReportPlugin_148", "epm-eb-budget");
		this.writeLogWithEntityNumber("eb_integration_query",
				null, "update", opName, opDesc, null);

	}


	private void setScheduleEnable() {
		BillList billList = (BillList)getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if(selectedRows.size()<1){
			getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。",
					"DataIntegrationQueryListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Object[] ids =  selectedRows.getPrimaryKeyValues();


		int i;
		// New-model applications check the permission on the eb_integrationlist_nbg entity and
		// others on eb_integrationlist, with the same permission item in both cases.
		if (NewEbAppUtil.isNewEbModel(getModelId())) {
			i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), getModelId(), getBizAppId(), "eb_integrationlist_nbg", "4DUK0DZGV698");
		} else {
			i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), getModelId(), getBizAppId(), "eb_integrationlist", "4DUK0DZGV698");
		}
		// A result of 0 is treated as lacking the "full overwrite" permission. Enabling is then
		// refused if any selected condition deletes data and is not yet scheduled.
		if (i == 0) {
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("id", "in", Arrays.asList(ids)));
			builder.add(new QFilter("isdeletedata", "=", true));
			builder.add(new QFilter("schedulestatus", "=", false));
			// queryOne names only one offending condition, and the return leaves every selected
			// row unchanged, including rows that would have passed.
			final DynamicObject lucky = QueryServiceHelper.queryOne("eb_integration_query", "id,number,name", builder.toArray());
			if (null != lucky) {
				String number = lucky.getString("number");
				String name = lucky.getString("name");
				getView().showErrorNotification(
						ResManager.loadResFormat("当前用户无“全量覆盖”的权限，不可对该执行条件%1-%2启用定时任务。", "AbstractMultiReportPlugin_157", "epm-eb-budget", number, name));
				return;

			}

		}

		// The parameter layout matches the disable branch: the date first, then one parameter per
		// id.
		List<Object> params = new ArrayList<>(ids.length+1);
		params.add(new Date());
		params.addAll(Arrays.asList(ids));
		String sql = "update t_eb_integration_query set fschedulestatus='1',fmodifydatefield=? where fid in(" + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
		DB.execute(BgBaseConstant.epm, sql, params.toArray());

		MultiLangEnumBridge opName = new MultiLangEnumBridge(
				"启用定时任务",
				"AbstractMultiReportPlugin_149", "epm-eb-budget");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
				"数据集成查询条件设置为定时任务成功。",
				"AbstractMultiReportPlugin_150", "epm-eb-budget");
		this.writeLogWithEntityNumber("eb_integration_query",
				null, "update", opName, opDesc, null);

		billList.refreshData();
	}


	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		// The default provider still handles paging and filtering; this subclass only fills the
		// two display columns on the rows it returns.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				// Loaded objects need not come back in page order, so page rows are keyed by id
				// for matching.
				Map<Long, DynamicObject> rowMap = new HashMap<>(rows.size());
				rows.forEach(row -> rowMap.put(row.getLong("id"), row));
				// Skipping the load on an empty page avoids a query with an empty IN filter.
				if (notEmpty(rowMap)) {
					DynamicObject[] objects = BusinessDataServiceHelper.load("eb_integration_query",
							"id,integrationids,queryjson,bizmodelid",
							new QFilter("id", "in", rowMap.keySet()).toArray());
					// One builder is shared by all objects and cleared after each use.
					StringBuilder sb = new StringBuilder();
					// The filter switch and the output flag are the same for every row, so they
					// are computed once per page.
					boolean filterPerm = CommonUtils.integraitonFilterswitch(getModelId());
					boolean isOutput = isOutput();
					for (DynamicObject obj : objects) {
						// 设置集成列表组合展示字段
						DynamicObjectCollection integrations = obj.getDynamicObjectCollection("integrationids");
						integrations.forEach(op -> {
							DynamicObject intObj = op.getDynamicObject("fbasedataid");
							if (intObj != null) {
								sb.append(intObj.getString("name")).append(',');
							}
						});
						// 执行条件范围展示
						String queryJsonString = obj.getString("queryjson");
						List<DataIntegrationQuery> queryList = JSON.parseArray(queryJsonString, DataIntegrationQuery.class);
						DynamicObject cRow = rowMap.get(obj.getLong("id"));
						// The id of the business model reference is passed to the range renderer
						// for each row.
						Long bizModelId = obj.getLong("bizmodelid.id");
						cRow.set("execjsonshow", EASDataIntegrationUtil.parserRange2Show(queryList, modelCacheHelper,
								isOutput, filterPerm, bizModelId));
						// 设置集成列表组合展示字段
						if (sb.length() > 0) {
							// Drops the trailing comma, so "A,B," becomes "A,B".
							sb.setLength(sb.length() - 1);
							cRow.set("insshowstr", sb.toString());
							sb.setLength(0);
						}
					}

				}
				return rows;
			}
		});
	}

	@Override
	public Long getModelId() {
		// The model id comes from the form parameter, which the permission check and the filter
		// switch use.
		return IDUtils.toLong(getCustomFormParam("modelId"));
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getFieldName();
		// 执行条件展示
		if("execjsonshow".equals(fieldName)) {
			LambdaUtils.run(() -> {
					BillList billList = (BillList)getView().getControl("billlistap");
					// The condition is the focused row of the list.
					Long conditionId = ObjUtils.getLong(billList.getFocusRowPkId());
					DynamicObject obj = QueryServiceHelper.queryOne("eb_integration_query", "bizmodelid,queryjson", new QFilter("id", "=", conditionId).toArray());
					// If the condition no longer exists, no popup is shown, but the default click
					// is still cancelled below.
					if(obj == null) {
						return;
					}
					boolean filterPerm = CommonUtils.integraitonFilterswitch(getModelId());
					List<DataIntegrationQuery> queryList = JSON.parseArray(obj.getString("queryjson"), DataIntegrationQuery.class);
					Long bizModelId = obj.getLong("bizmodelid");
					String scopeString = EASDataIntegrationUtil.parserRange2Show(queryList, getIModelCacheHelper(), isOutput(), filterPerm, bizModelId);
					EASDataIntegrationUtil.showExecuteRangeInfo(scopeString, getView());
			});
			// Cancelling stops the default hyperlink handling, so only the range popup appears.
			args.setCancel(true);
		}
	}

}
