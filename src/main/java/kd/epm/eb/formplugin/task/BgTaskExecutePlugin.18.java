package kd.epm.eb.formplugin.task;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * 报表填报主界面
 */

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener,
        IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport,
        IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {
	
	protected AbstractReportPlugin abstractReportPlugin = null;

	private void handleExportCloseCallBack(Object returnData){

		if(returnData == null){
			return;
		}
		@SuppressWarnings("unchecked") 
		Map<String, Object> returnMap = (Map<String, Object>) returnData;
		// The return data must be a map. Its "taskinfo" entry is a JSON string whose "data" entry
		// is itself a JSON string holding errorMessage and exportFileId.
		if(returnMap != null && returnMap.size() > 0){
			Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String)returnMap.get("taskinfo"), HashMap.class);

			if(taskInfo != null && taskInfo.size() > 0){

				@SuppressWarnings("unchecked") 
				Map<String, String> data = (Map<String, String>) SerializationUtils.fromJsonString((String)taskInfo.get("data"), HashMap.class);

				if(data != null && data.size() > 0){
					String errorMessage = data.get("errorMessage");
					String exportFileId = data.get("exportFileId");
					// An error message wins over a file id. If both are empty, nothing is shown.
					if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)){
						getView().showErrorNotification(errorMessage);
					}else if(org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)){

						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
						// Nothing is downloaded or counted when the export record is missing or
						// has no url.
						if(dynamicObject != null &&  org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))){

							ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(), 10000);

							( (IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));

							getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u51fa\u6210\u529f\u3002", "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));

							// Each successful export callback adds one to downloadcount, for
							// example 3 becomes 4, and the record is saved at once.
							int download = dynamicObject.getInt("downloadcount")+1;

							dynamicObject.set("downloadcount", download);
							SaveServiceHelper.update(new DynamicObject[] { dynamicObject });

						}
					}
				}
			}
		}
	}

	/**
	 * 查看特定审核对象
	 */
	private void treeNodeForExamineReport() {

		showExamineReportListPanel(true);
		new BgExamineReportCommand("examinereport_inlist").execute(this);
	}

	private void examineCheckReportCallBack(ClosedCallBackEvent evt) {

		Object returnData = evt.getReturnData();
		// A null return closes this whole view. Any non-null return only switches back from the
		// check report list to the report panel.
		if (returnData == null) {

			getView().close();
			return;
		}

		showExamineReportListPanel(false);
	}

	protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {

		getView().setVisible(isShowExamineReportListPanel, new String[] { "flexpanelexalist" });
		getView().setVisible(!isShowExamineReportListPanel, new String[] { "flexpanelap1" });
		// False is stored as null, so the reader compares against "1" only. A missing entry reads
		// as not shown.
		getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
	}

	private boolean isShowExamineReportList() {

		return "1".equals(getPageCache().get("isShowExamineReportList"));
	}

	@Override
	public void sendMsg(CommandParam com) {

		sendMsg(getView(), com);
	}

	@Override
	public void dealMsg(CommandParam com) {

		try {

			if ("refreshData".equals(com.getOperation())) {
            	AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            	// The modified flag is cleared before the refresh so the reloaded data starts
            	// unmodified.
            	if(abstractReportPlugin!=null){
            		abstractReportPlugin.setModified(false);
            	}
				doRefresh();
			} else if ("switchFloating".equals(com.getOperation())) {
				String data = (String)com.getParam().get(0);
				@SuppressWarnings("unchecked")
				Map<String, Object> param = (Map<String, Object>)com.getParam().get(1);
				ForecastHelper.switchFloating(data, param, this.getView(), this);
			}
			//版本对比,切换浮动视图
			else if("switchFloatingVersion".equals(com.getOperation())){
				VersionConstrastHelper.switchFloating(com, this.getView(), this);
			}
			//版本对比,刷新版本对比结果
			else if("refreshVersionConstrast".equals(com.getOperation())){
				new VersionConstrastHelper().versionconstast(this, getReportProcessPlugin(), true);
			}
			else if("remarkVersionConstrastColor".equals(com.getOperation()) && !com.getParam().isEmpty()
					&& com.getParam().get(0) instanceof VersionConstrastCheckDto){
				//关闭版本对比表格动态联动
				getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows"+getReportProcessPlugin().getProcessId(), "");
				getReportProcessPlugin().updateCellColorByVersionConstrast((VersionConstrastCheckDto) com.getParam().get(0), true);
			}
			else if("versionConstrastRowClick".equals(com.getOperation()) && com.getParam().size() >= 2){
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if(null != abstractReportPlugin) {
					int row = Convert.toInt(com.getParam().get(0));
					int col = Convert.toInt(com.getParam().get(1));
					abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row,col,1,1), true);
				}
			} else if("clearVersionConstrast".equals(com.getOperation())) {
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if(null != abstractReportPlugin) {
					abstractReportPlugin.clearVersionConstrastResult();
				}
			} else if("removeVersionMark".equals(com.getOperation())) {
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if(null != abstractReportPlugin) {
					abstractReportPlugin.removeVersionMark();
				}
			} 
			//调整记录，切换浮动视图
			else if("switchFloatingAdjustRecord".equals(com.getOperation())) {
				AdjustRecordHelper.switchFloating(com, this.getView(), this);
			}
			//调整记录，瘦表数据变动后，同步到后台数据包
			else if("adjustRecordChanged".equals(com.getOperation())) {
				// Plain casts are used here, so row and column must already be Integer values at
				// index 0 and 1, with the new value at index 2.
				int row = (int)com.getParam().get(0);
				int col = (int)com.getParam().get(1);
				Object value = com.getParam().get(2);
				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
				valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
				getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
			}
			//调整记录，更新数据的调整人、调整日期
			else if("showAdjustRecord".equals(com.getOperation())) {	
				getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
				Boolean isShowAll = Convert.toBool(com.getParam().get(0));
				// The cached base page JSON is keyed by the current report process id and must
				// exist for that id.
				String jsonStr = this.getView().getPageCache().get("basePageJson_" + getCurrentReportProcessId());
				@SuppressWarnings("unchecked")
				Map<String,String> pageJson = (Map<String, String>) JSONUtils.parse(jsonStr, HashMap.class);
				pageJson.put("isShowAll", String.valueOf(isShowAll));
				AdjustRecordHelper.showAllRecords(this, getReportProcessPlugin(), pageJson );
			} else if("adjustRecordClick".equals(com.getOperation())) {
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				int row = Convert.toInt(com.getParam().get(0));
				int col = Convert.toInt(com.getParam().get(1));
				abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row,col,1,1), true);
			} else if("adjustRecordHasChanged".equals(com.getOperation())) {
				getReportProcessPlugin().setModified(true);
			}
			else {
				RptPluginCommonLogic.getInstance(this).dealMsg(com);
			}
		} finally {
			// This runs after every branch, including exceptions and messages passed to
			// RptPluginCommonLogic. The null check is needed because no report process plugin may
			// be open.
			if(getReportProcessPlugin()!=null) {
				getReportProcessPlugin().endSpreadProxy();
			}
		}
	}

	@Override
	public void examineRemark(String number, String reportId) {

		if(getReportProcessPlugin()!=null&&getReportProcessPlugin().getSpreadManager()!=null) {
			List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance()
					.queryCheckReportByReportProcessV1(getCurrentReportProcessId());
			if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {

				return;
			}
			// With an empty number, every check result of the process is marked. The report id
			// filter applies only together with a number and a non-empty long id.
			if(StringUtils.isNotEmpty(number)) {
				examineCheckReportV1List = examineCheckReportV1List.stream().filter(x->x.getExamineNumber().equals(number)).collect(Collectors.toList());
				Long reportLongId = IDUtils.toLong(reportId);
				if(IDUtils.isNotEmptyLong(reportLongId)) {
					examineCheckReportV1List = examineCheckReportV1List.stream().filter(x->IDUtils.equals(reportLongId,Long.valueOf(x.getId()))).collect(Collectors.toList());
				}
			}
			Set<String> examineNumbers = examineCheckReportV1List.stream().map(x->x.getExamineNumber()).collect(Collectors.toSet());
			Map<String,String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers,getModelId());
			// Old remark columns are removed before recolouring so marks from an earlier run do
			// not remain.
			getReportProcessPlugin().removeRemarkCol();
			getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
		}
	}
	
    @Override
    public void versionConstrastRemark(Object versionConstrastDto) {
        // 版本对比,批注并标记颜色
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {

		// Reports opened from Excel never show the check panel, and the split state is left
		// unchanged.
		Object sourceFrom = getView().getPageCache().get("sourceFrom");
		if ("excel".equals(sourceFrom)) {
			return;
		}
		// The current float id is recorded even when there are no check results.
		getPageCache().put("currentFloatId", getReportProcessPlugin().getProcessId().toString());
		List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
		if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {

			// With no check results the rule panel is hidden.
			changeSplRuleStatus(true);
			return;
		}

		QFilter filter = new QFilter("reportprocess", "in", reportIds);
		// If the panel is already visible, the open eb_examine_cross page gets the new filter
		// through "loadOtherTemplate" instead of a new form being shown.
		if (Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
			changeSplRuleStatus(false);
			// 请求 勾稽结果 传递数据
			CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(),
					"eb_examine_cross", "loadOtherTemplate",
					new Object[]{SerializationUtils.toJsonString(Collections.singletonList(filter))});
			sendMsg(this.getView(), commandParam);
			return;
		}
		changeSplRuleStatus(false);

		FormShowParameter showParameter = new FormShowParameter();

		// 获取页面缓存 封装成FormShowParameter
		setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
		String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
		showParameter.getOpenStyle().setTargetKey("showbizrulepanel");
		showParameter.setPageId(pageId);
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
		showParameter.setCustomParam("pagination", "false");
		showParameter.setCustomParam("single", "true");
		showParameter.setCustomParam("height", "270");
		showParameter.setFormId("eb_examine_cross");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));

		showParameter.setShowClose(true);
		showParameter.setCaption(ResManager.loadKDString("\u52fe\u7a3d\u68c0\u67e5\u7ed3\u679c", "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0]));
		getView().showForm(showParameter);
	}
	
    public void changeSplRuleStatus(boolean hidden) {

        // The cache flag is the inverse of hidden. It is written even when no split container
        // exists, and showInContainerDesigner reads it.
        getPageCache().put("isExamineVisible", String.valueOf(!hidden));
        SplitContainer splRptRule = (SplitContainer)getControl("split_rpt_rule");
        if (splRptRule != null) {

            splRptRule.hidePanel(SplitDirection.down, hidden);
            splRptRule.setCollapse("split_rule", hidden);
            getView().setVisible(!hidden, new String[] { "showbizrulepanel" });
        }
        else {
        	
        	String formId = getView().getFormShowParameter().getFormId();
			// Without the split container, only eb_reportquery_new toggles the rule panel.
			if("eb_reportquery_new".equals(formId)) {
				getView().setVisible(!hidden, new String[] { "showbizrulepanel" });
			}
			
		}
    }
    
    private void clearCache(String cacheKey) {

    	getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {

    	return getPageCache().get(cacheKey);
    }
    
    private void setCache(String cacheKey, String cacheValue) {

    	getPageCache().put(cacheKey, cacheValue);
    }

	private String getSortInfoKey() {
		return "sortInfo"+getCurrentReportProcessId();
	}
	
	/**
	 * 报表正常提交
	 * @param commit
	 */
	private void handleCommit(String commit) {

		handleCommit(commit, false);
	}

	/**
	 * 报表提交
	 *
	 * @param commit 抛出事件的参数
	 * @param notCheckExamine 是否不需要检查勾稽结果
	 */
	private void handleCommit(String commit, boolean notCheckExamine) {

		// Unsaved changes take precedence. No commit runs here; the user is asked to save first,
		// and the answer arrives at "saveTipCallback".
		if (isModified() && canSaveReport()) {

			showConfirmWithCancel(
					ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u786e\u5b9a\u4fdd\u5b58\u5f53\u524d\u62a5\u8868\uff1f", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
					"saveTipCallback");

		} else if (isFromHasDealPage()) {

			ApproveUtils.getInstance().updateRejectStatusByProcessId(getReportProcessId(), getApproveBillId());
			//提交按钮不可见,取消提交可见
			getView().setVisible(false, "commit");
			getView().setVisible(true, "cancelcommit");
		} else if("needCheckMetricNotNull".equals(commit)){

			getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
			CommitCommandBGMTask bgmTask;
			if("batchCommit".equals(getPageCache().get("submitType"))){
				bgmTask = getCommitPlugin("batch_commit");
			} else {
				bgmTask = getCommitPlugin("commit");
			}
			bgmTask.setNotCheckExamine(notCheckExamine);
			bgmTask.execute(this);
		} else {

			// This records a single commit, so a later re-entry with "needCheckMetricNotNull"
			// rebuilds the "commit" command rather than "batch_commit".
			getPageCache().put("submitType", "commit");
			updateReportStatus();
			// The flag exists only while this execute call runs and is removed right after, so it
			// does not carry into later commits.
			getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
			CommitCommandBGMTask bgmTask = getCommitPlugin("commit");
			bgmTask.setNotCheckExamine(notCheckExamine);
			bgmTask.execute(this);
			getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
		}
	}

	protected CommitCommandBGMTask getCommitPlugin(String key) {
		return new CommitCommandBGMTask(key);
	}

	protected void afterCancelCommit(){
		this.workFlowStatusChanged();
		this.fireCurrTreeNodeClick();
		this.refreshTaskTree(true,false);
	}

	protected Set<Long> getTaskIds() {
		EntryGrid entryGrid = getControl("entryentity");
		// With no selected row this shows a tip and returns null, not an empty set, so callers
		// must check for null. Rows with the same task id collapse into one entry.
		int[] rows = entryGrid.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u884c\u3002", "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
			return null;
		}
		Set<Long> set = new HashSet<>(16);
		for (int row : rows) {
			Long taskId = (Long) getModel().getValue("ls_taskid", row);
			set.add(taskId);
		}
		return set;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey){
			case "refresh":
				this.refreshTaskTree();
				break;
			case "open":
				Donothing operate = (Donothing)args.getSource();
				OperateOption option = operate.getOption();

				// The option defaults to "". The process bill map is cached only when a value is
				// present, otherwise any earlier value stays.
				String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM,"");

				if( StringUtils.isNotEmpty(params)) {
					this.getPageCache().put(CentralOptimization.PROCESS_BILL_MAP,params);
				}

				openRpt(CentralOptimization.getInstance().isFromCentralList(getView()));
				break;
			case "export":
				openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
				break;
			case "reject":
				IFormView parentView = getView().getParentView();
				// Reject needs a parent view; without one the operation does nothing.
				if (parentView == null) {
					return;
				}
				List<Long> selectedProcessIds = getSelectedProcessIds();
				ApproveOptimization.getInstance().openRejectPage(parentView,new ApproveBillEditPlugin().getPluginName(),getApproveBillId(),getModelId(),selectedProcessIds);
				// The reject page is opened on the parent view, so its actions are pushed to the
				// parent here.
				getView().sendFormAction(parentView);
				break;
			case "rejectonreport":
				List<Long> _selectedProcessIds = getSelectedProcessIds();
				ApproveOptimization.getInstance().openSingleRejectPage(getView(),this.getPluginName(),getApproveBillId(),getModelId(),_selectedProcessIds);
				break;
			default:
				break;
		}
	}
}
