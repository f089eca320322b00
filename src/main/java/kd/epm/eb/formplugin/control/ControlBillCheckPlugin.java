/*
 * Edits a control rule that ties an application, a bill and that bill's time and operator fields
 * to a filter condition built in a filter grid. The selected bill's number supplies the grid's
 * entity and restricts the time and operator F7 lists. Changing the application clears the bill,
 * and changing the bill clears the grid and both dependent fields. On binding, the grid is
 * restored from the JSON kept in the condition field. On save, the code checks number and name,
 * requires a Date-typed filter row, and writes the serialized condition back with a length cap.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class ControlBillCheckPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	public static final Log logger = LogFactory.getLog(ControlBillCheckPlugin.class);
	private static final String CONDITION = "condition";
	private static final String FILTER_GRIDAP = "filtergridap";
	/**
	 * Upper bound on the JSON length of the serialized filter condition checked in
	 * beforeDoOperation; longer conditions abort the save.
	 */
	private static final int CONDITION_MAX_LENGTH = 2000;
	private static final String OPER_SAVE = "save";
	private static final String APPLICATION = "application";
	private static final String BILL = "bill";


	private static final String TIMEFIELD = "timefield";
	private static final String OPERATORFIELD = "operatorfield";


	/**
	 * All three F7 fields route to beforeF7Select, which tells them apart by control key.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit edit = this.getView().getControl(BILL);

		edit.addBeforeF7SelectListener(this);

		edit = this.getView().getControl(TIMEFIELD);
		edit.addBeforeF7SelectListener(this);

		edit = this.getView().getControl(OPERATORFIELD);
		edit.addBeforeF7SelectListener(this);
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object iscopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
		// Application and bill stay editable only on a fresh new record; copies and existing
		// records lock them, since the stored condition depends on the bill's entity.
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && iscopy == null) {
			this.getView().setEnable(Boolean.TRUE, APPLICATION, BILL);
		} else {
			this.getView().setEnable(Boolean.FALSE, APPLICATION, BILL);
		}

		FilterGrid filterGrid = this.getView().getControl(FILTER_GRIDAP);
		// getEntityNumber returns null when no bill is chosen yet, so the grid may get a null
		// entity here.
		filterGrid.setEntityNumber(this.getEntityNumber());
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
		String key = source.getKey();
		switch (key) {
			case BILL:
				// Bill choices are limited to children of the chosen application; with no
				// application, getF7FilterId cancels the lookup and the filter uses 0.
				Long applicationid = getF7FilterId(beforeF7SelectEvent, APPLICATION);
				addF7Filter(beforeF7SelectEvent, new QFilter("parent", "=", applicationid));
				break;
			case TIMEFIELD:
				Long businessModelId = getF7FilterId(beforeF7SelectEvent, BILL);
				// Time fields must belong to the chosen bill, be of PERIOD type, and have a number
				// without a dot, e.g. "bizdate" qualifies but "entry.bizdate" does not.
				addF7Filter(beforeF7SelectEvent, new QFilter("bizunitid", "=", businessModelId).and("type", "=", BillFieldTypeEmum.PERIOD.getNumber())
						.and("number", "not like", "%.%"));
				break;
			case OPERATORFIELD:
				businessModelId = getF7FilterId(beforeF7SelectEvent, BILL);
				// Operator fields accept either of the two operation types of the chosen bill.
				addF7Filter(beforeF7SelectEvent, new QFilter("bizunitid", "=", businessModelId).and("type", "in",
						Sets.newHashSet(BillFieldTypeEmum.TAKEOPERATION.getNumber(), BillFieldTypeEmum.RUNOPERATION.getNumber())));
				break;
		}
	}

	// 根据关联字段获取过滤id
	public Long getF7FilterId(BeforeF7SelectEvent e, String field) {
		// Reads the id of the basedata chosen in the given field; when that field is empty it
		// shows a "please select" tip naming the field, cancels the F7 event and returns 0L.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(field);
		if (dataEntity != null) {
			Object o = dataEntity.get(property.getName());
			if (o != null) {
				DynamicObject dynamicObject = (DynamicObject) o;
				return dynamicObject.getLong("id");
			} else {
				this.getView().showTipNotification(
						ResManager.loadResFormat("请先选择%1", "AbstractBasePlugin_3", "epm-eb-formplugin", property.getDisplayName().toString()));
				e.setCancel(true);
			}
		} else {
			this.getView()
					.showTipNotification(ResManager.loadResFormat("不包含字段%1，请检查。", "AbstractBasePlugin_4", "epm-eb-formplugin", field));
			e.setCancel(true);
		}
		return 0L;
	}

	public void addF7Filter(BeforeF7SelectEvent e, QFilter qFilter) {
		this.addF7Filters(e, Lists.newArrayList(qFilter));
	}

	/**
	 * Appends the new filters to any already on the list parameter instead of replacing them; a
	 * null event is ignored.
	 */
	public void addF7Filters(BeforeF7SelectEvent e, List<QFilter> filters) {
		if (e == null) {
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		if (qFilters == null) {
			qFilters = new ArrayList<>(16);
		}
		if (filters != null) {
			qFilters.addAll(filters);
		}

		// The merged list is wrapped in a new ListFilterParameter and set back, turning off the
		// approved and used switches before the parameter and event are passed to
		// NewF7Utils.dealSelectRows.
		showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
		showParameter.setShowApproved(false);
		showParameter.setShowUsed(false);
		NewF7Utils.dealSelectRows(showParameter, e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FilterGrid filterGrid = this.getView().getControl(FILTER_GRIDAP);
		String entitynumber = this.getEntityNumber();
		if (entitynumber != null) {
			filterGrid.setEntityNumber(entitynumber);
		}
		// The grid can only be edited once a bill supplies its entity.
		this.getView().setEnable(entitynumber != null, FILTER_GRIDAP);
		// 设置 原条件


		String filterObj = this.getModel().getValue(CONDITION) == null ? "" : this.getModel().getValue(CONDITION).toString();
		FilterCondition filterCondition = null;
		// A saved JSON condition wins; without one, any rows left in the grid's current state are
		// cleared so no stale rows show, and the emptied condition is set back. If neither
		// applies, the grid gets null.
		if (StringUtils.isNotEmpty(filterObj)) {
			filterCondition = SerializationUtils.fromJsonString(filterObj, FilterCondition.class);
		} else if (filterGrid.getFilterGridState() != null && filterGrid.getFilterGridState().getFilterCondition() != null && CollectionUtils.isNotEmpty(filterGrid.getFilterGridState().getFilterCondition().getFilterRow())) {
			filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			filterCondition.getFilterRow().clear();
		}
		filterGrid.SetValue(filterCondition);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case BILL:
				// A new bill means a new entity, so the old filter rows and field picks no longer
				// apply.
				resetFilter(this.getEntityNumber());
				break;
			case APPLICATION:
				// The old bill belongs to the previous application and is cleared to keep the pair
				// consistent.
				this.getModel().setValue(BILL, null);
				break;
		}
	}

	private void resetFilter(String entitynumber) {
		FilterGrid filterGrid = this.getView().getControl(FILTER_GRIDAP);
		FilterCondition filterCondition = this.getFilterCondition();
		if (filterCondition != null && filterCondition.getFilterRow() != null) {
			filterCondition.getFilterRow().clear();
		}
		filterGrid.SetValue(filterCondition);
		// Without a bill the grid gets an empty column list in place of an entity, then is
		// rebound.
		if (entitynumber != null) {
			filterGrid.setEntityNumber(entitynumber);
		} else {
			filterGrid.setFieldColumns(new ArrayList<>(1));
		}
		filterGrid.bindData(null);

		this.getView().setEnable(entitynumber != null, FILTER_GRIDAP);


		// Time and operator fields were chosen from the old bill's fields, so they are emptied to
		// match.
		this.getModel().setValue(TIMEFIELD, null);
		this.getModel().setValue(OPERATORFIELD, null);
		this.getView().updateView();
	}

	private String getEntityNumber() {
		DynamicObject billObj = (DynamicObject) this.getModel().getValue(BILL);
		// The bill's number doubles as the entity number used by the filter grid and the metadata
		// lookup on save.
		return billObj == null ? null : billObj.getString("number");
	}

	/**
	 * Empty body: this form performs no extra permission check through this hook.
	 */
	@Override
	public void doEBCheckPermission(Long modelId, Long userId, String appId, String entityNumber, String permItemId, String permItemDesc) {

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// Only the save operation is checked. A failed validate marks the operation cancelled
		// while the later steps still run; a missing number cancels and returns at once.
		if (OPER_SAVE.equals(operate.getOperateKey())) {
			boolean validate = this.validate();
			if (!validate) {
				args.setCancel(true);
			}

			Object number = this.getModel().getValue("number");
			if (number == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“编码或名称”。", "ControlBillCheckPlugin_1", "epm-eb-formplugin"));
				args.setCancel(true);
				return;
			}
			// A non-empty message from NumberCheckUtils means the number breaks the coding rule
			// and the save is stopped with that message.
			String tips = NumberCheckUtils.checkNumberRule(number.toString());
			if (StringUtils.isNotEmpty(tips)) {
				throw new KDBizException(tips);
			}
			FilterCondition filterCondition = this.getFilterCondition();

			String condition = null;
			if (filterCondition != null && filterCondition.getFilterRow() != null) {
				boolean hasTimeFilter = false;
				if (filterCondition.getFilterRow() != null) {
					// Each filter row's field name is resolved against the bill's entity metadata;
					// the scan stops at the first property whose type is assignable from Date.
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
					for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
						String fieldName = filterRow.getFieldName();
						IDataEntityProperty prop = BgRegisterUtils.getField(mainEntityType, fieldName, null);
						if (prop != null && prop.getPropertyType().isAssignableFrom(Date.class)) {
							hasTimeFilter = true;
							break;
						}
					}
				}
				// A condition with rows but no date field is rejected, e.g. rows on only an amount
				// and an org fail here.
				if (!hasTimeFilter) {
					throw new KDBizException(ResManager.loadKDString("规则条件必须包含时间过滤条件。", "ControlBillCheckPlugin_5", "epm-eb-formplugin"));
				}


				// The check is on the full JSON text, so many rows or long values can exceed 2000
				// characters even with few conditions.
				condition = SerializationUtils.toJsonString(filterCondition);
				if (condition.length() > CONDITION_MAX_LENGTH) {
					throw new KDBizException(ResManager.loadKDString("规则条件超出限制长度，请重新设置。", "ControlBillCheckPlugin_2", "epm-eb-formplugin"));
				}
			}
			// When the grid has no condition or no row list, null is stored, clearing any earlier
			// condition.
			this.getModel().setValue(CONDITION, condition);

			// An empty timedvalue is filled with 300 on every save.
			if (this.getModel().getValue("timedvalue") == null) {
				this.getModel().setValue("timedvalue", 300);
			}
		}
	}

	private FilterCondition getFilterCondition() {
		FilterGrid filterGrid = this.getView().getControl(FILTER_GRIDAP);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		return filterCondition;
	}

	private boolean validate() {
		boolean result = true;
		IDataModel model = getModel();
		Object value = model.getValue("number");
		Object name = model.getValue("name");
		if (Objects.nonNull(value)) {
			// The regex needs every character to be in the CJK range, so "编码" is rejected while
			// "A编码" passes this check.
			if (value.toString().matches("[\u4E00-\u9FA5]+")) {
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("编码不允许输入中文。", "ControlBillCheckPlugin_0", "epm-eb-formplugin"));

			} else {
				// A number that is blank after trimming, or an empty name, is reported; these
				// checks run only when a number is present.
				if (StringUtils.isEmpty(value.toString().trim()) || StringUtils.isEmpty(name.toString())) {
					result = false;
					this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“编码或名称”。", "ControlBillCheckPlugin_1", "epm-eb-formplugin"));
				}
			}
		}

		return result;
	}

	public boolean triggerPropChange() {
		return true;
	}

	@Override
	public boolean isCheckModel() {
		return false;
	}

}
