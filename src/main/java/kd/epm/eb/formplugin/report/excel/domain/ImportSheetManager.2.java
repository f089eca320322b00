package kd.epm.eb.formplugin.report.excel.domain;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs the per-sheet checks of an import. Each failing check records one sheet error against the
 * current workbook index and sheet name, then returns false.
 */
public class ImportSheetManager {

	private ImportBaseManager importBaseManager;
    private ITemplateModel currentTemplateModel;
    private IEbSpreadManager currentEbSpreadManager;

    /**
     * Keys are dimension numbers and values are member numbers, as the lookups against
     * SysDimensionEnum numbers below show.
     */
    private Map<String, String> pageDimMemberMap;

    private String sheetName;

    /**
     * Set to true by checkViewDimension or checkPageDimension when any view or page member is not
     * a leaf. Nothing in this class resets it to false.
     */
    private boolean pageAndViewMemIsNoleaf = false;

    /**
     * Resolves whether the report's reference source is a task or a scheme, and pushes the
     * matching ids into importBaseManager. Only the first report process returned is examined.
     * Returns null when there is no process, no quote, or no quote whose sourceId3 equals
     * entityViewId.
     */
    private String fillProcessTypeForWorkbench(long entityModelId, long reportId, long versionId, long periodId,
                                               long dataTypeId, long entityViewId) {
        String processType = null;
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(entityModelId, periodId, dataTypeId, versionId,
                Collections.singleton(currentEntityId), Collections.singleton(reportId));
        if (CollectionUtils.isNotEmpty(reportProcessList)) {
            ReportProcess reportProcess = reportProcessList.get(0);
            Long reportProcessId = reportProcess.getId();
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuote = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcessId, entityModelId);
            if (MapUtils.isNotEmpty(reportProcessQuote)) {
                ReportProcessQuote quote = null;
                // Stops at the first quote matching the view. If quotes under several process
                // types match, the map's iteration order decides which type is used.
                for (Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> entry : reportProcessQuote.entrySet()) {
                    Set<ReportProcessQuote> quoteSet = entry.getValue();
                    for (ReportProcessQuote processQuote : quoteSet) {
                        if (entityViewId == processQuote.getSourceId3()) {//sourceId3 存放视图
                            processType = entry.getKey().getNumber();//TASK or SCHEME
                            quote = processQuote;
                            break;
                        }
                    }
                    if (quote != null) {
                        break;
                    }
                }

                if (quote != null) {
                    if (ProcessTypeEnum.TASK.getNumber().equals(processType)) {
                        // 报表的参照来源是任务
                        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
                        // A task source passes its ids through these form parameters, while a
                        // scheme source passes its id to importBaseManager. The task process id
                        // and the type are set in both cases.
                        formShowParameter.setCustomParam("current_taskp", quote.getSourceId());
                        formShowParameter.setCustomParam("current_task", quote.getReportOrTaskIdLong());

                    } else { // 报表的参照来源是方案
                        Long schemeId = quote.getSourceId();
                        importBaseManager.setSchemeId(schemeId);
                    }
                    importBaseManager.setTaskProcessId(quote.getSourceId2());
                    importBaseManager.setProcessType(processType);
                }

                return processType;
            }
        }
        return processType;
    }
	
	/**
	 * 检查当前导入的抬头维是不是存在于当前用户已选的组织编制权限里
	 * 任务工作协同（导入case)
	 */
	private boolean checkReportProcessPermByTask() {
        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();

        // 取当前用户左树选中的组织
        Member currentMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        // Returns false here without recording a sheet error, unlike the other failures in this
        // method.
        if (currentMember == null) {
            return false;
        }
        List<Member> children = importBaseManager.getModelCacheHelper().getChildren(currentMember, true);
        // 获取模板上带的组织
        Set<Long> hasPermOrgIdSet = new EntityDimPermHelper().getHasPermOrgIdSet(importBaseManager.getModelId(), currentTemplateModel.getTemplateBaseInfo().getBizModel(), currentEntityViewId);
        // Collectors.toSet builds a new set, so retainAll below narrows only this set and leaves
        // the children list untouched.
        Set<Long> collect = children.stream().map(BaseCache::getId).collect(Collectors.toSet());
        // A null permission set means no business-model filter is applied, and all children stay
        // allowed.
        if (hasPermOrgIdSet != null) {
            collect.retainAll(hasPermOrgIdSet);
        }
        // 通过所有条件获取当前可以编制的表
        List<Map<String, Object>> taskProcessList = new ListPanelDraw(importBaseManager.getModelId(), getUserRole(), getTaskPack(), currentEntityId + "", getTask(), getFilterCache(),
                importBaseManager.getFormView(), true).hasTaskProcessList(currentTemplateModel.getTemplateBaseInfo().getId());
        if (taskProcessList == null || taskProcessList.isEmpty()) {
            String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。","BgmReportImportDataPlugin_19", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        // With no entity among the page dimensions this membership check is skipped, and only the
        // non-empty task-process list above is required.
        if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
            Member pageEntityDimMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumberStrInPageDim);
            if (pageEntityDimMember == null) {
                String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_17", "epm-eb-formplugin", new Object[]{entityNumberStrInPageDim});
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
            if (!collect.contains(pageEntityDimMember.getId())) {
                String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。", "BgmReportImportDataPlugin_19", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
        }
        return true;
    }
	
	/**
	 * 检查当前导入的抬头维是不是存在于当前用户已选的组织编制权限里
	 * 编制管理（导入case)
	 * @param schemeId 方案Id
	 */
	private boolean checkReportProcessPermByScheme(Long modelId, Long schemeId, Long schemeBizRange, Long currentEntityViewId,
                                                   Long currentPeriodId, Long currentDataTypeId, Long currentVersionId, Long currentTemplateId) {
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
       
        // 获取方案关联的组织维成员
        Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(importBaseManager.getModelId(), schemeId, schemeBizRange, currentEntityViewId);
        // 获取方案关联的模板
        Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(importBaseManager.getModelId(), schemeId);
        // 如果方案关联的组织维成员为空或是模板集合为空，则没有可编制的报表
        if (CollectionUtils.isEmpty(entityTreeIdSet) || CollectionUtils.isEmpty(templateTreeIdSet)) {
            String errorInfo = ResManager.loadKDString("当前用户没有可编制的报表，无法导入数据。", "BgmReportImportDataTask_007", "epm-eb-formplugin");
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }

        // 取当前用户已选的左树节点的所有子孙节点，再与方案的组织范围取交集。
        Member leftTreeEntityMember  = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        // When the left-tree member cannot be resolved, every following check is skipped and the
        // method returns true.
        if (leftTreeEntityMember != null) {
            // 获取模板上带的组织的范围内
            Set<Long> hasPermOrgIdSet = new EntityDimPermHelper().getHasPermOrgIdSet(importBaseManager.getModelId(), currentTemplateModel.getTemplateBaseInfo().getBizModel(), currentEntityViewId);

            // These are two separate filters over the left-tree range. hasPermEntityIds keeps
            // members that are also in the scheme's entity set and drives the report-process
            // lookup. hasPermEntityIdsOnlyFilterDimPerm ignores the scheme and keeps only members
            // allowed by the template's business-model permission.
            Set<Long> hasPermEntityIds = new HashSet<>(16);
            Set<Long> hasPermEntityIdsOnlyFilterDimPerm = new HashSet<>(16);
            // Takes every member in the ALL range of the left-tree node before it is matched
            // against the scheme's entities.
            List<Member> allRangeMembers = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, leftTreeEntityMember.getNumber(), RangeEnum.ALL.getIndex());
            for (Member allRangeMember : allRangeMembers) {
                if (entityTreeIdSet.contains(allRangeMember.getId())) {
                    hasPermEntityIds.add(allRangeMember.getId());
                }
                // The scheme-range check above must stay before this continue: a member outside
                // the business-model permission is still kept in hasPermEntityIds, and is dropped
                // only from the set later used to validate the page entity.
                if (hasPermOrgIdSet != null && !hasPermOrgIdSet.contains(allRangeMember.getId())) {
                    continue;
                }
                hasPermEntityIdsOnlyFilterDimPerm.add(allRangeMember.getId());
            }
            if (CollectionUtils.isEmpty(hasPermEntityIds)) {
                String errorInfo = ResManager.loadKDString("当前用户选中的左树组织没有可编制的报表，无法导入数据。", "BgmReportImportDataTask_008", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
            // 判断该组织、期间、版本、数据类型下左树选定范围的组织下是否存在编制此模板的任务进度表
            List<ReportProcess> currentTemplateAllReportProcess = reportPreparationListHelper.getCurrentTemplateAllReportProcess(
                    modelId, currentPeriodId, currentDataTypeId, currentVersionId,
                    importBaseManager.getModelCacheHelper(), currentEntityViewId, schemeId, currentTemplateId, hasPermEntityIds);
            if (CollectionUtils.isEmpty(currentTemplateAllReportProcess)) {
                String errorInfo = ResManager.loadKDString("当前用户选中的左树组织没有编制当前模板的报表，无法导入数据。", "BgmReportImportDataTask_009", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
           
            String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
            if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
                Member pageEntityDimMember = importBaseManager.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumberStrInPageDim);
                if (pageEntityDimMember == null) {
                    String errorInfo = ResManager.loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_17", "epm-eb-formplugin", new Object[]{entityNumberStrInPageDim});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
                if (!hasPermEntityIdsOnlyFilterDimPerm.contains(pageEntityDimMember.getId())) {
                    String errorInfo = ResManager.loadKDString("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。", "BgmReportImportDataPlugin_19", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
            }
        }

        return true;
    }

	
	/**
	 * 检查视图维和页面维度布局
	 */
	private boolean checkViewDimension() {
		 //当前视图
        Map<String, Long> dimensionViews = this.currentEbSpreadManager.getDimemsionViews();
        Map<String, PageViewDimMember> pageViewDims = this.currentEbSpreadManager.getPageViewDims();
        List<IViewPointDimensionEntry> viewpointmembentry = this.currentTemplateModel.getViewpointmembentry();
        // This loop never fails the check, and the method always returns true. Its only effect is
        // to raise pageAndViewMemIsNoleaf when a view-point member is not a leaf.
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
			IDimension dimension = viewPointDimensionEntry.getDimension();
			PageViewDimMember pageViewDimMember = pageViewDims.get(dimension.getNumber());
			Long viewId = dimensionViews.get(dimension.getNumber());
	        Member member = this.importBaseManager.getModelCacheHelper().getMember(dimension.getNumber(), viewId, pageViewDimMember.getNumber());
	        if(!member.isLeaf()){
	        	pageAndViewMemIsNoleaf = true;//标记一下视图维和页面维存在非明细成员  
			}
		}
		return true;
	}
	
	/**
	 * 检查页面维度
	 */
	private boolean checkPageDimension() {
		// Fails only when the sheet carries no page members while the template defines some. If
		// both are empty, the loop below has nothing to check.
		if (MapUtils.isEmpty(this.pageDimMemberMap)
				&& CollectionUtils.isNotEmpty(this.currentTemplateModel.getPagemembentry())) {
			String errorInfo = ResManager.loadKDString("请填写页面维成员后，再导入。", "BgmReportImportDataPlugin_16",
					"epm-eb-formplugin");
			importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
					errorInfo, sheetName);
			return false;
		}

		Map<String, Long> dimensionViews = this.currentEbSpreadManager.getDimemsionViews();
        Long currentVersionId = this.importBaseManager.getCurrentVersionId();
        Long currentDataTypeId = this.importBaseManager.getCurrentDataTypeId();
        Long datasetID = this.currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Long entityViewId = importBaseManager.getCurrentEntityViewId();
        // Checks run in this order: existence, edit permission, leaf flag, data type, version. The
        // first failing dimension records one error and stops the loop, so the leaf flag may
        // already be raised for a sheet that is rejected.
        for (Map.Entry<String, String> entry : this.pageDimMemberMap.entrySet()) {
			String dimNum = entry.getKey();
			String memberNum = entry.getValue();
			Dimension dimension = this.importBaseManager.getModelCacheHelper().getDimension(dimNum);
			Member member = this.importBaseManager.getModelCacheHelper().getMember(dimNum, dimensionViews.get(dimNum), memberNum);
			// The entity member is resolved again in the current entity view, replacing the lookup
			// done with the layout's view. The permission check below still uses the layout's
			// view.
			if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(),dimNum)){
				//组织维度取当前组织视图
				member = this.importBaseManager.getModelCacheHelper().getMember(dimNum, entityViewId, memberNum);
			}
			if(member == null){
				String errorInfo = ResManager.loadResFormat("请检查导入模板中的页面维“%1”成员是否存在。",
						"BgmReportImportDataPlugin_24", "epm-eb-formplugin",
						new Object[] { dimension == null ? dimNum : dimension.getName()});
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
						errorInfo, sheetName);
				return false;
			}
			
			//检查页面维成员的编辑权限
			if(!this.checkDimPermission(datasetID, dimNum, memberNum, dimensionViews.get(dimNum))) {
			    String errorInfo = ResManager.loadResFormat("请检查导入模板中“%1”页面维的维度成员是否具有编辑权限。",
			            "BgmReportImportDataPlugin_25", "epm-eb-formplugin",
			            new Object[] { dimension == null ? dimNum : dimension.getName()});
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
                        errorInfo, sheetName);
                return false;
			}
			
			if(!member.isLeaf()){
				pageAndViewMemIsNoleaf = true;//标记一下视图维和页面维存在非明细成员  
			}
			// Data type and version page members must be exactly the member ids of the report
			// being imported, not merely valid members.
			if(SysDimensionEnum.DataType.getNumber().equals(dimNum) && !currentDataTypeId.equals(member.getId())){
				String errorInfo = ResManager.loadKDString("导入模板与导入报表的数据类型不一致，不允许导入。", "BgmReportImportDataPlugin_27",
						"epm-eb-formplugin");
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
						errorInfo, sheetName);
				return false;
			}
			
			if(SysDimensionEnum.Version.getNumber().equals(dimNum) && !currentVersionId.equals(member.getId())){
				String errorInfo = ResManager.loadKDString("导入模板与导入报表的版本不一致，不允许导入。", "BgmReportImportDataPlugin_28",
						"epm-eb-formplugin");
				importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * These caches live as long as this manager. Datasets map to business models, and each
	 * business model maps to one member-permission cache.
	 */
	private Long currentEntityId;
    private Map<Long, IMemberPermCache> memberPermCacheMap = new HashMap<>(16);
    private Map<Long, Long> busModelIdMap = new HashMap<>(16);


    /**
     * Each dataset is resolved to its business model, and each permission cache is built at most
     * once per manager. Checking many page members therefore costs one build per business model.
     */
    protected boolean checkDimPermission(Long datasetId, String dimNum, String memberNum, Long viewId) {
        // 根据数据集查找所属的业务模型
        Long busModelId = busModelIdMap.computeIfAbsent(datasetId,
                t -> DatasetServiceHelper.getBusModelIdByDataset(datasetId));
        // 按业务模型缓存成员权限
        IMemberPermCache memberPermCache = memberPermCacheMap.computeIfAbsent(busModelId,
                t -> MemberPermCacheServiceHelper.build(null, importBaseManager.getModelId(), busModelId, null));
        return memberPermCache.hasWritePerm(dimNum, memberNum, viewId);
    }

}
