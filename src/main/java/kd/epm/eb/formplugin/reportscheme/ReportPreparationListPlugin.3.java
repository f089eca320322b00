package kd.epm.eb.formplugin.reportscheme;
import java.util.Collections;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.utils.lock.LimiterLockException;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener , EntryGridBindDataListener , MainPage, ApproveBillEditSupport, TreeNodeCheckListener{

	protected AbstractReportPlugin abstractReportPlugin = null;

	private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

	// 默认状态下不需要驳回的按钮
	private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{"commit", "approved", "cancelcommit", "addrow", "drillthrough", "btn_import_data","btn_export_template", "delattachement"};
	// 默认状态下，需要驳回的按钮
	private static final String[] BTNKEY_STATUS_REJECT = new String[]{"approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "delattachement"};

	private boolean isNeedTabSelect = true;

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// Either the field or a one-shot "false" page cache flag skips a tab event. The cache flag
		// is cleared here, so only the single event that follows it is suppressed.
		if (!isNeedTabSelect || "false".equals(getPageCache().get("isNeedTabSelect"))) {
			getPageCache().remove("isNeedTabSelect");
			return;
		}
		String tabKey = tabSelectEvent.getTabKey();
		setExportBtnEnableByNodeId(getFocusNodeId());
		//切换的是左侧树所属的组织和模板页签
		if ("orgtab".equals(tabKey) || "templatetab".equals(tabKey)) {
			SplitContainer splitContainer = this.getControl("splitcontainerap");

			//模板页签，隐藏左侧树
			if ("templatetab".equals(tabKey)) {
				splitContainer.hidePanel(SplitDirection.left, true);
				this.getPageCache().put("templateEntityIds", "");
				ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
				this.getView().setVisible(false, "btn_exportbyorg");

			} else {
				splitContainer.hidePanel(SplitDirection.left, false);
				// 如果当前是提交范围指定模式，则需要切换回指定模式
				if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
					ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(), "orgtree", false, false, null);
					ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), false);
				}
				this.getView().setVisible(true, "btn_exportbyorg");
			}
			//选中树节点相关缓存信息清理
			this.getPageCache().put("totalSelect", "");
			this.getPageCache().put("currentPageIndex", "");

			//如果切到templatetab，点击过一次才出模板树并搜索列表
			if ("templatetab".equals(tabKey)
					&& this.getTemplateTreeNodesCacheMap().size() == 0) {
				String hasBuildTemplateTree = getPageCache().get("hasBuildTemplateTree");
				if (StringUtils.isBlank(hasBuildTemplateTree)) {
					buildLeftTree();
					getPageCache().put("hasBuildTemplateTree", "true");
				}
				searchRenderReportList();
			} else {
				//默认组织下搜索报表列表
				searchRenderReportList();
			}

			return;
		}

		//只处理报表页签的切换
		if (tabKey == null || !"reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
			return;
		}

		//加锁
		LimiterLock limiter = null;
		try {
			//限制报表打开并发数
			limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);

			if (isModified() && canSaveReport()) {
				// In this branch only the target key is stored and a confirm is shown. The tab
				// switch itself is finished by the "tabSelectedCallback" handler, so none of the
				// loading below runs now.
				this.getPageCache().put("pendingSwitchTabKey", tabKey);
				this.showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
						"tabSelectedCallback");
			} else {
				//重置下按钮
				this.getView().setEnable(true,  "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough","btn_import_data", "btn_export_template","btn_attachement","delattachement", "approve");
				this.getView().setVisible(true, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough","btn_import_data", "btn_export_template","btn_attachement","delattachement", "approve");
				this.getView().setVisible(false, "adjustremark");

				TabInfo tabInfo = null;
				//获取上一个tab
				TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
				//之前活动tab
				String proSelectProcossKey = null;
				if(prevSelectedTab != null){
					proSelectProcossKey = prevSelectedTab.getTabKey();

					//当相同tab切换时，判断pervSelectKey是否设置值
					if(prevSelectedTab.getTabKey().equals(tabKey)){
						//被切换为上一个选中的key
						proSelectProcossKey = getPageCache().get("pervSelectKey");
						getPageCache().remove("pervSelectKey");
					}
				}

				// This must run before setSelectTabInfo, while the tab manager still points at the
				// previously selected tab.
				getRptPluginCommonLogic().cacheLastSelectCell(proSelectProcossKey);

				//设置新的选中
				getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);

				getRptPluginCommonLogic().cacheTabManager();

				//缓存当前 tab
				getRptPluginCommonLogic().cacheLastActiveTab(tabKey);

				//获取当前tab
				tabInfo = getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
				if (tabInfo != null) {

					//第一步 获取中央审核单ID
					Object centralBillObj = tabInfo.getUserObject(CentralOptimization.CENTRAL_BILL);
					if(centralBillObj != null){
						this.cacheApproveBillId(ConvertUtils.toLong(centralBillObj));
					}

					Object reportProcessObj = tabInfo.getUserObject("reportProcess");
					if (reportProcessObj instanceof ReportProcess) {
						ReportProcess reportProcess = (ReportProcess) reportProcessObj;

						//第二步 获取审核流状态（审核单主控单状态以及工作流下汇总审核状态）--- 审核单状态高于报表状态
						String reportProcessStatus = reportProcess.getStatus();

						//需要从数据库读取一次最新的状态
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportProcess.getId(),"eb_reportprocess", "status");
						if (dynamicObject != null) {
							reportProcessStatus = dynamicObject.getString("status");
						}

						//是否是中央审核单
						ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
						boolean isCentralBill = notEmpty(approveBillInfo) && approveBillInfo.isCentralBill();

						// 任务列表状态刷新 都是基于审核流状态
						reportProcessStatus = isEmpty(approveBillInfo) ? reportProcessStatus : approveBillInfo.getStatus4Rpt();

						if (isCentralBill) {
							reportProcess.setApproveBillId(approveBillInfo.getBillId());
							reportProcessStatus = switch4SubmitBill(reportProcessStatus, reportProcess.getId());
						}

						//本身报表自己的processid
						Long schemeAssignId = getCurrentSchemeAssignId();
						Long schemeOrgViewId = getSchemeOrgViewId();
						Long schemeId = getSchemeId();

						// A report opened through a hyperlink is forced to READONLY. It uses the
						// scheme ids from its quote; if no quote is found, the current ids stay.
						if (isFromHyperLink(reportProcess.getId())) {
							//如果是超链接跳转，状态为已报
							reportProcessStatus = BgTaskStateEnum.READONLY.getNumber();

							//如果是超链接跳转，需要用取到引用的
							ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(reportProcess.getId());
							if (hyperLinkQuote != null) {
								schemeAssignId = hyperLinkQuote.getSourceId2();
								schemeOrgViewId = hyperLinkQuote.getSourceId3();
								schemeId = hyperLinkQuote.getSourceId();
							}
						}

						//如果报表方案改变，需更新appId
						getRptPluginCommonLogic().setAppId();

						// These cache entries are written before loadReport runs. For hyperlink
						// reports they hold the quote's ids, not the current scheme's.
						getPageCache().put("current_report_status", reportProcessStatus);

						//缓存组织视图id
						getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));

						//流程调整 设置CurrentProcessId
						getPageCache().put("current_processid", String.valueOf(schemeAssignId));

						//审核单状态
						String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId(), getApproveBillId());
						// This is true only for a non-empty bill status other than SAVE. Otherwise
						// null is stored, which removes the page cache value.
						boolean inProcessApproveBill = !StringUtil.isEmptyString(approveBillStatus) && !ApproveBillStatus.SAVE.getNumber().equals(approveBillStatus);
						//是否在审核单过程中
						this.getPageCache().put("inProcessApproveBill", inProcessApproveBill ? Boolean.TRUE.toString() : null);

						// 设置ReportProcessQuote
						reportProcess.setProcessQuote(
								new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(), schemeId, schemeAssignId, schemeOrgViewId));
						try {
							// 此处左侧菜单栏图标显示
							getView().setVisible(true,"flexpanelap9","flexpanelap10");
							// The limiter only covers the setup before loading. It is released
							// before loadReport and set to null so the finally block does not
							// release the same lock a second time.
							LimiterLock.release(limiter);
							limiter = null;

							getRptPluginCommonLogic().loadReport(reportProcess);

							//如果切换页签，更新版本对碰和本期编辑面板
							new VersionConstrastHelper().tabSelected(this, getReportProcessPlugin());
							AdjustRecordHelper.tabSelected(this, getReportProcessPlugin());
							PeriodDistributionHelper.tabSelected(this, getReportProcessPlugin());

						}catch (KDBizException e){
							getView().setVisible(false,"flexpanelap9","flexpanelap10");
							getView().showErrorNotification(e.getMessage());
							return;
						}

						cacheMutexKey(reportProcess);
						// 处理互斥
						processMutex();

						// 右键菜单
						getRptPluginCommonLogic().addContextMenuItems();

						Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
						ApproveBillExistInfo existApproveBillInfo = BgTaskExecuteHelper.getExistApproveBillInfo(reportProcessId, approveBillInfo);

						// 工作流审批状态报表通知校验
						getRptPluginCommonLogic().workFlowStatusChangedRpt_new(existApproveBillInfo);

						//模型id
						Long modelId = getModelId();

						//去审批的父实体不可编辑
						ApproveOptimization approveOptimization = ApproveOptimization.getInstance();
						Boolean parentEntityInApprove = approveOptimization.isParentEntityInApprove(getView(), getTemplateId(), modelId);
						if (parentEntityInApprove) {
							this.getView().setEnable(false, "save");
						}

						//批注按钮显隐依据报表状态
						this.getView().setVisible(
								BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus)
								|| BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus)
								|| BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcessStatus)
								, "btn_approveopinion");

						//附件按钮可用性
						Boolean attachmentBoolean = checkReportProcessStatus();
						// The attachment button is enabled when the status check passes or when a
						// template attachment already exists for the current page members.
						boolean enable = attachmentBoolean || getReportProcessPlugin().getAttachementPk(modelId, reportProcess.getId(), getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null;
						this.getView().setEnable(enable, "btn_attachement");

						//报表状态管理 已报状态 上报和导入按钮隐藏，保存不可用
						if (BgTaskStateEnum.READONLY.getNumber().equals(reportProcessStatus)) {
							this.getView().setVisible(false, "commit", "btn_import_data");
							this.getView().setEnable(false, "save", "currency_convert");
						}
						//报表只读
						if(isRptReadonly()){
							this.getView().setVisible(false,  "btn_import_data");
							this.getView().setEnable(false, "save", "currency_convert");
						}

						//隐藏审核按钮
						BgTaskExecuteHelper.hideExamineBtn(getView(), modelId);

						// 仅动态报表显示展开所有
						getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess, "btn_expandall");

						// 判断是来自中央审核单的报表
						boolean isApproveBill = getRptPluginCommonLogic().isApproveBill();
						//填报说明：屏蔽审核回顾按钮
						if(isApproveBill) {
							getView().setVisible(false,"btn_auditreview");
						}else if (isFromRelationGraph()) {//来自关联图，按钮都不显示
							getView().setVisible(false, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow",
									"drillthrough", "btn_import_data","btn_export_template", "btn_attachement","delattachement", "btn_auditreview");
							//来自关联图，不显示审核
							getView().setVisible(false, "approve");

						} else if (isFromHyperLink(reportProcess.getId())){
							//超链接类型的，不能编辑，审核单也不能编辑
							getView().setEnable(false, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow",
									"drillthrough", "btn_import_data","btn_export_template", "btn_attachement","delattachement", "approve");

							getView().setVisible(false, "btn_auditreview");
						}else {
							getView().setVisible(false,"btn_auditreview");
						}

						//是否审核调整
						boolean approveAdjust = CommonUtils.approveAdjust(modelId);

						//中央审核单
						Long approveBillId = reportProcess.getApproveBillId();
						//非关联图来的报表，启用审核流
						if (!isFromRelationGraph()) {

							//审批按钮的显示与隐藏
							boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
							//需要确认是从中央审核单房间创建
							if(isApproveBill){
								Long approveBill = approveBillId;
								// Null and 0 both mean no bill id on the process, so the id is
								// taken from the view instead.
								if (approveBill==null || approveBill==0) {
									approveBill = approveOptimization.getApproveId(getView());
								}
								DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill","billstatus", new QFilter[]{new QFilter("id","=",approveBill)});
								if(bill != null){
									String billStatus = bill.getString("billstatus");
									// Both arrays share approved, addrow, drillthrough,
									// btn_import_data, btn_export_template and delattachement, so
									// these are hidden in either branch. For "C" or "A", commit
									// and cancelcommit are hidden as well; otherwise examine_check
									// and currency_convert are.
									if (!(StringUtils.equals(billStatus, "C") || StringUtils.equals(billStatus, "A"))) {
										this.getView().setVisible(false, BTNKEY_STATUS_REJECT);
									} else {
										this.getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
									}
								}
								if (fromWfApp) {
									this.getView().setVisible(false, "cancelcommit");
								}
							}


							//审核调整
							RejectStatus rejectStatus;
							if ((approveBillInfo != null)) {
								rejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillInfo);
								// A null result is replaced by a default RejectStatus so the
								// getCanEdit, isSubmitNode and other calls below never hit null.
								if (rejectStatus == null) {
									rejectStatus = new RejectStatus();
								}

								//判断是否创建过审核流并且不在审核流中，显示上报按钮 -- 不在审核流中或者审核流被驳回，显示上报按钮
								if (ApproveBillExistInfo.EMPTY == existApproveBillInfo || ApproveBillExistInfo.REJECT == existApproveBillInfo) {
									this.getView().setVisible(true, "commit");
								}

							} else {
								rejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillId);
							}

							//审核流调整
							if (rejectStatus.getCanEdit() && approveAdjust) {
								this.getView().setEnable(true,"save","delattachement");
								this.getView().setVisible(true,"save");
								this.getView().setEnable(true,"adjustremark");
								this.getView().setVisible(true,"adjustremark");
								this.getView().setEnable(true,"btn_attachement");
								// Even when adjustment is allowed, hyperlink and read-only reports
								// keep save disabled.
								if(isFromHyperLink(reportProcess.getId()) || isRptReadonly()){
									this.getView().setEnable(false,"save");
								}
							}
							//填报说明：审核调整备注显示问题
							if(approveAdjust){
								getView().setVisible(true,"adjustremark");
								if(rejectStatus.getCanAdjust()){
									// Any non-null value other than "false" under this key counts
									// as locked.
									if(getPageCache().get("reoportIsLock")!= null && !"false".equals(getPageCache().get("reoportIsLock"))){
										// 锁定，不允许编辑
										getView().setEnable(false,"adjustremark");
									}else {
										getView().setEnable(true,"adjustremark");
									}
								}else if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcessStatus)){
									// 不完整
									getView().setEnable(true,"adjustremark");
								}else {
									getView().setEnable(false,"adjustremark");
								}
								// 未准备 or 待填报
								if(BgTaskStateEnum.UNPREPARED.getNumber().equals(reportProcessStatus) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcessStatus)){
									getView().setEnable(false,"adjustremark");
								}
							}

							// 驳回到报表且开启参数时，调整上报与撤销上报按钮
							if ((!fromWfApp || isFromHasDealPage())
									&& rejectStatus.isRejectOnReport() && (rejectStatus.isReportCurDeal() || rejectStatus.isSubmitNode()) &&
									ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034)) {
								if(rejectStatus.isSubmitNode()){
									this.getView().setVisible(true, "commit");
								}
								this.getView().setVisible(false, "cancelcommit");
							}

							if (isFromHasDealPage()){
								this.getView().setVisible(false, "btn_approve");
							}

							//按钮切换，审核／驳回 切换
							// 当前审核流是工作流审核
							boolean isWorkFlowApprove = ApproveBillServiceHelper.isWorkflowApprove(approveBillId);
							// 当前报表已上报，但未审核
							boolean commited4Unaudit = BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus);

							// Approve is visible only outside the workflow app. It also needs
							// either an auditor who is not on the submit node, or a non-workflow
							// bill whose report is UNDERWAY.
							this.getView().setVisible(!fromWfApp && ((rejectStatus.isAuditor() && !rejectStatus.isSubmitNode())
									|| (!isWorkFlowApprove && commited4Unaudit)),
									"approve");
							//非工作流下，审核单审核完成时，显示反审核按钮
							if (!fromWfApp && existApproveBillInfo == ApproveBillExistInfo.COMPLETED) {
								this.getView().setVisible(true, "approve");
								//不允许再审
								this.getView().setEnable(false, "approve");
								this.getView().setVisible(true, "unaudit");
							} else {
								this.getView().setVisible(false, "unaudit");
								this.getView().setEnable(true, "approve");
							}
							log.info("ReportPreparationListPlugin_rejectStatus: " + rejectStatus);
						}

						// 判断是否为报表优化功能中的审核单，记录审核单阅读信息 - 记录最近阅读时间，和阅读类型为报表
						if (getRptPluginCommonLogic().isInProcessApproveBill()) {
							ApproveUtils.getInstance().saveCurApproveBillReadRecord(approveBillId, reportProcess.getId());
						}
						getRptPluginCommonLogic().restoreCellSelect(tabKey);
						//解锁按钮始终隐藏
						this.getView().setVisible(false,"unlock");
						setWeaveVisible();
						//按审核单状态设置导入导出按钮显隐
						if (StringUtils.isNotBlank(approveBillStatus)) {
							// Import and export are hidden when the bill status is "B" or "E",
							// ignoring case. A blank status leaves them as set above.
							this.getView().setVisible(!"B".equalsIgnoreCase(approveBillStatus)&&
									!"E".equalsIgnoreCase(approveBillStatus), "btn_import_data", "btn_export_template");
						}
						//从“编制报表”还是“填报”入口进来，操作按钮是不一样的
						Object openSourceParam = getView().getFormShowParameter().getCustomParam("openSourceParam");
						if("applyViewRelBudgetReport".equals(openSourceParam)){
							getView().setVisible(false, "btn_import_data", "btn_export_template");
						}
						//中央审核单
						if (isCentralBill()) {
							this.getView().setVisible(false, "btn_import_data", "btn_export_template");

							if (approveBillInfo != null && ApproveBillStatus.REJECT.getNumber().equals(approveBillInfo.getBillStatus())) {
								getView().setVisible(false, "approve");
							}
						} else if (isFromHyperLink(reportProcess.getId())) {
							//超链接跳转的报表，不能导入
							getView().setVisible(false, "btn_import_data");
							//超链接来，审核也不显示
							getView().setVisible(false, "approve");
							getView().setVisible(false, "unaudit");

							//如果是超链接跳转，超链接接收方进来，不可修改。不可审核
							if(approveAdjust){
								getView().setEnable(false, "adjustremark");
								getView().setVisible(true,"adjustremark");
							}

						}

						//重新计算按钮显隐
						boolean reCalcVisible = !isCentralBill && !isApproveBill && !ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())
								&& CommonUtils.btnReCalcVisible(this.getModelId()) && !BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus)
								&& !BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus);
						this.getView().setVisible(reCalcVisible, "btn_recalc");

						lockItem4MutexLock();
					}
				}

				// This runs only when no save confirm was shown, including when no tab info was
				// found.
				setParentPageItemVisible(false);
			}

			//tab2中打开表单后，试图切换到tab1时设置这个参数，tab2中打开表单，试图切回到tab2时，需要回显关联表单
			String json = getPageCache().get("currentFloatId");
			// A non-empty float id that differs from the current process id means a form was
			// opened from another tab. It is shown again in the container.
			if(StringUtils.isNotEmpty(json) && !this.getReportProcessPlugin().getProcessId().toString().equals(json)){
				this.showInContainerDesigner(ShowType.InContainer, Collections.singletonList(this.getCurrentReportProcessId()));
			}
		} catch (LimiterLockException e) {
			getView().showErrorNotification(e.getMessage());
			//回到之前选中的页签
			TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
			if (prevSelectedTab != null) {
				// Setting this flag before re-activating the previous tab makes the tabSelected
				// event raised by activeTab return early at the top guard. Without it, that event
				// would try to take the limiter again and could fail in a loop.
				getPageCache().put("isNeedTabSelect", "false");
				getRptPluginCommonLogic().focusStatusTab(getRptPluginCommonLogic().getStatusTabControlKey(), prevSelectedTab.getTabKey());
				Tab reportTab = getView().getControl("reporttab");
				reportTab.activeTab(prevSelectedTab.getTabKey());
			}
		} finally {
			// This is reached on every path, including the early returns. The limiter is null here
			// if it was already released before loadReport.
			LimiterLock.release(limiter);
		}
	}
}
