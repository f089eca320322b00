package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for report preparation. It colours the status column, presets the status filter,
 * handles import and export results, and relays report commands to the embedded report plugin.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,
		TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener,
		EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {
	protected AbstractReportPlugin abstractReportPlugin = null;

	/**
	 * Builds the mutex key for a report and caches it under "mutexKey". Without an exclusive
	 * dimension the key is entity, template, version, data type and period, e.g. "1,2,3,4,5". With
	 * one it adds the dimension and its page member number, e.g. "1,2,3,4,5,D,M01". If the report
	 * plugin or its spread manager is absent, the key stays null before addCentralBillInfo.
	 */
	private void cacheMutexKey(ReportProcess process) {
		if (process != null) {
			String mutexKey = null;
			String exclusiveDim = TemplateUtils.queryExclusiveDim(getModelId(), process.getTemplateId());
			if (StringUtils.isEmpty(exclusiveDim)) {
				mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
			} else {
				// The page member for the exclusive dimension can only be read from a loaded
				// spread.
				if (getReportProcessPlugin() != null && getReportProcessPlugin().getSpreadManager() != null) {
					Map<String, PageViewDimMember> pageViewDims = getReportProcessPlugin().getSpreadManager().getPageViewDims();
					PageViewDimMember pageViewDimMember = pageViewDims.get(exclusiveDim);
					mutexKey = String.format("%s,%s,%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId(), exclusiveDim, pageViewDimMember.getNumber());
				}
			}
			mutexKey = addCentralBillInfo(mutexKey);
			getPageCache().put("mutexKey", mutexKey);
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Runs after the parent release and frees the lock stored under "eb_rpt_mutexkey" only
		// when this page uses mutex locking.
		if (isNeedMutexLock()) {
			getAppCacheMutexRequestService().releaseMutexLock( getPageCache().get("eb_rpt_mutexkey"), true);
		}
	}

	/**
	 * 按状态设置列表状态列的字体颜色
	 * @param e
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		List<RowDataEntity> rows = e.getRows();
		if(rows != null){
			// Row indexes start at the event's start index, so styles land on the right rows when
			// only part of the grid is bound.
			int i = e.getStartIndex();
			List<CellStyle> styleList = new ArrayList(16);
			for (RowDataEntity rowDataEntity : rows) {
				DynamicObject dataEntity = rowDataEntity.getDataEntity();
				String status = dataEntity.getString("status");
				String color;
				// Statuses are matched by their display names, including the localized rejected
				// text. Unprepared or rejected uses COLOR[0], completed uses COLOR[1] and every
				// other status uses COLOR[2].
				if (BgTaskStateEnum.UNPREPARED.getName().equals(status)
						|| ResManager.loadKDString("审核未通过", "ReportPreparationListPlugin_55", "epm-eb-formplugin", new Object[0]).equals(status)) {
					color = BgConstant.COLOR[0];
				}else if(BgTaskStateEnum.COMPLETED.getName().equals(status)){
					color = BgConstant.COLOR[1];
				}else{
					color = BgConstant.COLOR[2];
				}
				CellStyle style = new CellStyle();
				style.setFieldKey("status");
				style.setRow(i);
				style.setForeColor(color);
				styleList.add(style);
				i++;
			}
			EntryGrid entryGrid = this.getView().getControl("billlist_entity");
			entryGrid.setCellStyle(styleList);
		}

	}

	/**
	 * 根据缓存的状态，设置过滤组件默认显示值
	 * @param event
	 */
	public void filterContainerInit(FilterContainerInitEvent event) {
		// The cached status is consumed once. It is cleared after use so later filter inits show
		// no default, and the matching filter is kept serialized under "qFilters".
		String status = getPageCache().get("status");
		if(StringUtils.isNotEmpty(status)){
			List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
			for(FilterColumn commonFilterColumn : commonFilterColumns){
				String fieldName = commonFilterColumn.getFieldName();
				if("status".equals(fieldName)){
					List<QFilter> qFilters = new ArrayList<>(1);
					qFilters.add(new QFilter("status", "=",status));
					getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
					commonFilterColumn.setDefaultValue(status);
					getPageCache().put("status","");
				}
			}
		}
	}

	@Override
	public void destory() {
		if(abstractReportPlugin!=null){
			abstractReportPlugin.destory();
		}
	}

	@Override
	public String getBGRPSpecialEntity() {
		return null;
	}

	/**
	 * Handles the background import job result. A "status" key in the job data closes the view
	 * with no further handling. Otherwise a success or error notice is shown and the report is
	 * refreshed in both cases.
	 */
	private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
		Object returnData = event.getReturnData();
		if (returnData == null) {
			return;
		}
		Map<String, Object> returnMap = (Map<String, Object>) returnData;

		if (MapUtils.isNotEmpty(returnMap)) {
			Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
			if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
				Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
				if(data.containsKey("status")){
					this.getView().close();
					return;
				}
				boolean success = (Boolean) data.get("success");
				if (success) {
					// On success, "errorMessage" carries an informational text that replaces the
					// default success notice when it is not blank.
					Object infoMsg = data.get("errorMessage");
					if(Objects.nonNull(infoMsg) && StringUtils.isNotBlank(infoMsg.toString())){
						this.getView().showSuccessNotification(infoMsg.toString(),10000);
					}else{
						this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));
					}
				} else {
					String errorMessage = (String) data.get("errorMessage");
					String errorFileId = (String) data.get("errorFileId");
					if (StringUtils.isNotEmpty(errorFileId)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
						if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
							// The temp file check is registered only when the report type is
							// cached. Task reports use "eb_executetask" and all others use
							// "bgm_rptpreparation".
							String processType = getPageCache().get("current_rpt_type");
							if(StringUtils.isNotEmpty(processType)) {
								ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),ProcessTypeEnum.TASK.getNumber().equals(processType)?"eb_executetask":"bgm_rptpreparation" , ApplicationTypeEnum.BGM.getAppnum(), 10000);
							}

							((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
							// Each download raises the file's download count by one.
							int download = dynamicObject.getInt("downloadcount") + 1;
							dynamicObject.set("downloadcount", download);
							// The stored message is capped at 2000 characters, so a 2500-character
							// message keeps its first 2000.
							dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
							SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
						}
					}
					this.getView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
				}
				this.refreshReport();
			}
		}
	}

	private void handleImportCloseCallBack(ClosedCallBackEvent event) {
		Object backData = event.getReturnData();
		if(backData == null){
			return;
		}
		Map<String, Object> returnMap = (Map<String, Object>) backData;
		// A background import job is dispatched only when both the file URL and the custom params
		// come back. Its result returns under the callback id "importDataCloseCallBack".
		if(returnMap.containsKey("fileUrl")  && returnMap.containsKey("customParams")){
			JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, this.getView(),getModelId());
			CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
			jobFormInfo.setCloseCallBack(closeCallBack);
			JobForm.dispatch(jobFormInfo, this.getView());
		}
	}

	private void exportReportList(ClosedCallBackEvent event) {

		Object returnData = event.getReturnData();
		if(returnData != null){
			List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
			Map<String,String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,this.getView(),new CloseCallBack(this,"exportCloseCallBack"));
			if(returnTipsMap != null){
				String success = returnTipsMap.get("success");
				String failed = returnTipsMap.get("failed");
				// A success text takes precedence over a failure text, and only success opens the
				// download page.
				if(StringUtils.isNotBlank(success)){
					this.getView().showSuccessNotification(success);
					ApproveOptimization.getInstance().openDownloadPage(this.getView(),getModelId());
				}else if(StringUtils.isNotBlank(failed)){
					this.getView().showTipNotification(failed);
				}
			}

		}
	}

	private void exportReportByOrg(ClosedCallBackEvent event){
		Object returnData = event.getReturnData();
		if(returnData != null){
			Map<String,String> returnTipsMap = (Map<String,String>) returnData;
			String success = returnTipsMap.get("success");
			String failed = returnTipsMap.get("failed");
			// A success text takes precedence over a failure text, and only success opens the
			// export data page.
			if(StringUtils.isNotBlank(success)){
				this.getView().showSuccessNotification(success);
				openExportDataPage(ReportExportTypeEnum.EXPORT_BY_ORG);
			}else if(StringUtils.isNotBlank(failed)){
				this.getView().showTipNotification(failed);
			}


		}
	}



	/**
	 * Handles the export job result. An error message wins over a file id, so no download starts
	 * when both are present.
	 */
	private void handleExportCloseCallBack(Object returnData) {
		if(returnData == null){
			return;
		}
		Map<String, Object> returnMap = (Map<String, Object>) returnData;
		if (MapUtils.isNotEmpty(returnMap)) {
			Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
			if (taskInfo != null && taskInfo.size() > 0) {
				Map<String, String> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
				if (data != null && data.size() > 0) {
					String errorMessage = data.get("errorMessage");
					String exportFileId = data.get("exportFileId");

					if (StringUtils.isNotEmpty(errorMessage)) {
						this.getView().showErrorNotification(errorMessage);
					} else if (StringUtils.isNotEmpty(exportFileId)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
						if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
							String processType = getPageCache().get("current_rpt_type");
							if(StringUtils.isNotEmpty(processType)) {
								ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),ProcessTypeEnum.TASK.getNumber().equals(processType)?"eb_executetask":"bgm_rptpreparation" , ApplicationTypeEnum.BGM.getAppnum(), 10000);
							}
							((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
							this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));
							// The download count is incremented only after the download action and
							// the notice have been issued.
							int download = dynamicObject.getInt("downloadcount") + 1;
							dynamicObject.set("downloadcount", download);
							SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
						}
					}
				}
			}
		}
	}

	private void treeNodeForExamineReport() {
		new BgExamineReportCommand("examinereport_inlist").execute(this);
	}

	private void examineCheckReportCallBack(ClosedCallBackEvent evt){
		Object returnData = evt.getReturnData();
		// Closing the check dialog without a result closes this whole view.
		if (returnData == null) {
			this.getView().close();
			return;
		}
		showExamineReportListPanel(false);
		this.refreshReportList();
	}

	/**
	 * The examine list panel and the "flexpanelap" panel are always shown opposite to each other.
	 * The cache holds "1" only while the examine list is shown.
	 */
	private void showExamineReportListPanel(boolean isShowExamineReportListPanel){
		this.getView().setVisible(isShowExamineReportListPanel,new String[]{"flexpanelexalist"});
		this.getView().setVisible(!isShowExamineReportListPanel,new String[]{"flexpanelap"});
		getPageCache().put("isShowExamineReportList",isShowExamineReportListPanel?"1":null);
	}

	private boolean isShowExamineReportList(){
		return "1".equals(getPageCache().get("isShowExamineReportList"));
	}

	@Override
	public void sendMsg(CommandParam com) {
		sendMsg(this.getView(), com);
	}

	@Override
	public void dealMsg(CommandParam com) {
		try {
			// Clears the modified flag before refreshing, so the reload is not treated as unsaved
			// edits.
			if ("refreshData".equals(com.getOperation())) { // 刷新报表
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if(abstractReportPlugin!=null) {
					abstractReportPlugin.setModified(false);
				}
				this.refreshReport();
			} else if ("switchFloating".equals(com.getOperation())) {
				// Parameter 0 is the data string and parameter 1 is the option map.
				String data = (String) com.getParam().get(0);
				Map<String, Object> param = (Map<String, Object>) com.getParam().get(1);
				ForecastHelper.switchFloating(data,param,this.getView(),this);
			} else if ("switchFloatingVersion".equals(com.getOperation())){
				VersionConstrastHelper.switchFloating(com,this.getView(),this);
			}else if("switchFloatingAdjustRecord".equals(com.getOperation())){
				AdjustRecordHelper.switchFloating(com,this.getView(),this);
			}else if ("adjustRecordChanged".equals(com.getOperation())) {
				//报表联动修改单元格数据
				int row = (Integer) com.getParam().get(0);
				int col = (Integer) com.getParam().get(1);
				Object value = com.getParam().get(2);

				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
				valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
				getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
			}else if ("showAdjustRecord".equals(com.getOperation())) {
				//更新报表显示调整记录
				getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
				Boolean isShowAll=Convert.toBool(com.getParam().get(0));
				String jsonStr = this.getView().getPageCache().get("basePageJson_" + getCurrentReportProcessId());
				Map<String,String> pageJson= JSONUtils.parse(jsonStr,HashMap.class);
				pageJson.put("isShowAll", String.valueOf(isShowAll));
				AdjustRecordHelper.showAllRecords(this,getReportProcessPlugin(), pageJson);
			}else if("adjustRecordClick".equals(com.getOperation())){
				//调整记录单击事件处理
				AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
				int row = Convert.toInt(com.getParam().get(0));
				int col = Convert.toInt(com.getParam().get(1));
				// Selects the single clicked cell without firing selection events.
				abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
			}else if("adjustRecordHasChanged".equals(com.getOperation())){
				//标记报表数据有修改
				getReportProcessPlugin().setModified(true);
			}else if("refreshVersionConstrast".equals(com.getOperation())){
				//版本对比
				new VersionConstrastHelper().versionconstast(this,getReportProcessPlugin(),true);
			} else if ("remarkVersionConstrastColor".equals(com.getOperation()) && !com.getParam().isEmpty() && com.getParam().get(0) instanceof VersionConstrastCheckDto) {
				//单元格色标
				getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows"+getReportProcessPlugin().getProcessId(),"");
				getReportProcessPlugin().updateCellColorByVersionConstrast((VersionConstrastCheckDto) com.getParam().get(0), true);
			}else if ("versionConstrastRowClick".equals(com.getOperation()) && com.getParam().size() >= 2) {
				//版本对比浮动行单击操作
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if (abstractReportPlugin != null) {
					int row = Convert.toInt(com.getParam().get(0));
					int col = Convert.toInt(com.getParam().get(1));
					abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
				}
			}else if ("clearVersionConstrast".equals(com.getOperation())) {
				//清除版本对比结果
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if (abstractReportPlugin != null) {
					abstractReportPlugin.clearVersionConstrastResult();
				}
			}else if("removeVersionMark".equals(com.getOperation())){
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if (abstractReportPlugin != null) {
					abstractReportPlugin.removeVersionMark();
				}
			}  else {
				//其余命令交由通用逻辑处理
				RptPluginCommonLogic.getInstance(this).dealMsg(com);
			}
		}finally {
			// Runs even when a branch throws, so the spread proxy is always ended whenever a
			// report plugin exists.
			if (getReportProcessPlugin()!= null) {
				//结束Spread代理
				getReportProcessPlugin().endSpreadProxy();
			}
		}
	}
}
