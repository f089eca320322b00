/*
 * Opens a multi-select member picker when a report filter is clicked. The picker is built for the
 * dimension bound to that filter. beforeExecute runs a check for modified data. If the check
 * fails, it stores the clicked filter key under "filterdimCache" and stops the command. Otherwise
 * doExecute passes the "operation" key to openF8. openF8 reads page-cache entries to set up the
 * picker: the serialized filter-to-dimension map, the model id, the default members and the cached
 * filter conditions for the current process. The picker's close callback uses the filter key as
 * its action id, so the parent plugin receives the chosen members for that filter.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

/**
 * 工作空间--报表 事件
 * --过滤f7的选择
 */
public class ReportFilterF7ClickEvt extends AbstractReportClickEvt{

	public ReportFilterF7ClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin){
		super(cmd, formView, parentPlugin);
	}

	/**
	 * 判断要确认弹框取消 退出
	 */
	@Override
	public boolean beforeExecute(CommandParam param) {
		WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) getParentPlugin();
		// A false result ends the command here. The filter key is first stored in the page cache,
		// so the clicked filter is not lost.
		boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(getFormView(),reportPlugin,"confirm_filterf7");
		if (!flag) {
			//缓存当前选择的过滤器
			((WorkbenchReportPlugin) getParentPlugin()).getPageCache().put("filterdimCache", param.getCustomParam().get("operation"));
			return false;
		}
		return super.beforeExecute(param);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		String key = param.getCustomParam().get("operation");
		// The result is always null. The picker's selection comes back through the close callback,
		// not through this return value.
		openF8(key);
		return null;
	}

	public void openF8(String key) {
		IPageCache pageCache = getFormView().getPageCache();
		String filterToDimMapStr = pageCache.get("filterToDimCache");//过滤器和维度的关系映射集合
		// The method does nothing when no filter-to-dimension map is cached or no filter key was
		// passed.
		if (StringUtils.isEmpty(filterToDimMapStr) || StringUtil.isEmptyString(key)) {
			return ;//过滤器没有可选维度 或者 没有选中过滤器
		}
		String modelIdStr = getFormView().getPageCache().get("KEY_MODEL_ID");
		Long modelId = IDUtils.toLong(modelIdStr);
		// The map is cached as a serialized string. If it deserializes to null, or no report
		// plugin is present, no picker opens.
		Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
		if(filterToDimMap==null || getReportProcessPlugin()==null) {
			return ;
		}
		String dimNumber = filterToDimMap.get(key);
		if(StringUtils.isEmpty(dimNumber)){//过滤器没有对应的维度
			return ;
		}
		BgTemplate templateBaseInfo = getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
		// multipleF8 builds a multi-select parameter. Passing DynamicObject's class name sets the
		// type of the returned rows.
		MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber), DynamicObject.class.getName());
		f8Param.setBusModelId(templateBaseInfo.getBizModel());
		f8Param.setDatasetId(templateBaseInfo.getDatasetID());
		f8Param.setReturnAllData(true);
		f8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
		// Only these seven range options are offered for each selected member.
		f8Param.setCusRange(Arrays.asList(RangeEnum.ONLY.getIndStr(), RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(), RangeEnum.DIRECTSUB.getIndStr(),
				RangeEnum.ALL_EXCLUDE.getIndStr(), RangeEnum.ALL.getIndStr(), RangeEnum.ALL_DETAIL.getIndStr(), RangeEnum.ALL_NOTDETAIL.getIndStr()));//表体显示范围
		f8Param.setEnableView(true);//是否启用视图
		f8Param.setShowCustomProperty(true);
		f8Param.setShowDisableVisible(true);
		f8Param.setMustSelected(false);
		f8Param.setHideDecompose(false);
		
		// The view id starts from the spread manager's view for this dimension. The entity
		// dimension uses the current entity view instead.
		Long viewId = getReportProcessPlugin().getSpreadManager().getDimemsionViews().get(dimNumber);
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			viewId = IDUtils.toLong(getReportProcessPlugin().getCurrentEntityViewId());
		}
		//默认值
		String defaultMemberStr = pageCache.get("defaultMember" + getReportProcessPlugin().getProcessId());
		// The map stays empty unless a default-member entry exists for this process id.
		Map<String, Long> defaultMember = new HashMap<>(16);
		if(StringUtils.isNotEmpty(defaultMemberStr)){
			Map<String, Long> dm = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
			defaultMember = dm;
		}
		//选中数据及范围，先取过滤器缓存中的，根据选中的过滤器的维度取选中数据
		String memberCacheStr = pageCache.get(getReportProcessPlugin().getProcessId() + "filterMemberCache");
		if (StringUtils.isNotEmpty(memberCacheStr)) {
			Map<String, List<MemberCondition>> memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
			// Only conditions cached for this filter's dimension are loaded, as the picker's
			// preselected data.
			List<MemberCondition> conditionList = memberCacheMap.get(dimNumber);
			if (conditionList!=null) {
				IModelCacheHelper modelCache = getReportProcessPlugin().getModelCacheHelper();
				CustomF7utils.loadSelectedData(conditionList,f8Param,modelCache.getDimension(dimNumber));
			}
			//视图 和 单位维度 视图这里重新给值
			if (conditionList!=null && conditionList.size()>0) {
				// The first cached condition's view id, when present, replaces the view id chosen
				// above.
				String viewId1 = conditionList.get(0).getViewId();
				if (StringUtils.isNotEmpty(viewId1)) {
					viewId = IDUtils.toLong(viewId1);
				}
			}
			// 单位维度未取到视图时取当前单位视图
			if (dimNumber.equals(SysDimensionEnum.Entity.getNumber()) && IDUtils.isNull(viewId)) {
				AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
				viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
			}
		} else {
			// Without cached conditions, the entity dimension is again given the current entity
			// view.
			if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
				AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
				viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
			}
		}

		// The selectable range is computed from the view, the dimension, the default members, the
		// template and the process id and type of the report plugin.
		f8Param.setSelectRangeIds(ReportDimFilterUtils.getFilterId(viewId, dimNumber,defaultMember, getReportProcessPlugin().getTemplateModel(),
		getReportProcessPlugin().getSpreadManager(), getReportProcessPlugin().getTaskProcessId(), getReportProcessPlugin().getProcessType())); //选中数据和范围交给过滤筛选器的选择
		f8Param.setSelectRangeAffectLeftTreeSearch(true);//选中范围影响左树搜索
		f8Param.setViewId(viewId);
		f8Param.setCutTree(true);
		// The entity dimension's picker opens with ALL_DETAIL as its default range.
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			f8Param.setDefRangeValue(RangeEnum.ALL_DETAIL);
		}
		// The filter key becomes the callback action id, so the parent plugin knows which filter
		// the returned members belong to.
		NewF7Utils.openF8(getFormView(), f8Param, new CloseCallBack(getParentPlugin(),key));
	}
}
