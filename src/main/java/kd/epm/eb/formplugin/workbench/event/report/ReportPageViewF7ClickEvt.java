/*
 * Opens a single-select member picker for a page dimension of a report, or for a spreadsheet
 * cell's dimension. The dimension number comes from the "spreadf7_dimNumber" page-cache entry when
 * the key is "spreadf7". For other keys it is resolved from the key itself. For the entity
 * dimension, the current entity is preselected. For other dimensions, the members of the matching
 * page-dimension entry are preselected, and variable members are resolved to real members first. A
 * relation filter can then limit the members that can be picked. Last, the before-F7-select event
 * gets a callback for cell pickers and is handed on to the report plugin.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * 工作空间--报表 事件
 * 页面维度f7值选择
 */
public class ReportPageViewF7ClickEvt extends AbstractReportClickEvt{
	
	public ReportPageViewF7ClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin){
		super(cmd, formView, parentPlugin);
	}
	
	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		String dimkey = param.getCustomParam().get("dimkey");
		// An empty key is logged and nothing opens.
		if(StringUtils.isEmpty(dimkey)) {
			log.error("dimkey is null");
			return null;
		}
		String dimNumber = "";
		if(dimkey.equals("spreadf7")) {
			dimNumber = getFormView().getPageCache().get("spreadf7_dimNumber");
		}else {
			dimNumber = BgTaskExecuteHelper.getDimNumberFromF7Key(getFormView(), dimkey);
		}
		if (StringUtils.isEmpty(dimNumber)) {
			log.error("dimNumber is null");
			return null;
		}
		String modelIdStr = getFormView().getPageCache().get("KEY_MODEL_ID");
		Long modelId = IDUtils.toLong(modelIdStr);
		// Picker setup is skipped without a report plugin or a spread manager. The callback and
		// forwarding steps below still run.
		if(getReportProcessPlugin()!=null
			&& getReportProcessPlugin().getSpreadManager()!=null) {
			Long viewId = getReportProcessPlugin().getSpreadManager().getDimemsionViews().get(dimNumber);
			BgTemplate templateBaseInfo = getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
			Long bizModel = templateBaseInfo.getBizModel();
			Map<String,Long> dimensionViews = getReportProcessPlugin().getSpreadManager().getDimemsionViews();
			// The picker is opened only when the template has a business model.
			if (bizModel != null) {
				// This parameter is single-select and returns ListSelectedRow rows.
				MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
				f7Param.setBusModelId(bizModel);
				f7Param.setViewId(dimensionViews.get(dimNumber));//当前打开的f7维度的视图
				f7Param.setDatasetId(templateBaseInfo.getDatasetID());
				IModelCacheHelper modelCacheHelper = getReportProcessPlugin().getModelCacheHelper();

				// The entity dimension preselects the current entity number, looked up in the
				// dimension's view, with range ALL. This happens only if the member is found.
				if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
					String curOrgNum = getReportProcessPlugin().getCurrentEntityNumber();
					if (StringUtils.isNotEmpty(curOrgNum)) {
						Member _dimMember = modelCacheHelper.getMember(dimNumber, viewId, curOrgNum);
						if (_dimMember != null) {
							// The member's id is used when present. Otherwise the number is passed
							// and resolved through the model cache.
							if (_dimMember.getId() != null) {
								f7Param.addSelectRange(_dimMember.getId(), RangeEnum.ALL.getIndex());
							} else {
								f7Param.addSelectRange(_dimMember.getNumber(), RangeEnum.ALL.getIndex(), modelCacheHelper);
							}
						}
					}
				} else {
					List<IPageDimensionEntry> pageDims = getReportProcessPlugin().getTemplateModel().getPagemembentry();
					if (pageDims != null) {
						IPageDimensionEntry pageDim = null;
						// Only the first page-dimension entry whose dimension number matches is
						// used.
						for (IPageDimensionEntry entry : pageDims) {
							if (dimNumber.equals(entry.getDimension().getNumber())) {
								pageDim = entry;
								break;
							}
						}
						if (pageDim != null) {
							for (IDimensionMember _member : pageDim.getMembers()) {
								// A variable member is replaced by the real member number derived
								// from the process's variable values, but it keeps its own scope.
								// The variable values are fetched again for each variable member.
								if (TemplateVarUtil.checkIsVar(_member, dimNumber)) {
									Map<String, Map<String, String>> varValus = ReportVarUtil.getVarValues(getReportProcessPlugin().getSpreadManager().getProcessType(), modelId,
											getReportProcessPlugin().getSpreadManager().getProcessId(), templateBaseInfo.getVarBase());
									String memNumber = ReportVarUtil.getRealDimByVar(modelId, _member.getNumber(), dimNumber, varValus);
									f7Param.addSelectRange(memNumber, _member.getScope(), modelCacheHelper);
								} else {
									if (_member.getId() != null) {
										f7Param.addSelectRange(_member.getId(), _member.getScope());
									} else {
										f7Param.addSelectRange(_member.getNumber(), _member.getScope(), modelCacheHelper);
									}
								}
							}
						}
					}
				}
				//维度包含值关系过滤
				Map<String,String> dimMap = getReportProcessPlugin().getDimMapping();
				// The relation filter applies only when the key maps to a dimension and the report
				// plugin says that dimension needs relation filtering.
				if(dimMap.containsKey(dimkey) && getReportProcessPlugin().checkDimNeedRelationFilter(dimMap.get(dimkey))){
					//是否需求设置过滤
					Set<String> relationMembers = getReportProcessPlugin().getPageDimRelationMemNum(dimMap.get(dimkey));
					if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
						IModelCacheHelper modelCache = getReportProcessPlugin().getModelCacheHelper();
						// For the entity dimension, the related-member set goes through
						// mergeNotLeafMember with the current view before it becomes the filter.
						DimensionRelationUtils.mergeNotLeafMember(modelCache,viewId,dimNumber,relationMembers);
					}
					// The picker then lists only members whose number is in the related set.
					f7Param.addCustomFilter(new QFilter("number","in",relationMembers));

				}
				if("ebf7_audittrail".equals(dimkey)){
					f7Param.setHideDecompose(false);
				}

				// The picker is opened on the before-F7-select event, not as a separate form.
				NewF7Utils.openF7(getBeforeF7SelectEvent(), f7Param);
			}
		}
		
		if("spreadf7".equals(dimkey)) {//列表的普通维度f7按钮
			// Cell pickers return through the "cellF7" callback on the parent plugin.
			getBeforeF7SelectEvent().getFormShowParameter().setCloseCallBack(new CloseCallBack(getParentPlugin(), "cellF7"));
		}
		if(getReportProcessPlugin()!=null) {//报表对象执行
			// The event is handed to the report plugin even when no picker parameter was built
			// above.
			getReportProcessPlugin().beforeF7Select(getBeforeF7SelectEvent());
		}
		return null;
	}

}
