/*
 * Runs the approval bill list's submit and withdraw toolbar buttons, limits which bills the list
 * shows by organisation read permission, and handles the answer to a submit confirmation.
 * itemClick turns the selected rows into ids and passes them to doSubmit or doUnSubmit. doSubmit
 * either submits the bills or shows a confirm. Before showing that confirm it stores report
 * process ids in the page cache under "hasSubmitReportProcessIds". confirmCallBack reads that
 * entry and then removes it. setFilter uses getModelId and getBizModelOrgGroup to build an eborgid
 * filter and merges the platform's data-permission filters into it.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 审批列表界面插件
 *
 */
public class ApproveBillListManagePlugin extends AbstractListPlugin {


	/**
	 * Any item key other than the two buttons does nothing. With no rows selected, an empty id set
	 * is still passed on.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList=(BillList) getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Set<Long> approveBillIds = new HashSet<>(16);
		// Ids are collected into a set, so a primary key appearing twice is submitted once.
		selectedRows.forEach( e-> approveBillIds.add(IDUtils.toLong(e.getPrimaryKeyValue())));
		switch (itemKey) {
			case "btn_submit":
				doSubmit(approveBillIds);
				break;
			case "btn_cancel":
				doUnSubmit(approveBillIds);
				break;
			default:
				break;
		}
	}

	/**
	 * Checks run in a fixed order, and each one stops the submit. First, bills with no entries are
	 * rejected. Next, bills with already submitted reports trigger a confirm. Then overlapping
	 * reports throw. Only if all three pass does the "submit" operation run.
	 */
	private void doSubmit(Set<Long> approveBillIds) {
		DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveBillIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
		StringBuilder notNeedSubmit=new StringBuilder();
		for (DynamicObject approveBill:approveBills){
			DynamicObjectCollection entryentity = approveBill.getDynamicObjectCollection("entryentity");
			if(CollectionUtils.isEmpty(entryentity)){
				// Each failing bill number is followed by "、". The trailing one is cut off by the
				// substring below, so "A001、A002、" becomes "A001、A002".
				notNeedSubmit.append(approveBill.getString("billno")).append("、");
			}
		}
		if(StringUtils.isNotEmpty(notNeedSubmit)){
			getView().showTipNotification(ResManager.loadResFormat("提交失败，审批单%1中不存在未提交的报表，请检查单据。","ApproveBillListPlugin_40","epm-eb-formplugin",new Object[]{notNeedSubmit.substring(0,notNeedSubmit.length()-1)}));
			return;
		}
		// Bills whose centralbilltype is Child are left out of the repeat and overlap checks, but
		// they are still in the set submitted below.
		Set<Long> filterApproveIds = Arrays.stream(approveBills)
				.filter(dynamicObject -> !CentralBillType.Child.getNumber().equals(dynamicObject.getString("centralbilltype")))
				.map(dynamicObject -> dynamicObject.getLong("id"))
				.collect(Collectors.toSet());
		if (CollectionUtils.isNotEmpty(filterApproveIds)) {
			// A non-null pair means some reports were already submitted. p1 is the text placed
			// into the message, and p2 holds the report process ids that confirmCallBack needs.
			Pair<String, Set<Long>> pair = ApproveUtils.getInstance().validateApproveBillCanSubmit(filterApproveIds);
			if (pair != null) {
				getView().showConfirm(ResManager.loadResFormat("当前选择审批单包含的%1，本次提交将不再重复提交，请知悉。", "ApproveBillListPlugin_42", "epm-eb-formplugin", pair.p1),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("submitDelete", this));
				// This method returns right after the confirm. Answering Yes only deletes those
				// reports and refreshes; it does not continue this submit.
				getPageCache().put("hasSubmitReportProcessIds", SerializationUtils.serializeToBase64(pair.p2));
				return;
			}
		}
		// Keeps only the non-Child bills for the overlap check. If every bill is Child, the array
		// is empty.
		DynamicObject[] dynamicObjects = Arrays.stream(approveBills).filter(dynamicObject -> filterApproveIds.contains(dynamicObject.getLong("id"))).toArray(DynamicObject[]::new);
		boolean containRepeat = ApproveUtils.getInstance().validateApproveBillReportRepeat(dynamicObjects);
		if (containRepeat){
			// Throwing KDBizException stops the submit and shows the message as an error.
			throw new KDBizException(ResManager.loadKDString("当前选择审批单报表存在交集，请检查。","ApproveBillListPlugin_41","epm-eb-formplugin"));
		}

		OperateOption option = OperateOption.create();
		// Sets fromApprove to "true" on the operation options, where the operation's own handlers
		// can read it.
		option.setVariableValue("fromApprove", "true");
		// The ids passed here are every selected id, Child bills included.
		OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill", approveBillIds.toArray(), option);
		if (operationResult.isSuccess()) {
			getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BgApplybillListPlugin_14", "epm-eb-formplugin"));
			getView().invokeOperation("refresh");
		} else {
			String errorMsg = getErrorMsg(operationResult);
			throw new KDBizException(errorMsg);
		}
	}

    private void doUnSubmit(Set<Long> approveBillIds){

        // Runs the "unsubmit01" operation on every selected bill in one call.
        OperationResult result = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill", approveBillIds.toArray(),
                OperateOption.create());
          if(result.isSuccess()){
              getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "BgApplybillListPlugin_11", "epm-eb-formplugin"));
              getView().invokeOperation("refresh");
          }else {
              // This per-user "cache_bill_revoke_" entry is cleared only when the withdraw fails,
              // before the error is thrown.
              Cache.get().remove("cache_bill_revoke_" + UserUtils.getUserId());
              String errorMsg = "";
              final String message = result.getMessage();
              errorMsg = message;
              // Picks the message the same way getErrorMsg does: the first error of the first
              // validate result replaces the general message.
              final ValidateResultCollection vResult = result.getValidateResult();
              if (vResult != null) {
                  final List<ValidateResult> validateResults = vResult.getValidateErrors();
                  if (CollectionUtils.isNotEmpty(validateResults)) {
                      final List<OperateErrorInfo> errorInfoList = validateResults.get(0).getAllErrorInfo();
                      if (CollectionUtils.isNotEmpty(errorInfoList)) {
                          errorMsg = errorInfoList.get(0).getMessage();
                      }
                  }
              }
              throw new KDBizException(errorMsg);
          }


    }

	/**
	 * Starts from the operation's general message. It is replaced only when there is at least one
	 * validate error with at least one error info, and only the first of each is used. For
	 * example, two failed bills still yield one message.
	 */
	private String getErrorMsg(OperationResult operationResult) {
		String errorMsg = operationResult.getMessage();
		ValidateResultCollection resultCollection = operationResult.getValidateResult();
		if (resultCollection != null) {
			List<ValidateResult> validateResults = resultCollection.getValidateErrors();
			if (CollectionUtils.isNotEmpty(validateResults)) {
				List<OperateErrorInfo> errorInfoList = validateResults.get(0).getAllErrorInfo();
				if (CollectionUtils.isNotEmpty(errorInfoList)) {
					errorMsg = errorInfoList.get(0).getMessage();
				}
			}
		}
		return errorMsg;
	}




    /**
     * Adds a filter limiting list rows to organisations the user can read in any business model
     * and organisation view pair used by the model's bills. Each platform data-permission filter
     * is ANDed onto that filter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        Long modelId = getModelId();
        boolean isModelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        // Returning here adds no filter and leaves the platform data-permission filters as they
        // are.
        if (isModelManage){
            return;
        }
        Set<Long> permOrgIds = new HashSet<>(16);
        Set<String> bizModelOrgGroup = getBizModelOrgGroup(modelId);
        if (CollectionUtils.isNotEmpty(bizModelOrgGroup)) {
            for (String bizModelOrg : bizModelOrgGroup) {
                // Splits the "bizModelId!orgViewId" key built in getBizModelOrgGroup. For example,
                // "10!20" gives business model 10 and organisation view 20.
                String[] bizModelOrgArr = bizModelOrg.split("!");
                Long bizModelId = IDUtils.toLong(bizModelOrgArr[0]);
                Long orgViewId = IDUtils.toLong(bizModelOrgArr[1]);
                // Read permissions are collected per pair and merged, so an organisation readable
                // under any pair is allowed.
                Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(),
                        modelId, bizModelId, orgViewId, true);
                if (CollectionUtils.isNotEmpty(permIds)) {
                    permOrgIds.addAll(permIds);
                }
            }
        }
        // Rows must have an eborgid among the collected organisation ids.
        QFilter qFilter = new QFilter("eborgid.id", "in", permOrgIds);
        List<QFilter> dataPermQFilters = e.getDataPermQFilters();
        // The platform's data-permission filters are cleared and each is rebuilt into a filter of
        // its own that is ANDed with the organisation filter. Nested "modelid" conditions are left out.
        e.setDataPermQFilters(new ArrayList<>(16));
        if (CollectionUtils.isNotEmpty(dataPermQFilters)){
            for (QFilter dataPermQFilter : dataPermQFilters) {
                if (dataPermQFilter == null){
                    continue;
                }
                // Each filter's own condition becomes the base of its rebuilt filter, and its
                // nested conditions are chained on.
                QFilter dataFilter = new QFilter(dataPermQFilter.getProperty(),dataPermQFilter.getCP(),dataPermQFilter.getValue());
                List<QFilter.QFilterNest> qFilterNestList = dataPermQFilter.getNests(true);
                for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                    String property = qFilterNest.getFilter().getProperty();
                    // Nested conditions on "modelid" are dropped from the rebuilt filter.
                    if ("modelid".equals(property)){
                        continue;
                    }
                    if (qFilterNest.isAnd()){
                        // Nested conditions keep their original AND or OR link. They are applied
                        // left to right within their own filter, so an OR widens no other filter.
                        dataFilter.and(qFilterNest.getFilter());
                    }else{
                        dataFilter.or(qFilterNest.getFilter());
                    }
                }
                qFilter.and(dataFilter);
            }
        }
        // The combined organisation and permission filter goes into the list's ordinary query
        // filters.
        e.getQFilters().add(qFilter);
    }



    /**
     * 获取模型id
     */
    @Override
    public Long getModelId() {
        // The page cache value is used when present. Otherwise the model is read from the bill in
        // the current row. If no row is current, 0L is returned, and a fallback value is never
        // written back to the cache.
        String modelCache = getPageCache().get("modelId");
        if (kd.bos.util.StringUtils.isEmpty(modelCache)) {
            BillList billlist = (BillList) this.getControl("billlistap");
            ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
            if (row != null) {
                // Loads the whole bill just to read modelid.id.
                DynamicObject load = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), BusinessDataServiceHelper.newDynamicObject("eb_approvebill").getDataEntityType());
                return load.getLong("modelid.id");
            }
            return 0L;
        } else {
            return ConvertUtils.toLong(modelCache);
        }
    }

    /**
     * Collects the distinct business model and organisation view pairs across the model's bills
     * whose billstatus is not DISCARD, as "bizModelId!orgViewId" strings. For example, three
     * bills, two of which share the pair 10 and 20, yield two entries.
     */
    private Set<String> getBizModelOrgGroup(Long modelId) {
		QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and(new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id,bizmodelid.id,orgviewid.id,eborgid.id",
                qFilter.toArray());
        Set<String> bizModelOrgGroup = new HashSet<>(16);
        for (DynamicObject approveBill : approveBills) {
            Long bizModelId = approveBill.getLong("bizmodelid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");
            bizModelOrgGroup.add(bizModelId + "!" + orgViewId);
        }
        return bizModelOrgGroup;
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only the "submitDelete" callback is handled here; other callbacks are left to the base
		// class.
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if ("submitDelete".equals(callBackId)){
			MessageBoxResult result = event.getResult();
			// Only a Yes answer deletes the reports stored by doSubmit, using the rows selected
			// when the answer arrives.
			if (result == MessageBoxResult.Yes){
				String hasSubmitReportProcessIds = getPageCache().get("hasSubmitReportProcessIds");
				Set<Long> reportProcessIds = SerializationUtils.deSerializeFromBase64(hasSubmitReportProcessIds);
				BillList billlistap = (BillList) getControl("billlistap");
				ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
				// The primary keys are passed as a raw Set.
				ApproveUtils.getInstance().deleteHasSubmitReport(reportProcessIds, (Set) selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet()));
				getView().invokeOperation("refresh");
			}
			// The cache entry is removed whatever the answer was, so a later confirm never sees
			// stale ids.
			getPageCache().remove("hasSubmitReportProcessIds");
		}
	}
}
