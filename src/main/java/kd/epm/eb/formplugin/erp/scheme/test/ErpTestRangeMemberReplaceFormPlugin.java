/*
 * A test form that takes a model, a dimension and a view, lets the user pick explicit members and
 * a range of member conditions, and shows how MemberConditionReplaceService rewrites those
 * conditions against the picked members. Two F7 pickers return through closedCallBack and keep
 * their results in the page cache: member IDs under "selectMemberIds" and member conditions under
 * "bizDataSelectMemberRange". The conditions are shown in "orgentry" and the replaced result in
 * "replaceentry", which is recomputed when conditions arrive or the "selectmems" field changes.
 * Changing model, dimension or view clears every field, cache key and entry below it, so a
 * selection made under one dimension is not reused under another.
 */
package kd.epm.eb.formplugin.erp.scheme.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.memreplace.MemberConditionReplaceService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.IEntryDataOperator;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Implements IEntryDataOperator to get reloadEntryData, which fills both entry grids row by row.
 */
public class ErpTestRangeMemberReplaceFormPlugin extends AbstractFormPlugin implements IEntryDataOperator {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The toolbar's "bizdataselectmem" item reaches itemClick through this listener.
		this.addItemClickListeners("advcontoolbarap");

		// Lets beforeF7Select narrow the dimension list to the chosen model and the view list to
		// the chosen dimension.
		this.addF7SelectListener(this,"dimension","view");
		this.addClickListeners("selectmems");
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control control = (Control) evt.getSource();

		if ("selectmems".equals(control.getKey())) {
			// The control key becomes the callback action id, which closedCallBack matches against
			// "selectmems".
			selectMemberClick(control.getKey());
		}
	}



	private void selectMemberClick(String key) {

		// Like bizDataMemberSelect, a model and dimension must be chosen first.
		if (IDUtils.isNull(getModelId()) || IDUtils.isNull(getDimensionId())) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系维度。",
					"ErpTestMemberRangeReplaceFormPlugin_1",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// The dimension number from the model cache resolves the dimension the multi-select F7
		// opens on.
		String dimKey = getModelCache().getDimension(getDimensionId()).getNumber();
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(getModelId(),
				NewF7Utils.getDimension(getModelId(),dimKey), ListSelectedRow.class.getName());
		// 设置视图
		f7Param.setViewId(getViewId());
		// 是否允许切换视图
		f7Param.setEnableView(false);

		// 回选
		String cache = getPageCache().get("selectMemberIds");
		// On first open nothing is cached, so the F7 starts with no preselected members;
		// afterwards the IDs from memSelectCallBack are checked again.
		if (cache!=null){
			List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(cache);
			f7Param.setSelectIds(new HashSet<>(ids));
		}
		NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this,key));
	}



	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("bizdataselectmem".equals(evt.getItemKey())) {
			// 业务数据表选成员
			bizDataMemberSelect(evt.getItemKey());
		}
	}

	/**
	 * 从业务数据表选成员
	 * @param key 对应控件key
	 */
	private void bizDataMemberSelect(String key) {

		if (IDUtils.isNull(getModelId()) || IDUtils.isNull(getDimensionId())) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系维度。",
					"ErpTestMemberRangeReplaceFormPlugin_1",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();


		String dimNumber = modelCacheHelper.getDimension(getDimensionId()).getNumber();
		// Dimensions listed in View.NoViewDimNums may open without a view; any other dimension
		// also needs the view field filled, since getViewId gives 0L when it is empty.
		if (!View.NoViewDimNums.contains(dimNumber) && IDUtils.isNull(getViewId()) ) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择维度视图。",
					"ErpTestMemberRangeReplaceFormPlugin_2",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		RangeF7Param param = new RangeF7Param();

		// 设置回调
		param.setCloseCallBack(new CloseCallBack(this,key));

		// 是否可切换视图
		param.setEnableView(false);

		//是否需要查看成员权限控制
		param.setNeedPermCheck(false);
		// 传入 - 已选范围
		List<MemberCondition> bizDataSelectMemberRange = getBizDataSelectMemberRange();

		// 传入 - 已选范围 - 包含的排除成员
		Set<Long> excludeIds = bizDataSelectMemberRange.stream()
				.filter(MemberCondition::getRemoveBoolean)
				.map(m -> IDUtils.toLong(m.getId())).collect(Collectors.toSet());

		// The conditions cached by the previous callback go back in whole, and the ones flagged
		// remove are also passed by ID as excluded members; on first open both are empty.
		param.setCon_list(bizDataSelectMemberRange);
		param.setExcludeMemberIds(excludeIds);

		param.setOpenProperty(true);

		param.setIsNeedVar("isNeedVar");

		//设置视图切换别的维度时，不清除现有F7已选成员对象
		param.setSwitchViewBySelMem(false);

		param.setCanSelectBudgetPeriodRoot(false);
		param.setShowExclude(true);
		// 打开F7界面
		CustomF7utils.openCustomF7Range(getModelId(), dimNumber,
				getViewId(), this.getView(), param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// The action id is the key handed to CloseCallBack, so each picker's result goes to its
		// own handler.
		if ("bizdataselectmem".equals(event.getActionId())) {
			bizDataMemSelectCallBack(event.getReturnData());
		} else if ("selectmems".equals(event.getActionId())) {
			memSelectCallBack(event.getReturnData());
		}
	}

	private void memSelectCallBack(Object returnData) {
		// Any other return data, null included, leaves the cached IDs and the field unchanged.
		if (returnData instanceof ListSelectedRowCollection){

			List<Long> collect = ((ListSelectedRowCollection) returnData).stream()
					.map(e -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());

			// The IDs are cached before the field is set, so the replace recomputation that a
			// change of "selectmems" triggers in propertyChanged reads the new selection.
			getPageCache().put("selectMemberIds", SerializationUtils.serializeToBase64(collect));

			List<Member> members = getModelCache().getMembers(
					getModelCache().getDimension(getDimensionId()).getNumber(),
					getViewId(), collect);
			// The field only shows names, e.g. members A and B give "A,B"; the IDs themselves live
			// in the page cache.
			String str = members.stream().map(Member::getName).collect(Collectors.joining(","));
			getModel().setValue("selectmems",str);
		}
	}

	/**
	 * 业务数据表成员选择回调
	 * @param returnData 返回值
	 */
	private void bizDataMemSelectCallBack(Object returnData) {
		if (returnData instanceof DynamicObjectCollection) {

			DynamicObjectCollection collection = (DynamicObjectCollection) returnData;

			List<MemberCondition> memberConditions = new ArrayList<>(10);
			for (DynamicObject returnDatum : collection) {
				// The row type sets the property or variable flag; a type matching neither leaves
				// both false.
				String type = returnDatum.getString("type");
				MemberCondition memberCondition = new MemberCondition();
				memberCondition.setId(returnDatum.getString("mid"));
				memberCondition.setNumber(returnDatum.getString("number"));
				memberCondition.setName(returnDatum.getString("name"));
				memberCondition.setRange(returnDatum.getString("scope"));
				memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
				memberCondition.setVariable(RangeF7PropertyCataEnum.Var.getIndex().equals(type));
				memberCondition.setRemoveBoolean(returnDatum.getBoolean("exclude"));

				memberConditions.add(memberCondition);
			}
			// 加载至界面上
			reloadEntryData("orgentry", memberConditions.size(),
					(IEntryDataOperator.ForObject op)->{
						// reloadEntryData is given the list size, so row i is filled from
						// condition i.
						MemberCondition mc = memberConditions.get(op.getForIndex());
						DynamicObject obj = op.getForRowObjet();

						obj.set("number1",mc.getNumber());
						obj.set("name1",mc.getName());
						RangeEnum rangeByVal = RangeEnum.getRangeByVal(mc.getRange());
						// A scope value RangeEnum does not recognise is shown with the name of
						// ONLY.
						obj.set("range1",rangeByVal!=null?rangeByVal.getName(): RangeEnum.ONLY.getName());
						obj.set("prop1",mc.isProp());
						obj.set("var1",mc.isVariable());
						obj.set("remove1",mc.getRemoveBoolean());
					});
			// Cached so the next bizDataMemberSelect can pass the range back and a later change of
			// "selectmems" can recompute without reopening the picker.
			getPageCache().put("bizDataSelectMemberRange" ,SerializationUtils.serializeToBase64(memberConditions));

			loadReplaceEntryData(memberConditions);
		}
	}

	/**
	 *
	 * @return 业务数据表选择的范围成员
	 */
	private List<MemberCondition> getBizDataSelectMemberRange(){
		String base64String = getPageCache().get("bizDataSelectMemberRange");
		// With nothing cached an immutable empty list is returned; callers only read it.
		if (base64String != null) {
			return (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(base64String);
		}
		return Collections.emptyList();
	}

	/**
	 * 加载成员替换后数据
	 * @param memberConditions 选范围数据
	 */
	private void loadReplaceEntryData(List<MemberCondition> memberConditions) {

		String dimNum = getModelCache().getDimension(getDimensionId()).getDimNum();
		SimpleObject bizDataInfo = new SimpleObject(0L, "test", "test");
		MemberConditionReplaceService replaceService = new MemberConditionReplaceService(null,getModelCache());
		List<MemberCondition> replace = replaceService.replace("test",bizDataInfo,
				dimNum, getViewId(), memberConditions, getSelectMembers());

		// A null result clears the replace grid, so rows from an earlier computation are not left
		// on screen.
		if (replace == null) {
			getModel().deleteEntryData("replaceentry");
			return;
		}

		// One row per replaced condition, with the same mapping as orgentry but into the columns
		// ending in 2.
		reloadEntryData("replaceentry", replace.size(),
				(IEntryDataOperator.ForObject op)->{
					MemberCondition mc = replace.get(op.getForIndex());
					DynamicObject obj = op.getForRowObjet();

					obj.set("number2",mc.getNumber());
					obj.set("name2",mc.getName());
					RangeEnum rangeByVal = RangeEnum.getRangeByVal(mc.getRange());
					obj.set("range2",rangeByVal!=null?rangeByVal.getName(): RangeEnum.ONLY.getName());
					obj.set("prop2",mc.isProp());
					obj.set("var2",mc.isVariable());
					obj.set("remove2",mc.getRemoveBoolean());
				});
	}

	/**
	 * 获取选择的成员
	 * @return 成员集合
	 */
	private Set<Member> getSelectMembers() {
		// Each cached ID is expanded with RangeEnum.ALL and all results are pooled in one set;
		// with no cached selection the set stays empty.
		Set<Member> memberSet = new HashSet<>(16);
		String base64String = getPageCache().get("selectMemberIds");
		if (base64String != null) {
			String dimNum = getModelCache().getDimension(getDimensionId()).getNumber();
			List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(base64String);
			for (Long id : ids) {
				memberSet.addAll(getModelCache().getMember(dimNum, getViewId(),
						id, RangeEnum.ALL.getIndex()));
			}
		}
		return memberSet;
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// The setValue calls below run inside beginInit and endInit so they do not fire
		// propertyChanged again; updateView then pushes the cleared values to the page.
		getModel().beginInit();
		// The resets cascade: model clears dimension and everything below it, dimension clears
		// view and below, and view clears the member selection, both caches and both entries.
		if ("model".equals(name)) {
			getModel().setValue("dimension",null);
			getModel().setValue("view",null);
			getModel().setValue("selectmems",null);
			getPageCache().remove("selectMemberIds");
			getModel().deleteEntryData("orgentry");
			getModel().deleteEntryData("replaceentry");
			getPageCache().remove("bizDataSelectMemberRange");
		} else if ("dimension".equals(name)) {
			getModel().setValue("view",null);
			getModel().setValue("selectmems",null);
			getPageCache().remove("selectMemberIds");
			getModel().deleteEntryData("orgentry");
			getModel().deleteEntryData("replaceentry");
			getPageCache().remove("bizDataSelectMemberRange");
		} else if ("view".equals(name)) {
			getModel().setValue("selectmems",null);
			getPageCache().remove("selectMemberIds");
			getModel().deleteEntryData("orgentry");
			getModel().deleteEntryData("replaceentry");
			getPageCache().remove("bizDataSelectMemberRange");
		} else if ("selectmems".equals(name)) {
			// 调整成员 需要重新计算
			// 加载成员替换后数据
			loadReplaceEntryData(getBizDataSelectMemberRange());
		}
		getModel().endInit();
		getView().updateView();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String name = event.getProperty().getName();
		if ("dimension".equals(name)) {
			// With no model chosen getModelId gives 0L, and the filter compares against that
			// value.
			event.addCustomQFilter(new QFilter("model","=",getModelId()));
		} else if ("view".equals(name)) {
			event.addCustomQFilter(new QFilter("dimension","=",getDimensionId()));
		}
	}


	/**
	 * Returns 0L when no view is chosen; the checks above pass this value to IDUtils.isNull.
	 */
	public Long getViewId() {
		Object value = getModel().getValue("view");
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return 0L;
	}
    /**
     * 获得维度ID
     * @return 维度id
     */
    public Long getDimensionId() {
		Object value = getModel().getValue("dimension");
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return 0L;
	}

	public Long getModelId() {
		Object value = getModel().getValue("model");
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return 0L;
	}

	public IModelCacheHelper getModelCache() {
		// The cache is looked up for the current model on every call, so it follows a change of
		// the model field.
		return ModelCacheContext.getOrCreate(getModelId());
	}
}
