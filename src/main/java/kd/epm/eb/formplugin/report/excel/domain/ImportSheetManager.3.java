package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.base.Stopwatch;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportSheetManager {
	private static final Log log = LogFactory.getLog(ImportSheetManager.class);

	// 导入管理器
	private ImportBaseManager importBaseManager;

	// 当前Sheet对应的模板
	private ITemplateModel currentTemplateModel;

	private AbstractReportPlugin abstractReportPlugin;

	// 当前Sheet的表格管理器
	private IEbSpreadManager currentEbSpreadManager;

	private Map<String, String> pageDimMemberMap;

	private Long currentEntityId;

	private String sheetName;

	private Stopwatch stopwatch;

	/**
	 * Maps each lock control to the cells it locks, as row index to the set of locked column
	 * indexes; each control's cells are kept separately.
	 */
	private final Map<ISpreadLockControl, Map<Integer, Set<Integer>>> lockCellsMap = new HashMap<>(16);

	private boolean pageAndViewMemIsNoleaf = false;

	// 检查当前组织对应的报表的状态
	private boolean checkCurrentSheetReportProcess(){
		// 获取检查状态的主键
		Long currentPeriodId = importBaseManager.getCurrentPeriodId();
		Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
		Long currentVersionId = importBaseManager.getCurrentVersionId();
		Long modelId = importBaseManager.getModelId();
		Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
		// 从服务中获取当前组织对应的报表状态
		ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
		// When this entity has its own report process, only its status decides. Parent processes
		// are checked only when it has none.
		if(reportProcess != null){
			// 得到对应的状态
			String status = reportProcess.getStatus();
			// 当前组织在处理中
			if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
				String errorInfo = ResManager.loadKDString("当前组织对应的报表已提交，不允许导入。", "BgmReportImportDataPlugin_29", "epm-eb-formplugin", new Object[0]);
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
				return false;
			}else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
				String errorInfo = ResManager.loadKDString("当前组织对应的报表已完成，不允许导入。", "BgmReportImportDataPlugin_30", "epm-eb-formplugin", new Object[0]);
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
				return false;
			}
		}else{
			// 找到对应的组织的父组织
			Member member = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), currentEntityId);
			List<Member> parents = importBaseManager.getModelCacheHelper().getParents(importBaseManager.getCurrentEntityViewId(), member, false);
			Set<Long> parentIds = parents.stream().map(BaseCache::getId).collect(Collectors.toSet());
			// 上级组织的报表已提交或完成时，当前组织不能导入
			List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, currentPeriodId, currentDataTypeId, currentVersionId, parentIds, Collections.singleton(templateId));
			if(CollectionUtils.isNotEmpty(reportProcessList)){
				for (ReportProcess process : reportProcessList) {
					String status = process.getStatus();
					if(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
						String errorInfo = ResManager.loadKDString("当前组织的上级组织对应的报表已提交，不允许导入。", "BgmReportImportDataPlugin_61", "epm-eb-formplugin", new Object[0]);
						importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
						return false;
					}else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
						String errorInfo = ResManager.loadKDString("当前组织的上级组织对应的报表已完成，不允许导入。", "BgmReportImportDataPlugin_62", "epm-eb-formplugin", new Object[0]);
						importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
						return false;
					}
				}
			}
		}
		return true;
	}

	// 导入前的处理
	private boolean beforeImport() {
		stopwatch =Stopwatch.createStarted();
		// A sheet that already has an error skips every further check.
		if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(),sheetName)) {
			return false;
		}
		// 做一些初始化的工作,判断模板是否合格
		boolean passLegal = checkTemplateLegal();
		if (!passLegal) {
			return false;
		}
		// 初始化导入的报表数据模型
		initImportReportDataModel();
		log.info("importSheetManager:templateNumber:"+this.currentTemplateModel.getTemplateBaseInfo().getNumber());
		boolean passSingleCheck = checkSingleImport();
		if (!passSingleCheck) {
			return false;
		}
		boolean passBatchCheck = checkBatchImport();
		if (!passBatchCheck) {
			return false;
		}
		// 确定当前报表对应的组织
		setCurrentReportEntityId();
		// 检测当前组织对应的报表状态，有没有已经提交过或者完成
		boolean passCheckReportProcess=checkCurrentSheetReportProcess();
		if(!passCheckReportProcess){
			return false;
		}
		// Runs after the status check and before initLockCells, which builds its lock contexts
		// from currentEbSpreadManager.
		initSpreadManager();

		// 页面维度是否合法
		boolean passPageDimensionCheck = checkPageDimension();
		if ( !passPageDimensionCheck) {
			return false;
		}


		// 视口维度是否合法
		boolean passViewDimensionCheck = checkViewDimension();
		if (!passViewDimensionCheck) {
			return false;
		}

		// Non-leaf page or hidden members block the import only when the model does not allow
		// editing non-leaf cells.
		if(pageAndViewMemIsNoleaf && !CommonUtils.editNoLeafCell(importBaseManager.getModelId())){
			String errorInfo = ResManager.loadKDString("页面维或隐藏维存在非明细成员，不允许导入。", "BgmReportImportDataPlugin_69", "epm-eb-formplugin", new Object[0]);
			importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
			return false;
		}

		boolean passLock = initLockCells();
		if(!passLock) {
			return false;
		}

		return true;
	}

	/**
	 * Runs every lock control against the current spread manager. Returns false only when a
	 * control stops the import; otherwise it fills lockCellsMap.
	 */
	private boolean initLockCells() {
		// The map is a reused final field, so clear it to keep lock cells from an earlier sheet
		// out of this one.
		lockCellsMap.clear();

		List<ISpreadLockControl> spreadLockControls = new ArrayList<>(16);
		String lockTableErrorInfo = ResManager.loadKDString("当前报表已锁定，不允许导入数据。", "ImportSheetManager_01", "epm-eb-formplugin", new Object[0]);
		abstractReportPlugin.resolveSpreadLockController(spreadLockControls);
		// Default templates report lock cells directly through control(). All other templates go
		// through controlfix() and return styled areas that are flattened into cells below.
		if(this.currentTemplateModel instanceof DefaultTemplateModel) {
			for (ISpreadLockControl spreadLockControl : spreadLockControls) {
				SpreadLockContext spreadLockContext = new SpreadLockContext(this.currentEbSpreadManager, this.currentTemplateModel);
				spreadLockContext.setImportData(true);
				spreadLockControl.control(spreadLockContext);
				// The first control that stops aborts the whole sheet. Entries already added by
				// earlier controls stay in lockCellsMap.
				if(spreadLockContext.isStopcommand()) {
					log.info("lock table control:"+spreadLockControl.getClass().getSimpleName());
					importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, sheetName);
					return false;
				}
				Map<Integer, Set<Integer>> lockCells = spreadLockContext.getLockCells();

				// Only non-empty results are stored, so every key in lockCellsMap has at least one
				// locked row.
				if(lockCells != null && lockCells.size() > 0) {
					lockCellsMap.put(spreadLockControl, lockCells);
				}
			}
		} else {
			for (ISpreadLockControl spreadLockControl : spreadLockControls) {
				FixSpreadLockContext fixSpreadLockContext = new FixSpreadLockContext(this.currentEbSpreadManager, this.currentTemplateModel);
				fixSpreadLockContext.setImportData(true);
				spreadLockControl.controlfix(fixSpreadLockContext);
				if(fixSpreadLockContext.isStopcommand()) {
					log.info("lock table control:"+spreadLockControl.getClass().getSimpleName());
					importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, sheetName);
					return false;
				}
				if(CollectionUtils.isNotEmpty(fixSpreadLockContext.getAreasStyles())) {
					Map<Integer, Set<Integer>> lockCellsTemp = new HashMap<>(16);
					for (AreasStyle areasStyle : fixSpreadLockContext.getAreasStyles()) {
						List<CellArea> range = areasStyle.getRange();
						if(CollectionUtils.isNotEmpty(range)) {
							for (CellArea cellArea : range) {
								int r = cellArea.getR();
								int rc = cellArea.getRc();
								int c = cellArea.getC();
								int cc = cellArea.getCc();
								// Expands a rectangle into single cells: r=2, rc=3, c=1, cc=2
								// locks rows 2, 3 and 4, each with columns {1, 2}. A zero rc or cc
								// adds nothing.
								for (int i = r; i < r + rc; i++) {
									Set<Integer> integers = lockCellsTemp.computeIfAbsent(i, (t) -> new HashSet<Integer>(16));
									for (int i1 = c; i1 < c + cc; i1++) {
										integers.add(i1);
									}
								}
							}
						}
					}
					if(lockCellsTemp.size() > 0) {
						lockCellsMap.put(spreadLockControl, lockCellsTemp);
					}
				}
			}
		}
		return true;
	}

	/**
	 * 从视口维和页面维中获取当前报表对应的组织id
	 */
	private void setCurrentReportEntityId() {
		Long currentEntityViewId = this.importBaseManager.getCurrentEntityViewId();

		// 先从视口维中查找组织成员
		List<IViewPointDimensionEntry> viewpointmembentry = this.currentTemplateModel.getViewpointmembentry();
		// The first viewpoint entity whose member resolves wins. If none resolves, currentEntityId
		// is left unchanged.
		for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
			IDimensionMember iDimensionMember = viewPointDimensionEntry.getMember();
			IDimension dimension = viewPointDimensionEntry.getDimension();
			if (dimension == null) {
				continue;
			}
			if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
				Member member = importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), currentEntityViewId, iDimensionMember.getNumber());
				if(member != null) {
					this.currentEntityId = member.getId();
					break;
				}
			}
		}

		// 页面维中的组织成员优先
		for(Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
			String dimNum = entry.getKey();
			String memberNum = entry.getValue();
			if(!StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum)) {
				continue;
			}

			Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, currentEntityViewId, memberNum);
			if(member != null) {
				this.currentEntityId = member.getId();
			}
			break;
		}
	}

	private String getTaskPack() {
		FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
		Object customParamValue = formShowParameter.getCustomParam("current_taskp");
		// A missing parameter becomes an empty string. Any other value is converted with string
		// concatenation.
		return customParamValue == null?"":customParamValue+"";
	}

	private String getTask() {
		FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
		Object customParamValue = formShowParameter.getCustomParam("current_task");
		return customParamValue == null?"":customParamValue+"";
	}

	private String getFilterCache() {
		FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
		Object customParamValue = formShowParameter.getCustomParam("filterCache");
		return customParamValue == null?"":customParamValue+"";
	}

	private String getUserRole() {
		FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
		Object customParamValue = formShowParameter.getCustomParam("userRole");
		return customParamValue == null?"":customParamValue+"";
	}


	private AbstractReportPlugin initReportPlugin(Map<String, String> pageDimMemberMap, IModelCacheHelper modelCacheHelper) {
		// The template type is compared as a string, and any type other than EBFIX is handled as a
		// dynamic report.
		boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(currentTemplateModel.getTemplateBaseInfo().getTemplatetype()));
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();

        POISpreadContainer poiSpreadContainer = new POISpreadContainer();
		poiSpreadContainer.setHasRebuild(true);
		poiSpreadContainer.setImportData(true);
		AbstractReportPlugin abstractReportPlugin = isFixReport ? new POIFixReportProcess(poiSpreadContainer, "", null, false):new POIDynamicReportProcess(poiSpreadContainer, "", false);
		abstractReportPlugin.setView(importBaseManager.getFormView());
		abstractReportPlugin.initialize();
		abstractReportPlugin.setTaskProcessId(importBaseManager.getTaskProcessId());

		Long reportProcessId = importBaseManager.getCurrentReportProcessId();
		// 没有报表处理ID时，按当前组织、期间、数据类型和版本查找
		if (IDUtils.isEmptyLong(reportProcessId)) {
			Long currentPeriodId = importBaseManager.getCurrentPeriodId();
			Long currentDataTypeId =importBaseManager.getCurrentDataTypeId();
			Long currentVersionId = importBaseManager.getCurrentVersionId();
			Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
			Long currentEntityId = importBaseManager.getCurrentEntityId();
			ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(importBaseManager.getModelId(), templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
			if(reportProcess != null) {
				reportProcessId = reportProcess.getId();
			}
		}

		Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, importBaseManager.getCurrentEntityId());
		// If the entity member is not found in the current view, the plugin gets no entity number,
		// view or long number.
		if(orgMember != null) {
			abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
			abstractReportPlugin.setCurrentEntityViewId(IDUtils.toString(currentEntityViewId));
			abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
		}

		abstractReportPlugin.setProcessId(reportProcessId);
		abstractReportPlugin.setProcessType(importBaseManager.getProcessType());

		// 设置默认页面维度值到TemplateModel中
		this.currentTemplateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(pageDimMemberMap, currentTemplateModel, modelCacheHelper);
		abstractReportPlugin.setTemplateModel(currentTemplateModel);

		Map<String, Long> dimensionView = currentTemplateModel.getDimensionView();
		// Forces the entity dimension to the current entity view before default members are
		// resolved from the page dimension map.
		dimensionView.put(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId());
		abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(pageDimMemberMap,modelCacheHelper,dimensionView));
		importBaseManager.getFormView().getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(this.currentTemplateModel.getTemplateBaseInfo()));
		// A null period id is stored as the text "null".
		importBaseManager.getFormView().getPageCache().put("CURRENT_PERIOD", importBaseManager.getCurrentPeriodId()+"");
		if(!isFixReport){
			((POIDynamicReportProcess)abstractReportPlugin).setImportData(true);
		}else{
			((POIFixReportProcess)abstractReportPlugin).setImportData(true);
		}
		abstractReportPlugin.setSysCurVarMemberMap(importBaseManager.getSysCurVarMember());
		// Called last, after every setter above, so data creation sees the fully configured
		// plugin.
		abstractReportPlugin.afterCreateNewData(null);
		return abstractReportPlugin;
	}

}
