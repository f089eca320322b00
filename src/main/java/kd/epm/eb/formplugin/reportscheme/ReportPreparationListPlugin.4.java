package kd.epm.eb.formplugin.reportscheme;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
		IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    /**
     * Set to false around programmatic changes to "orgallchilden".
     */
    private boolean isNeedPropertyChange = true;
    private RptPluginCommonLogic rptPluginCommonLogic = null;

    /**
     * Routes each message-box result by its callback id. The finally block ends the spread proxy
     * on every path, including the early returns.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        try {
            String callBackId = e.getCallBackId();
            if ("exit".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    //如果有脏数据要先保存
                    if (isModified() && canSaveReport()) {
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]),
                                "confirmexit");
                    } else{
                        // Closing with nothing to save: caches are cleared before the view closes.
                        removeRelationCache();
                        clearAjdustCache();
                        this.getView().close();
                    }
                }

            } else if ("callback_delete_attachement".equals(callBackId) || "callback_delete_cell_attachement".equals(callBackId)) {
                getRptPluginCommonLogic().confirmCallBack(e);
            } else if ("orgcommit".equals(callBackId)) {
                //组织维提交
                if(e.getResult().equals(MessageBoxResult.Yes)) {
                    this.doOrgCommit();
                }
            }  else if("repeat_confirm".equals(callBackId) || "confirmSort".equals(callBackId)) {
                //重复执行确认
                repeatConfirmAction(e);
            } else if ("showAllReportProcess".equals(callBackId)) {
				// isNeedPropertyChange is off only while this code sets the checkbox itself, so
				// that change is not treated as a user edit.
				if (MessageBoxResult.Yes == e.getResult()) {
					isNeedPropertyChange = false;
					this.getModel().setValue("orgallchilden", true);
					isNeedPropertyChange = true;
					putOrgAllChildChkValue(true);
					reBuildTemplateCatalogTreeBySelOrg();
					searchRenderReportList();
				} else {
					isNeedPropertyChange = false;
					this.getModel().setValue("orgallchilden", false);
					isNeedPropertyChange = true;
				}
			} else if ("sortInfoConfirm".equals(callBackId)) {
                if (MessageBoxResult.Yes == e.getResult()) {
                    // Marks the save as started from this prompt. No skips saving and goes
                    // straight to commit.
                    this.getView().getPageCache().put("isFromItemClickSave", "true");
                    // 保存按钮
                    new SaveCommand().execute(this);
                } else {
                    handleCommit("commit");
                }
                //保存调整记录的回调
            }else if("saveAdjustActionId".equals(callBackId)){
            	// The adjustment record is written on either answer; any other answer first goes
            	// through the save path.
            	if (e.getResult().equals(MessageBoxResult.No)) {
            		AdjustRecordHelper.adjudtRecord(this,getReportProcessPlugin(),AdjustRecordPlugin.PageModel.ADJRECORD.getCode(),false);
            	} else {
            		specialCallBack(e, callBackId);
            		AdjustRecordHelper.adjudtRecord(this,getReportProcessPlugin(),AdjustRecordPlugin.PageModel.ADJRECORD.getCode(),false);
            	}

			}
            // These ids are all save-before-action prompts, handled in specialCallBack. The return
            // stops the checks further down from running for them.
            if ("tabSelectedCallback".equals(callBackId)
                    || "confirmexit".equals(callBackId)
                    || "btn_close".equals(callBackId)
                    || "treepanelswitchrpt".equals(callBackId)
                    || "saveTipCallback".equals(callBackId)
                    || "itemclose".equals(callBackId)
                    || "tabclose".equals(callBackId)) {
                // 保存后确认回调
                // 判断不同动作， 进行不同处理
                specialCallBack(e, callBackId);
                return;
            }
            if(callBackId != null && callBackId.startsWith("viewdimchange_")){
                this.getReportProcessPlugin().confirmCallBack(e);
                return;
            }
            if("btn_batchunapprove".equals(callBackId)){
            	// Only whether the cache key exists matters; its value is not read.
            	boolean isLocalApprove = getPageCache().get("isLocalApprove")!=null;
				ApproveOptimization.getInstance().batchUnAuditBills(this.getView(), e.getResult(),
						this.getSchemeOrgViewId(), this.getAppId(), isLocalApprove);
            	this.clickRefresh();
                return;
            }
            // Filter and system-variable prompts: Yes saves, No discards the edits and their
            // adjustment cache and redraws, and Cancel leaves without applying the filter.
            if(callBackId != null && (callBackId.startsWith("filter_") || callBackId.startsWith("syscurvar_"))){
                if(e.getResult().equals(MessageBoxResult.Yes)){
                    this.getReportProcessPlugin().saveReportData();
                }else if(e.getResult().equals(MessageBoxResult.No)){
                    this.getReportProcessPlugin().setModified(false);
                    // The adjustment-record cache key is the page id and the report process id
                    // joined by "#".
                    AdjustRecordCacheHelper.clearCache(this.getView().getPageId()+"#"+getCurrentReportProcessId());
                    this.getReportProcessPlugin().cacheSpreadManager();
                    refreshReport();
                } else {
                    return;
                }
                // A "$reset" suffix marks a reset instead of a new value. For example,
                // "filter_a$reset" becomes "filter_a" before the reset is applied.
                if(callBackId.endsWith("$reset")) {//重置操作
                    String $reset = callBackId.replace("$reset","");
                    RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset($reset);
                    return;
                }
                RptPluginCommonLogic.getInstance(this).filterClick(callBackId);
                return;
            }
            if("unauditReport".equals(callBackId)) {
                if(e.getResult().equals(MessageBoxResult.Yes)){
                    Long reportId = getCurrentReportProcessId();
                    Long approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
                    boolean existBill = QueryServiceHelper.exists("eb_approvebill", approveBillId);
					// Checks run in order: the superior organization must not have committed, then
					// no parent-organization bill may be handled, and on the workflow path no sub
					// bill may exist. Any failure stops before anything is unaudited.
					boolean canOperation=new CommitCheck().checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(getCurrentSchemeAssignId(), null,false, getCurrentOrgId());
					if(!canOperation){
						this.getView().showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveOptimization_41", "epm-eb-formplugin", new Object[0]));
						return;
					}
					//判断是否上级组织已提交或已审批
					Set<Long> reportIds = new HashSet<>(1);
					reportIds.add(reportId);
					boolean hasHandledBillsForParentOrg = ApproveBillServiceHelper.hasHandledBillsForParentOrg(reportIds,this.getModelId(),getSchemeOrgViewId());
					if(hasHandledBillsForParentOrg){
						this.getView().showTipNotification(ResManager.loadKDString("上级组织已经提交或已审核，不允许反审核。", "ApproveOptimization_43", "epm-eb-formplugin", new Object[0]));
						return;
					}
					// With no approval bill the report is unaudited locally; otherwise the
					// approval-bill path is used.
					if(!existBill){
						ApproveBillServiceHelper.unauditReportsForLocal(reportIds);
					}else {
						Set<Long> approveBillIds = new HashSet<>(1);
						approveBillIds.add(approveBillId);
						boolean hasSubBills = ApproveBillServiceHelper.hasSubBills(approveBillIds);
						if(hasSubBills){
							this.getView().showTipNotification(ResManager.loadKDString("归口子单或驳回审批单不允许执行该操作。", "ApproveOptimization_42", "epm-eb-formplugin", new Object[0]));
							return;
						}
						ApproveBillServiceHelper.unauditReportsForWF(approveBillIds, reportIds);
					}
					this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功",
					"ReportPreparationListPlugin_51", "epm-eb-formplugin", new Object[0]));
					// The tab of the unaudited report is closed after success.
					String tabKey = this.getView().getPageCache().get("current_report_id");
					//删除已关闭的tab
					this.getRptPluginCommonLogic().closeTab(tabKey);
					MultiLangEnumBridge opName =	new MultiLangEnumBridge("报表反审核","ReportPreparationListPlugin_60", "epm-eb-formplugin");
					MultiLangEnumBridge opDesc =	new MultiLangEnumBridge("报表%1$s反审核成功","ReportPreparationListPlugin_56", "epm-eb-formplugin");
					this.writeLog("unauditReport", "", opName, opDesc, new String[]{reportId.toString()});
				}
				return;
            }
            // 状态栏旁查询确认
            if ("confirmSave".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getReportProcessPlugin().saveReportData();
                }
                // The approval check runs whatever the answer was; only Yes saves first.
                Long processId = getCurrentReportProcessId();
				Long _approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
				Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
				String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
				DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[] {
						new QFilter("id", "=", _approveBillId)});
				// If no bill is found the info map stays empty, but the bill id is still passed
				// on.
				if (bill != null) {
					approveInfos.put(_approveBillId, bill);
				}
                ApproveOptimization.getInstance().checkAuditAndShowApprovePage(this.getView(), new int [1],
						Collections.singletonList(_approveBillId), Collections.singletonList(processId),
						approveInfos, "", this.getPluginName(), this.getModelId(), false, true);
            }
        } finally {
            if(this.getReportProcessPlugin() != null) {
                this.getReportProcessPlugin().endSpreadProxy();
            }
        }

    }

	/**
	 * Shared follow-up for save prompts. Yes saves first and runs the pending action only if the
	 * save succeeds. No drops the unsaved changes and runs the action. Any other result puts back
	 * the last status tab and skips the action.
	 */
	private void specialCallBack(MessageBoxClosedEvent e, String callBackId) {
		boolean needRepeatConfirm = false;
		if (e.getResult().equals(MessageBoxResult.Yes)) {

			// 设置重复提交或执行的动作，保持与确认动作一致
			AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();

			// The callback id is stored on the fixed report process so the same action is run
			// again through repeatConfirmAction once the save finishes.
			if(reportProcessPlugin instanceof FixReportProcess){
				((FixReportProcess) reportProcessPlugin).setRepeatConfirmAction(callBackId);		//目的为动作结束后自动递归调用该方法
				((FixReportProcess) reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
			}

			boolean saveSuccess = this.getReportProcessPlugin().saveReportData();

			if (saveSuccess) {
				if("saveTipCallback".equals(callBackId)){
					handleCommit("commit");
				}else{
					updateReportStatus();
					if("tabSelectedCallback".equals(callBackId)){
						this.tabSelectCallBack(this.getPageCache().get("pendingSwitchTabKey"));
					}
				}
				this.saveReportCallBack();
			} else {
				needRepeatConfirm = true;
			}

		} else if(e.getResult().equals(MessageBoxResult.No)){
			this.getReportProcessPlugin().setModified(false);
			AdjustRecordCacheHelper.clearCache(this.getView().getPageId()+"#"+getCurrentReportProcessId());
			this.getReportProcessPlugin().cacheSpreadManager();
		}else {
			if("tabSelectedCallback".equals(callBackId)){

				RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
				final String statusTabControlKey = rptPluginCommonLogic.getStatusTabControlKey();
				final String cachedLastActiveTab = rptPluginCommonLogic.getCachedLastActiveTab();
				String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey"); // 切换的标签
				// isNeedTabSelect is set to false only when the user tried to switch to a
				// different tab. Refocusing the previous tab below then does not start the
				// switch-and-save prompt again.
				if(StringUtils.isNotEmpty(pendingSwitchTabKey) && !pendingSwitchTabKey.equals(cachedLastActiveTab)) {
					this.getPageCache().put("isNeedTabSelect", "false"); //阻断程序再一次进来的触发
				}
				rptPluginCommonLogic.focusStatusTab(statusTabControlKey, cachedLastActiveTab);
				rptPluginCommonLogic.statusTabSelected(statusTabControlKey,cachedLastActiveTab);

			}
			needRepeatConfirm = true;
		}
		// needRepeatConfirm is true after a failed save or a cancel. In those cases every action
		// below is skipped and the user stays on the current report.
		switch (callBackId) {

			case "treepanelswitchrpt":
				if(needRepeatConfirm) {
					break;
				}
				treePanelSwitchRptConfirm();
				break;

			case "tabSelectedCallback":
			    if(needRepeatConfirm) {
                    break;
                }
				fireReportTabSelectedEvent(this.getPageCache().get("pendingSwitchTabKey")); // 切换的标签
				break;
			case "itemclose":
			    if(needRepeatConfirm) {
                    break;
                }
				 itemCloseConfirm();
				break;
			case "saveTipCallback":
				if(needRepeatConfirm) {
					break;
				}
				refreshReport();
				break;
			case "btn_close":
                if(needRepeatConfirm) {
                    break;
                }
				btnCloseConfirm();
				break;
            case "tabclose":
                if(needRepeatConfirm) {
                    break;
                }
				tabCloseConfirm();
                break;
            case "confirmexit":
                if(needRepeatConfirm) {
                    break;
                }
                removeRelationCache();
                this.getView().close();
                break;
            default:
                break;
		}
	}

	/**
	 * The message box's custom value carries the callback id of the action that was waiting on a
	 * save. A Cancel result leaves that action undone.
	 */
	private void repeatConfirmAction(MessageBoxClosedEvent e) {
		String repeatConfirmAction = e.getCustomVaule();
		AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
		//报表树切换时不单独刷新表格
		if("treepanelswitchrpt".equals(repeatConfirmAction)) {
			// When switching from the report tree, the grid is not refreshed on its own.
			if(reportProcessPlugin instanceof FixReportProcess) {
				((FixReportProcess) reportProcessPlugin).setNeedRefreshSpread(false);
			}
		}
		getReportProcessPlugin().confirmCallBack(e);
		// True only for Cancel; Yes and No both let the deferred action go ahead.
		boolean result = (e.getResult().getValue() == MessageBoxResult.Cancel.getValue());

		if(StringUtils.isNotEmpty(repeatConfirmAction)) {
		    switch (repeatConfirmAction) {
                case "tabSelectedCallback":
                    String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey"); // 切换的标签
                    if(!result) {
                        updateReportStatus();
                        tabSelectCallBack(pendingSwitchTabKey);
                        fireReportTabSelectedEvent(pendingSwitchTabKey);
                    }else{
						RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
						final String statusTabControlKey = rptPluginCommonLogic.getStatusTabControlKey();
						final String cachedLastActiveTab = rptPluginCommonLogic.getCachedLastActiveTab();
						if(StringUtils.isNotEmpty(pendingSwitchTabKey) && !pendingSwitchTabKey.equals(cachedLastActiveTab)) {
							this.getPageCache().put("isNeedTabSelect", "false"); //阻断程序再一次进来的触发
						}
						rptPluginCommonLogic.focusStatusTab(statusTabControlKey, cachedLastActiveTab);
						rptPluginCommonLogic.statusTabSelected(statusTabControlKey,cachedLastActiveTab);
                    }

                    break;
                case "confirmexit":
					if(!result) {
						updateReportStatus();
						removeRelationCache();
						this.getView().close();
					}
                   break;

                case "btn_close":
                    if(!result) {
                        updateReportStatus();
                        btnCloseConfirm();
                    }
                    break;
				case "treepanelswitchrpt":
				    if(!result) {
                        updateReportStatus();
                        treePanelSwitchRptConfirm();
                    }
					break;
                // After a deferred save, commit and then redraw the report.
                case "saveTipCallback":
                    if(!result) {
                        handleCommit("commit");
                        refreshReport();
                    }
					break;
				case "itemclose":
					if(!result) {
						updateReportStatus();
						itemCloseConfirm();
					}
					break;
				case "tabclose":
					if(!result) {
						updateReportStatus();
						tabCloseConfirm();
					}
					break;
				default:
					break;
            }
		}
	}

	/**
	 * An empty tab key does nothing.
	 */
	private void tabSelectCallBack(String tabKey) {
		if(StringUtils.isNotEmpty(tabKey)){
			this.getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
			this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
			//更新状态页签
			this.getRptPluginCommonLogic().updateReportTabStatus();
		}
	}

	/**
     * 关闭
     */
    private void btnCloseConfirm(){
        // Acts as if the current report's tab in "reporttab" had been closed.
        customEvent(new CustomEventArgs(this, "reporttab", "closeTab", this.getView().getPageCache().get("current_report_id")));	//模拟层级页签的关闭动作
    }

	/**
	 * 	关闭动作传入
	 * */
	private void tabCloseConfirm() {
		// The tab-close event was cached in serialized form. With nothing cached, nothing happens.
		String eventMap = this.getPageCache().get("eventMap");
		if (StringUtils.isNotEmpty(eventMap)) {
			Map<String, String> eventArgs = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(eventMap);
			CustomEventArgs customEventArgs = new CustomEventArgs(this.getView(),
					eventArgs.get("key"), eventArgs.get("eventName"), eventArgs.get("eventArgs"));
			this.getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
		}

	}

    private void treePanelSwitchRptConfirm(){
        // A central bill closes the whole view instead of showing the left panel.
        if (isCentralBill()) {
            this.getView().close();
        } else {
            switchShowLeftPanel(true);
        }
    }

    /**
     * Tab close: the tab is removed first, then the mutex lock, sort cache, dimension detail view
     * and related caches are released.
     */
    private void itemCloseConfirm(){
		String tabKey = this.getPageCache().get("pendingSwitchTabKey");
		//删除已关闭的tab
		this.getRptPluginCommonLogic().closeTab(tabKey);

		// 释放互斥
		if(isNeedMutexLock()) {
			// The lock key is the one cached under "eb_rpt_mutexkey".
			this.getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
		}
		selectRow();
		// 取消该报表排序信息缓存
		this.getView().getPageCache().remove(this.getSortInfoKey());
		// 关闭OrgTree对应的组织明细维度树
		closeDimDetailChildView();
		//删除缓存中的数据
		removeRelationCache();
		//清除一下缓存的业务数据
		clearAjdustCache();
    }

	private void handleCommit(String commit){
    	handleCommit(commit, false);
	}

	/**
	 * A modified report is saved first; the "saveTipCallback" answer calls handleCommit again
	 * after the save. A page opened from handled items cancels the commit instead of making one.
	 */
	private void handleCommit(String commit, boolean notCheckExamine){
		if(isModified() && canSaveReport()){
			//先提示保存
			showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
					"BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "saveTipCallback");

		}else if(isFromHasDealPage()){
			//已处理页面，取消提交
			ApproveUtils.getInstance().updateRejectStatusByProcessId(this.getCurrentReportProcessId(), this.getApproveBillId());
			this.getView().setVisible(false, "commit");
			this.getView().setVisible(true, "cancelcommit");
		}else if ("needCheckMetricNotNull".equals(commit)){
			this.getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
			CommitCommandBGMTask bgmTask;
			// The batch commit command is used only when the cached submit type is "batchCommit".
			if ("batchCommit".equals(getPageCache().get("submitType"))) {
				bgmTask = getCommitPlugin("batch_commit");
			} else {
				bgmTask = getCommitPlugin("commit");
			}
			bgmTask.setNotCheckExamine(notCheckExamine);
			bgmTask.execute(this);
		}else{
			this.getPageCache().put("submitType", "commit");
			updateReportStatus();
			// needCheckMetricNotNull is set only while this commit runs and is removed right after
			// it.
			this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
			CommitCommandBGMTask bgmTask = getCommitPlugin("commit");
			bgmTask.setNotCheckExamine(notCheckExamine);
			bgmTask.execute(this);
			this.getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
		}
	}

    /**
     * Raises tabSelected as if the user had picked the tab on "reporttab".
     */
    private void fireReportTabSelectedEvent(String tabKey){
        TabSelectEvent event = new TabSelectEvent(
        		this.getView().getControl("reporttab"),
        		tabKey);
        tabSelected(event);
    }

}
