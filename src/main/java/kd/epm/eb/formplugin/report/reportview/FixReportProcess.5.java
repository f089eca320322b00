package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.SpreadConfigUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Report plugin for fixed-layout reports that opens the member picker for a clicked cell: the enum
 * list for metric cells, and a filtered dimension F7 for float cells.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
		ApproveBillEditSupport, IRptMutexSupport {

	private Log log = LogFactory.getLog(FixReportProcess.class);

	protected ITemplateModel templateModel = null;

	/**
	 * @param areaInfo
	 * @param isMul    是否多选
	 * @param parentview
	 */
	public void openF7Form(AreaInfo areaInfo, boolean isMul, IFormView parentview) {
		// Without an area or a parent view there is nothing to open, so the call does nothing.
		if (areaInfo == null || parentview == null) {
			return;
		}
		Map<String, Map<String, String>> varValus = null;
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		// 如果是浮动区域，打开特殊的选择界面
		ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),
				areaInfo.getRelativecol());

		// 特殊处理常量情况————如果指标单元格设置了枚举常量
		if(cell == null || !cell.isFloatCell()){
			// Cells that are missing or not float cells go to the metric enum path. varValus is
			// still null here; that method resolves the variables itself.
			openMetricEnumF7(areaInfo, varValus, cell);
			return ;
		}

		if (IDUtils.isNotNull(getTaskProcessId())) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), getModelId(), getTaskProcessId(),
					getTemplateModel().getTemplateBaseInfo().getVarBase());
		}
		// The old float area is removed before the new one is stored, so no earlier click's area
		// is left in the cache.
		getPageCache().remove("floatarea");

		// The float area is one row wide and covers the columns after the row partition
		// dimensions. For example, with x_start 0, x_end 10 and 2 row dimensions, c is 2 and cc is
		// 8.
		int r = areaInfo.getRow_start() + areaInfo.getRelativerow();
		int c = multiAreaManager.getAreaRange().getX_start() + multiAreaManager.getRowpartitionDims().size();
		int rc = 1;
		int cc = multiAreaManager.getAreaRange().getX_end() - multiAreaManager.getRowpartitionDims().size();

		CellArea floatarea = new CellArea(r, c, rc, cc);
		getPageCache().put("floatarea", SerializationUtils.serializeToBase64(floatarea));
		UserObject floatCellUserObject = AutoFloatHelper.getFloatCellUserObject(multiAreaManager, areaInfo.getRelativerow(),
				areaInfo.getRelativecol());
		// The float area is already cached at this point; without the float cell's user object no
		// picker is opened.
		if (floatCellUserObject == null) {
			return;
		}
		IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) floatCellUserObject
				.get("scope");
		Integer floatSeq = (Integer) floatCellUserObject.get("floatSeq");
		Integer rangeType = (Integer) floatCellUserObject.get("rangeType");
		String dimNumber = dimensionEntry.getDimension().getNumber();

		Dimension dimension = this.getModelCacheHelper().getDimension(dimNumber);
		Long dimensionId = dimension != null ? dimension.getId() : null;
		String memberModel = dimension != null ? dimension.getMemberModel() : null;
		Long modelId = this.getModelId();

		Long viewId = DimensionViewServiceHelper.getViewId(getSpreadManager().getDimemsionViews(), dimNumber,
				multiAreaManager.getAreaIndex());
		// If the sheet has no view for this dimension, the view bound to the template's dataset is
		// used. Dimensions in NoViewDimNums skip this step.
		if (IDUtils.isEmptyLong(viewId) && !View.NoViewDimNums.contains(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			viewId = modelCache.getViewByDataSetAndDimNumber(this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimNumber);
		}
		List<QFilter> qFilters = new ArrayList<>(16);
		// Only rangeType 1 starts as "not all leaf". Any other value, or null, starts as true.
		boolean isAllLeafChild = rangeType == null || rangeType != 1;
		Set<IDimensionMember> floatRangeMember = FixSpreadManagerHelper.getFloatRangeMember(dimNumber,
				multiAreaManager.getAreaIndex(), floatSeq, multiAreaManager.getEbSpreadManager());
		for (IDimensionMember dimensionMember : floatRangeMember) {
			boolean isExclude = dimensionMember.getIsExclude();
			// Only included members with the ALL_DETAIL scope count here. A non-leaf member among
			// them forces leaf-only selection.
			if (isExclude || dimensionMember.getScope() != RangeEnum.ALL_DETAIL.getIndex()) {
				continue;
			}
			// 按变量解析成员编码
			if (IDUtils.isNotNull(getTaskProcessId())) {
				// This writes the resolved number back into the range member, so the next loop
				// looks up the same resolved number.
				dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValus));
			}

			Member member = this.getModelCacheHelper().getMember(dimNumber, viewId, dimensionMember.getNumber());
			if (member != null && !member.isLeaf()) {
				isAllLeafChild = true;
			}
		}
		Set<String> filterNums = null;
		Map<Long, Set<Integer>> memberIdRanges = new HashMap<>(16);
		Map<Long, Set<Integer>> excludeIdRanges = new HashMap<>(16);

		// Builds member id to scope sets, keeping included and excluded members apart. Range
		// members whose number has no cached member are dropped.
		for (IDimensionMember member : floatRangeMember) {
			boolean isExclude = member.getIsExclude();
			member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValus));
			Member m = this.getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(), viewId, member.getNumber());
			if (m != null) {
				if (isExclude) {
					Set<Integer> scopeSet = excludeIdRanges.computeIfAbsent(m.getId(), k -> new HashSet<>(16));
					scopeSet.add(member.getScope());
				} else {
					Set<Integer> scopeSet = memberIdRanges.computeIfAbsent(m.getId(), k -> new HashSet<>(16));
					scopeSet.add(member.getScope());
				}
				// With no rangeType, leaf-only stays on only while no included scope expands to a
				// non-leaf member.
				if (rangeType == null && isAllLeafChild && !isExclude) {
					List<Member> members = getModelCacheHelper().getMember(dimNumber, viewId, member.getNumber(), member.getScope());
					Optional<Member> first = members.stream().filter(x -> !x.isLeaf()).findFirst();
					if(first.isPresent()){
						isAllLeafChild = false;
					}
				}
			}
		}
		QFilter memberRangeFilter = MemberF7Utils.getMemberRangeFilter(memberModel, modelId, dimensionId, IDUtils.toLong(viewId), memberIdRanges);
		Set<Long> exMemberIds = MemberF7Utils.getExcludeMemberId(dimNumber, modelId, IDUtils.toLong(viewId), excludeIdRanges);
		// Excluded ids are subtracted from the range. No-view dimensions filter on "id" and view
		// dimensions on "memberid".
		if(memberRangeFilter != null){
			if(CollectionUtils.isNotEmpty(exMemberIds)){
				if (View.NoViewDimNums.contains(dimNumber)) {
					memberRangeFilter.and(new QFilter("id", "not in", exMemberIds));
				} else {
					memberRangeFilter.and(new QFilter("memberid", "not in", exMemberIds));
				}
			}
			qFilters.add(memberRangeFilter);
		}else {
			// With no resolvable range, an "in" on an empty list makes the picker show no members
			// at all, rather than the whole dimension.
			if (View.NoViewDimNums.contains(dimNumber)) {
				qFilters.add(new QFilter("id", "in", Collections.emptyList()));
			} else {
				qFilters.add(new QFilter("memberid", "in", Collections.emptyList()));
			}
		}
		// filterNums stays null (no number restriction) unless the template filter yields at least
		// one member.
		List<Map<String, List<MemberCondition>>> filterMemList = getFilterWithFilterAndCentralized();
		if (CollectionUtils.isNotEmpty(filterMemList)) {
			// 通过模板过滤出来的维度成员编码集合
			MemberPropCache memberPropCache = getModelPropCache(modelId);
			Set<String> filterMember = ReportDimFilterUtils.getFilterMember(filterMemList, memberPropCache, getModelCacheHelper(), dimNumber, getSpreadManager(), getCurrentEntityNumber());
			if (CollectionUtils.isNotEmpty(filterMember)) {
				filterNums = filterMember;
			}
		}

		if (SysDimensionEnum.Account.getNumber().equals(dimensionEntry.getDimension().getNumber())) {
			// Account members are limited to the template's dataset.
			qFilters.add(new QFilter("dataset", "=", this.getTemplateModel().getTemplateBaseInfo().getDatasetID()));
		}
		boolean excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
		// Outside preview, entity members are limited to the current entity and its descendants,
		// matched by the "!"-separated long number prefix. The filter is skipped when the config
		// call returns true.
		if (SysDimensionEnum.Entity.getNumber().equals(dimensionEntry.getDimension().getNumber()) && !this.getIsPreview() && !excludeOrgFilter) {
			qFilters.add(new QFilter("number", "=", getCurrentEntityNumber()).or("longnumber", "like", getCurrentEntityLongNumber() + "!%"));
		}
		// The relation range either seeds filterNums or narrows it by intersection, so it can only
		// reduce the allowed numbers.
		if(checkDimNeedRelationFilter(dimNumber)){
			//筛选行维度与其他维度的关联配置范围
			Set<String> relationMems = getRowDimRelationMemNum(dimNumber);
			if(filterNums == null){
				filterNums = new HashSet<>(relationMems);
			}else{
				filterNums.retainAll(relationMems);
			}
		}
		Set<Long> seletedIds = null;
		boolean isQuickAddNew = false;
		UserObject userObject = getUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
		// The member already in the cell is preselected, but only if its number still resolves in
		// this view.
		if (userObject != null) {
			if (userObject.get("number") != null) {
				Member selectedMember = this.getModelCacheHelper().getMember(dimNumber, viewId,
						String.valueOf((Object) userObject.get("number")));
				if (selectedMember != null) {
					seletedIds = Sets.newLinkedHashSet();
					seletedIds.add(selectedMember.getId());
				}
			}
			if (userObject.get("isQuickAddNew") != null
					&& Boolean.parseBoolean(String.valueOf((Object) userObject.get("isQuickAddNew")))) {
				isQuickAddNew = true;
			}
		}

		// 报表粘贴界面，回调给粘贴校验插件
		if ("eb_fixreportpaste".equals(((FormView) parentview).getFormId())) {
			FloatPasteCheckPlugin floatPasteCheckPlugin = null;
			List<IFormPlugin> plugins = ((FormViewPluginProxy) parentview.getService(FormViewPluginProxy.class)).getPlugIns();
			for (IFormPlugin plugin : plugins) {
				if (plugin instanceof FloatPasteCheckPlugin) {
					floatPasteCheckPlugin = (FloatPasteCheckPlugin) plugin;
					break;
				}
			}
			if (floatPasteCheckPlugin != null) {
				CloseCallBack closeCallBack = new CloseCallBack(floatPasteCheckPlugin, "cellF7");
				String pasteValue = parentview.getPageCache().get("pasteValue");
				String selectedId = parentview.getPageCache().get("selectedId");
				if (pasteValue != null) {
					// The pasted text narrows the list by a "like" match on name.
					qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
				}
				// A selectedId cached on the parent view replaces the cell's preselection. If
				// there is none, the preselection is cleared.
				if (selectedId != null) {
					seletedIds = Sets.newLinkedHashSet();
					seletedIds.add(IDUtils.toLong(selectedId));
				} else {
					seletedIds = null;
				}
				// The paste form always opens as single select, whatever isMul is.
				mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId,
						isAllLeafChild, isQuickAddNew, false);
			}
		} else if ("excel".equals(parentview.getPageCache().get("sourceFrom")) && "true".equals(parentview.getPageCache().get("selectExist"))) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
			String pasteValue = parentview.getPageCache().get("pasteValue");
			String selectedId = parentview.getPageCache().get("selectedId");
			if (pasteValue != null) {
				qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
			}
			if (selectedId != null) {
				seletedIds = Sets.newLinkedHashSet();
				seletedIds.add(IDUtils.toLong(selectedId));
			} else {
				seletedIds = null;
			}
			mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId, isAllLeafChild,
					isQuickAddNew, isMul);
		} else {
			CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
			closeCallBack.setControlKey("cellf7");
			// The default picker opens on this plugin's own view under control key "cellf7".
			mulCustomF7(this.getView(), dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId,
					isAllLeafChild, isQuickAddNew, isMul);
		}
	}

	/**
	 * Opens the enum list only when the cell's metric has the ENUM data type. In every other case
	 * nothing is shown.
	 */
	private void openMetricEnumF7(AreaInfo areaInfo, Map<String, Map<String, String>> varValus, ECell cell) {

		// 数据区域之外的单元格不处理
		IEbSpreadManager spreadManager = getSpreadManager();
		MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();
		// Columns left of the first data column are header cells, so they never open the enum
		// list.
		if(areaInfo.getRelativecol() + areaInfo.getCol_start() < valueAreaStart.getData_col_start()){
			return;
		}

		String metricNumber = null;

		Integer metricDateType = null;
		// The metric is looked up first in the sheet page dimensions, then in the area page
		// dimensions, then on the cell's row, then on its column. The first match wins.
		if (spreadManager != null) {
			Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
			if (!pageViewDims.isEmpty()) {
				for (Map.Entry<String, PageViewDimMember> stringPageViewDimMemberEntry : pageViewDims.entrySet()) {
					if (stringPageViewDimMemberEntry.getKey().equals(SysDimensionEnum.Metric.getNumber())) {
						metricNumber = stringPageViewDimMemberEntry.getValue().getNumber();
						// 度量如果是枚举值, 需要打开界面列表，而不是数字F7
						metricDateType = spreadManager.getMetricDatatypeMap().get(metricNumber);
						break;
					}
				}
			}
			// 用户可以单独设置指标z轴，要考虑这种情况。
			if(kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)){
				Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager().getAreaPageViewDims();
				if (!areaPageViewDims.isEmpty()) {
					for (Map.Entry<String, PageViewDimMember> stringPageViewDimMemberEntry : areaPageViewDims.entrySet()) {
						if (stringPageViewDimMemberEntry.getKey().equals(SysDimensionEnum.Metric.getNumber())) {
							metricNumber = stringPageViewDimMemberEntry.getValue().getNumber();
							metricDateType = spreadManager.getMetricDatatypeMap().get(metricNumber);
							break;
						}
					}
				}
			}

			// 指标有可能在行侧，也有可能在列侧
			// 判断一下，是否在行侧
			if(kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)){
				Map<String, CellDimMember> colpartitionDimMemsByCol = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
				if(colpartitionDimMemsByCol != null){
					CellDimMember cellDimMember = colpartitionDimMemsByCol.get(SysDimensionEnum.Metric.getNumber());
					if(cellDimMember != null){
						metricNumber = cellDimMember.getDimMemberNumber();
						metricDateType = spreadManager.getMetricDatatypeMap().get(metricNumber);
					}
				}
			}
			if(kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)){
				Map<String, CellDimMember> colpartitionDimMemsByCol = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
				if(colpartitionDimMemsByCol != null){
					CellDimMember cellDimMember = colpartitionDimMemsByCol.get(SysDimensionEnum.Metric.getNumber());
					if(cellDimMember != null){
						metricNumber = cellDimMember.getDimMemberNumber();
						metricDateType = spreadManager.getMetricDatatypeMap().get(metricNumber);
					}
				}
			}



			if (!kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)) {
				if (IDUtils.isNotNull(getTaskProcessId())) {
					varValus = ReportVarUtil.getVarValues(getProcessType(), getModelId(), getTaskProcessId(),
							getTemplateModel().getTemplateBaseInfo().getVarBase());
				}
				String realDimByVar = ReportVarUtil.getRealDimByVar(getModelId(), metricNumber,
						SysDimensionEnum.Metric.getNumber(), varValus);

				// Metric members are looked up with view id 0.
				Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), 0L, realDimByVar);
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(realDimByVar) && member != null && metricDateType != null
						&& MetricDataTypeEnum.getByIndex(metricDateType) == MetricDataTypeEnum.ENUM) {
					// 弹出度量枚举列表界面
					FormShowParameter form = new FormShowParameter();
					form.setFormId("eb_metricenumlist");
					form.getOpenStyle().setShowType(ShowType.Modal);
					form.setCustomParam("memberId", member.getId());
					form.setCustomParam("model", getModelId());

					form.setShowTitle(false);
					// The cell's current value is passed along so the list can show the existing
					// choice.
					if(cell != null && cell.getValue() !=null){
						form.setCustomParam("select", cell.getValue());
					}

					IFormPlugin parentPlugin = getParentPlugin();

					// The close callback goes to the parent plugin, and only when one exists.
					// Without one the list opens with no callback.
					if(parentPlugin != null){
						form.setCloseCallBack(new CloseCallBack(parentPlugin, "enumSelectCloseCallBack"));
					}

					this.getView().showForm(form);

				} else {
					log.info("number:{} ,number{}", realDimByVar, member);
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Returns null instead of throwing when the manager, its data or its sheet is missing, or when
	 * the cell is absent.
	 */
	private UserObject getUserObject(MultiAreaManager multiAreaManager, int realrow, int realcol) {
		if (multiAreaManager == null || multiAreaManager.getData() == null
				|| multiAreaManager.getData().getDataSheet() == null) {
			return null;
		}

		ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(realrow, realcol);
		if (cell != null) {
			return cell.getUserObject();
		}
		return null;
	}

	protected void invokeDeleteRowCol(boolean resolveSpread) {
		// 此处只需要多语字典即可.
		boolean resolveMultiLang = TemplateMultiLangService.getInstance().openMultiLang(getModelId());
		FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(), this.getSpreadManager(), this.getSpreadContainer(),
				this.getView(), resolveSpread, resolveMultiLang);
	}

	/**
	 * Sets the display flags on the shared spread manager and returns that same instance.
	 */
	private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {
		IEbSpreadManager spreadManager = this.getSpreadManager();
		spreadManager.setShowNumber(isshowdimnumber);
		spreadManager.setShowMetricNumber(isshowmetricnumber);
		// The report is built only when the template has area ranges. The cached variables are set
		// first, so they are in place for the build.
		if (this.templateModel.getAreaRanges() != null && this.templateModel.getAreaRanges().size() > 0) {
			setCacheVar(this.templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
			spreadManager.buildReportManager(this.templateModel);
		}
		return spreadManager;
	}

}
