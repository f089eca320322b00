package kd.epm.eb.formplugin.task;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
		EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport,
		IBaseEntryGridListPage ,TreeNodeQueryListener,ITreeSearchVirtual{

	protected AbstractReportPlugin abstractReportPlugin = null;
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);	
	private Long modelId=0L;

	/**
	 * 加载报表，区分首次和非首次情况
	 * 首次，设置默认维度成员(F7控件) 非首次，获取上次选择的维度成员
	 * @param node
	 */
	public void loadReport(TreeNode node) {

		if (node == null) {
			return;
		}

		// With no current report id in the page cache (read as 0), a page opened from the relation
		// graph falls back to the templateId show parameter.
		Long tempId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
		if(tempId == 0 && this.isFromRelationGraph()){
			tempId =IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
		}
		Pair<ITemplateModel ,String > pair= TemplateModelHelper.getTemplateModel(String.valueOf(tempId));
		ITemplateModel templateModel = pair.getLeft();
		String templateDate = pair.getRight();

		BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();

		Long busModelId = templateBaseInfo.getBizModel();
		getPageCache().put("varbaseforeb", templateBaseInfo.getVarBase());

		// Type 1 templates need both a row and a column partition. A missing partition setting or
		// an empty list on either side stops the open.
		if(templateBaseInfo.getTemplatetype()==1 &&
				(templateModel.getPartitionSetting() ==null || templateModel.getPartitionSetting().getColPartition().size() ==0
						||  templateModel.getPartitionSetting().getRowPartition().size() ==0)){
			throw new KDBizException(ResManager.loadKDString("\u62a5\u8868\u65e0\u6cd5\u6253\u5f00\uff0c\u6a21\u677f\u672a\u8bbe\u7f6e\u884c\u6216\u5217\u5206\u533a\u3002",
					"BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
		}

		// The report process must resolve as a TASK process in the template's model. An empty
		// result stops the open.
		Set<Long> set = ReportProcessQuoteService.getInstance().filterReportProcessByProcessType(
				Collections.singleton(this.getReportProcessId()), ProcessTypeEnum.TASK, templateBaseInfo.getModelID());
		if(CollectionUtils.isEmpty(set)){
			throw new KDBizException(ResManager.loadKDString("\u62a5\u8868\u5b9e\u4f8b\u6765\u6e90\u672a\u627e\u5230\uff0c\u65e0\u6cd5\u6253\u5f00\u62a5\u8868\u3002",
					"BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
		}

		Long processId = this.getReportProcessId();
		getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));

		// 如果模板设置了只读、或是从超链接进入的 则都是只读模式
		if ("1".equals(templateBaseInfo.getIsReadOnly()) || this.isFromHyperLink(processId)) {
			getPageCache().put("isreadonly", "1");
		}else {
			getPageCache().put("isreadonly", "0");
		}

		getPageCache().put("TemplateModel", templateDate);

		String taskListIds = this.getPageCache().get("current_taskp");
		DynamicObject tasklist = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(taskListIds), "eb_tasklist", "year, version, datatype");
		Long year = tasklist.getLong("year.id");
		this.getPageCache().put("CURRENT_PERIOD", String.valueOf(year));

		// isFirstOpen 首次加载该报表 则为 true
		boolean isFirstOpen = !BgTaskExecuteHelper.getLoadedReportIdsFromCache(this.getView()).contains(processId + "");
		// The id is recorded before cleanup, so later loads of the same process in this view take
		// the non-first path and keep the user's last selections.
		if (isFirstOpen)
		{
			BgTaskExecuteHelper.addLoadedReportIdToCache(this.getView(), processId + "");

			this.cleanVirtualReportProcess();// 首次加载清理VirtualReportProcess
		}

		Map<String, Long> defaultDimMember = getDefaultFromCustomParam();

		// Defaults passed in the custom param take precedence. Only when they are absent is the
		// cached F7 selection used, and the model's last-selected-member setting applies only on
		// first open.
		if (defaultDimMember == null)
		{
			defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(this.getView(), true,isFirstOpen && CommonUtils.lastSelectPageMem(this.getModelId()));
		}
		Long hasPermOrg = getHasPermOrg(busModelId, isFirstOpen);

		// In an approve bill or a budget form, the Entity default is replaced even when no
		// permitted org was found. Elsewhere it is replaced only when one was.
		if (isApproveBill() || BudgetFormHelper.isBudgetForm(getView()) || IDUtils.isNotNull(hasPermOrg))
		{
			defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), hasPermOrg);
		}

		boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
		boolean inProcessApproveBill = this.isInProcessApproveBill();
		// The read record is saved only inside an in-process approve bill and not when opened from
		// the central list.
		if (!fromCentralList && inProcessApproveBill)
		{
			ApproveUtils.getInstance().saveCurApproveBillReadRecord(ApproveBillHelper.getAppBillIdFromPage(this.getView()), this.getReportProcessId());
		}
		// The false case stores null, not "false", so readers should test for "true".
		this.getPageCache().put("inProcessApproveBill", inProcessApproveBill ? "true" : null);

		Map<Long, Set<Long>> lockedOrgIds = TaskFlowServiceHelper.getLockedOrgIds(Collections.singleton(processId));

		// The report counts as locked when any org is locked for this process.
		boolean isLockReport = !lockedOrgIds.isEmpty();// 判断当前报表是否为已锁定

		getPageCache().put("lockReportCache", isLockReport ? "true" : null);
		
		List<TabInfo> tabInfos = this.getTabInfos(Lists.newArrayList(node));
		this.handleTab(tabInfos);
		this.activeSelectedTab();

		this.statusTabReLoad();

		// 缺少数据类型、版本或期间时，从任务列表取默认值
		long periodId = 0L;
		// The task list is read only when data type, version or budget period is missing. Values
		// already present are never overwritten.
		if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())
				|| !defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())
				|| !defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber()))
		{
			DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(this.getPageCache().get("current_taskp")),
					"eb_tasklist", "datatype.id, datatype.number, version.id, version.number,year.id,year.number");
			periodId=taskP.getLong("year.id");

			if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber()))
				defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
			if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber()))
				defaultDimMember.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
			if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber()))
				defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);
		}

		//-----------关联关系图  关联过来的 则 定位结点成员
		if(isFromRelationGraph()) {
			Object pointMap=this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
			if(pointMap != null) {
				List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
				Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
				Set<String> pageDimember = pagemembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
				IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());

				Map<String,String> memberMap=SerializationUtils.fromJsonString((String)pointMap, Map.class);
				for( Map.Entry<String, String> entry :memberMap.entrySet()){
					if(pageDimember.contains(entry.getKey())){
						Member member = orCreate.getMember(entry.getKey(), dimemsionViews.get(entry.getKey()), entry.getValue());
						if(member!=null){
							defaultDimMember.put(entry.getKey(), member.getId());
						}
					}
				}
			}
		}

		//----------------------------------------------------------
		String orgNumber = "";
		String orgLongNumber = "";
		String orgViewId = "";
		// Node data may carry "ovi" (org view id), "on" (org number) and "orgLongNumber". Without
		// the long number it is looked up from the Entity member in that view. An unresolved long
		// number is only logged.
		if (node.getData() != null)
		{
			Map<String, Object> dataMap = (Map<String, Object>) node.getData();
			if (dataMap.containsKey("ovi"))
			{
				orgViewId = IDUtils.toString(dataMap.get("ovi"));
			}

			if (dataMap.containsKey("on"))
			{
				orgNumber = (String) dataMap.get("on");
			}
			if (dataMap.containsKey("orgLongNumber")){
				orgLongNumber = (String) dataMap.get("orgLongNumber");
			}else{
			    if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(orgNumber)){
                    IModelCacheHelper modelCache = this.getReportProcessPlugin().getModelCacheHelper();
                    Member orgMember = modelCache.getMember("Entity", IDUtils.toLong(orgViewId),orgNumber);
                    if ( orgMember!= null) {
                        orgLongNumber = orgMember.getLongNumber();
                    }
                }
			}

			if(kd.epm.eb.common.utils.StringUtils.isEmpty(orgLongNumber)){
				log.info( String.format("orgViewId=%s;orgNumber=%s",orgViewId,orgNumber) );
			}
		}

		// 系统内置固定过滤
		Map<String, QFilter> extraFilters = new HashMap<>(16);
		// 公司
		extraFilters.put(SysDimensionEnum.Entity.getNumber(), this.setEntityFilter());
		// 科目
		extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));

		// The report plugin is created on the first load. Later loads reuse it and only retarget
		// the process and template ids.
		if (abstractReportPlugin == null) {
			this.initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
		} else {
			abstractReportPlugin.setProcessId(processId);// 表格Id
			abstractReportPlugin.setTemplateId(templateBaseInfo.getId());
		}

		this.getReportProcessPlugin().setTaskProcessId(this.getProcessId());
		
		//-----------关联关系图传入的定位结点成员
		Object pointMap=this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
		if(pointMap != null) {
			// The raw relation-graph map of member numbers is passed on as well, separate from the
			// resolved ids in the defaults.
			this.getReportProcessPlugin().setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String)pointMap, Map.class));
		}

		this.getReportProcessPlugin().setExtraQfilter(extraFilters);
		this.getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
		// Defaults are cached per process, under "defaultMember" plus the process id.
		this.getPageCache().put("defaultMember" + processId, ObjectSerialUtil.toByteSerialized(defaultDimMember));

		// 当前选中树节点的entity_number
		this.getReportProcessPlugin().setCurrentEntityNumber(orgNumber);
		this.getReportProcessPlugin().setCurrentEntityLongNumber(orgLongNumber);
		this.getReportProcessPlugin().setCurrentEntityViewId(orgViewId);

		// Cleared before the filter lookup below, which reads the template model back from the
		// report plugin.
		this.getReportProcessPlugin().setTemplateModel(null);

		// 取上次保存的过滤器
		String filterMemberStr = this.getPageCache().get(processId + "filterMemberCache");
		Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr, getIModelCacheHelper(), orgNumber,
				this.getReportProcessPlugin().getTemplateModel(), getPageCache(), processId, IDUtils.toLong(orgViewId));

		// 设置报表联查带来的 过滤器内容
		String cellMemberInfoStr = this.getPageCache().get(processId + "cellMemberInfo");

		Map<String, String> filterContextMap = new HashMap<>(16);
		if (StringUtils.isNotEmpty(cellMemberInfoStr))
		{
			Map<String, String> cellMember = SerializationUtils.fromJsonString(cellMemberInfoStr, Map.class);

			String oldCellMemberInfo = this.getPageCache().get(processId + "cellMemberInfoOld");

			// The filters are rebuilt only when the linked cell info differs from the value stored
			// under the "cellMemberInfoOld" key. The cell members are passed to the report plugin
			// either way.
			boolean isNewCell = !cellMemberInfoStr.equals(oldCellMemberInfo);

			this.getReportProcessPlugin().setCellMember(cellMember);

			if (CollectionUtils.isNotEmpty(templateModel.getFilterDims()) && isNewCell)
			{
				boolean modelManager = ModelServiceHelper.isModelManager(modelId);
				IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
				// 根据设置的过滤维度和单元格成员，设置过滤值
				for (String filterDim : templateModel.getFilterDims())
				{
					Long viewId = 0L;

					int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
					IEbSpreadManager spreadManager = null;
					// Template type 1 gets a dynamic spread manager on a one-sheet book. Every
					// other type gets a fixed manager. A manager is built for each filter
					// dimension.
					if (templatetype ==1) {
					   	// periodId is still 0 here when all three defaults came from the custom
					   	// param or the F7 cache, because the task list was not read above.
					   	spreadManager = EbSpreadManagerHelper.getSpreadManager(templateModel,busModelId,periodId);//获取电子表格维度相关信息
						spreadManager.setProcessId(this.getProcessId());
						spreadManager.setVarFlagStr("1");
						spreadManager.setProcessType(this.getReportProcessPlugin().getProcessType());
						spreadManager.initModelObj(templateModel);
						IEBook ieBook = new EBook(new String[] { "Sheet1" });
						spreadManager.setEbook(ieBook);
						spreadManager.buildReportManager(templateModel);
					}
					else{
						spreadManager = new FixSpreadManager();
						spreadManager.setProcessId(this.getProcessId());
						spreadManager.setVarFlagStr("1");
						spreadManager.setProcessType(this.getReportProcessPlugin().getProcessType());
						spreadManager.initModelObj(templateModel);
						spreadManager.buildReportManager(templateModel);
					}

					if(spreadManager!=null && spreadManager.getDimemsionViews()!=null){
						viewId = spreadManager.getDimemsionViews().get(filterDim);
					}

					if (SysDimensionEnum.Entity.getNumber().equals(filterDim)){
						// Entity always uses the org view from the tree node, overriding the view
						// the spread manager reported.
						viewId =IDUtils.toLong(orgViewId) ;
					}

					Set<Long> filterId = ReportDimFilterUtils.getFilterId(viewId, filterDim, defaultDimMember, templateModel, spreadManager,
							this.getReportProcessPlugin().getTaskProcessId(), this.getReportProcessPlugin().getProcessType());
					// 展现维度视图
					Set<Long> viewIds = new HashSet<>(16);
					// 维度_sub维度，区分视图
					Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
					// A view key matches when it equals the filter dimension or starts with the
					// dimension plus "_". For "Account" this takes "Account" and "Account_1" but
					// not "AccountX", so every sub-view of the dimension is searched.
					for (Map.Entry<String, Long> stringLongEntry : dimemsionViews.entrySet()) {
						// 找出对应维度的所有维度_sub维度和单维度
						if (stringLongEntry.getKey().equals(filterDim) || stringLongEntry.getKey().startsWith(filterDim+"_")) {
							viewIds.add(stringLongEntry.getValue());
						}
					}
					Member member = null;
					if (CollectionUtils.isNotEmpty(viewIds)) {
						// 展现维度筛选器根据视图筛选成员
						for (Long id : viewIds) {
							// The first view that resolves the cell's member number wins. viewIds
							// is a HashSet, so which view is tried first is not fixed.
							if (null != (member =  orCreate.getMember(filterDim, id, cellMember.get(filterDim)))) {
								break;
							}
						}
					} else {
						member = orCreate.getMember(filterDim, null, cellMember.get(filterDim));
					}
					// 如果不包含，则不能设置为选择范围
					 if (null != member && !CollectionUtils.isEmpty(filterId) && filterId.contains(member.getId())) {
						// Model managers and dimensions that need no data permission skip this
						// check. Otherwise read permission in any one of the views is enough. No
						// readable member number removes the filter for this dimension.
						if(!modelManager && DimMembPermUtil.needCheckDataPerm(filterDim,this.getModelId())){
							Set<String> permMembs = new HashSet<>(16);
							// 任一视图拥有该成员权限即可
							if (CollectionUtils.isNotEmpty(viewIds)) {
								for (Long id : viewIds) {
									Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, this.getModelId(),
											busModelId, id, DimMembPermType.READ, true);
									if(CollectionUtils.isNotEmpty(permMembNumbers)){
										permMembs.addAll(permMembNumbers);
									}
								}
							} else {
								Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, this.getModelId(),
										busModelId, viewId, DimMembPermType.READ, true);
								if(CollectionUtils.isNotEmpty(permMembNumbers)){
									permMembs.addAll(permMembNumbers);
								}
							}
							if (CollectionUtils.isEmpty(permMembs) || !permMembs.contains(cellMember.get(filterDim))){
								// 权限没有 也不要生成筛选器
								filterMember.remove(filterDim);
								continue;
							}
						}
						//如果是公司，则清空默认过滤公司，并使用公司视图id
						if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
							// For Entity, the "$default" filter entry is removed so only the
							// cell's company applies. The view id comes from the selected tree
							// node's org view.
							filterMember.remove(filterDim + "$default");
							viewId = IDUtils.toLong(orgViewId);
						}
						MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(), "", RangeEnum.ALL.getIndex() + "");
						memberCondition.setId(member.getId() + "");// 不能为空值
						memberCondition.setProp(Boolean.FALSE);
						memberCondition.setViewId(viewId + "");
						List<MemberCondition> tempList = new ArrayList<>(16);
						tempList.add(memberCondition);
						filterMember.put(filterDim, tempList);
						// Display text is the member name plus the range name. It is written into
						// the matching tree filter field after data loads.
						filterContextMap.put(filterDim, member.getName() + RangeEnum.ALL.getName());
					} else {
						 filterMember.remove(filterDim);
					}

				}
			}
		}
		// The report plugin takes a list of filter maps. Here it always holds exactly one.
		this.getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(filterMember));

		// 初始化加载数据
		this.getReportProcessPlugin().afterCreateNewData(null);

		this.getReportProcessPlugin().handleFilterHidden(this.getReportProcessPlugin().getFilterWithFilterAndCentralized());

		//根据默认维度设置树过滤器显示值
		if(filterContextMap.size()>0)
		{
			String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
			Map<String,String> filterToDimMap = StringUtils.isNotEmpty(filterToDimMapStr) ?
					(Map<String,String>)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr) : new HashMap<String, String>(16);
			for (Map.Entry<String, String> entry :filterContextMap.entrySet()){
				// filterToDimCache maps a filter field key to its dimension, so the field is found
				// by value. Only the first match is set, and dimensions with no field are skipped.
				Optional<Map.Entry<String, String>> first = filterToDimMap.entrySet().stream().filter(x->x.getValue().equals(entry.getKey())).findFirst();
				if(first.isPresent()){
					this.getReportProcessPlugin().getView().getModel().setValue(first.get().getKey(), entry.getValue());
				}
			}
		}

		ReportOrTaskPojo reportOrTaskPojo =new ReportOrTaskPojo();
		reportOrTaskPojo.setModelIdLong(this.getModelId());
		reportOrTaskPojo.setBusinessModelIdLong(templateBaseInfo.getBizModel());
		reportOrTaskPojo.setReportProcessIdLong(processId);
		reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
		reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());
		reportOrTaskPojo.setEnableMatchReportBoolean(true);
		reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
		reportOrTaskPojo.setTaskListIdLong(ObjUtils.getLong(taskListIds));
		CacheUtils.put(this.getPageCache(), reportOrTaskPojo);

		new VersionConstrastHelper().tabSelected(this,this.getReportProcessPlugin());// 版本对比
		AdjustRecordHelper.tabSelected(this,this.getReportProcessPlugin());// 调整记录
		// 日期分配轨迹
        PeriodDistributionHelper.tabSelected(this,this.getReportProcessPlugin());
	}

}
