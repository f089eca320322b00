/*
 * Locks down the member edit form when the member being edited is a preset one. It reads the
 * dimension number and member source from the form's custom parameters. It decides whether the
 * source means preset with one of two source enums, chosen by dimension and application type. It
 * then disables a field list specific to that dimension and hides the custom property panels, or
 * for Metric a flex panel. Entity, Account and BudgetPeriod members are left untouched.
 */
package kd.epm.eb.formplugin.utils;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 成员维度编辑工具类
 */
public class MemberEditUtils {


	/**
	 * 预置成员锁定需特殊处理的字段
	 * @param view
	 */
	public static void hideWhenPresetMember(IFormView view) {
		// ObjUtils.getString turns the raw custom parameter into a string, which is compared below
		// against the system dimension numbers.
		String dimensionNumber = ObjUtils.getString(view.getFormShowParameter().getCustomParam("dimensionNumber"));
		// Entity, Account and BudgetPeriod return before the application lookup, so nothing on
		// their forms is locked here even for preset members.
		if(SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)){
			return;
		}
		if(SysDimensionEnum.Account.getNumber().equals(dimensionNumber)){
			return;
		}
		if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)){
			return;
		}
		// The application index decides which source enum interprets membersource below;
		// ModelUtil.queryApp is reached only for dimensions past the early returns.
		String appIndex = ModelUtil.queryApp(view).getIndex();
		String membersource = ObjUtils.getString(view.getFormShowParameter().getCustomParam("membersource"));
		boolean isPreset;
		// Dimensions listed in View.NoViewDimNums, or any dimension in an EB application, read
		// membersource through MemberSourceEnum; otherwise ViewMemberSourceEnum is used, and in
		// both branches isPreset is true only when the lookup returns that enum's PRESET constant.
		if (View.NoViewDimNums.contains(dimensionNumber) || ApplicationTypeEnum.EB.getIndex().equals(appIndex)) {
			//EB MemberSourceEnum
			MemberSourceEnum memberSourceEnum = MemberSourceEnum.getByIndex(membersource);
			// Any lookup result other than PRESET leaves isPreset false, and then no field on the
			// form is touched.
			isPreset = MemberSourceEnum.PRESET == memberSourceEnum;
		} else {
			//EPM ViewMemberSourceEnum
			ViewMemberSourceEnum viewMemberSourceEnum = ViewMemberSourceEnum.getEnumByIndex(membersource);
			isPreset = ViewMemberSourceEnum.PRESET == viewMemberSourceEnum;
		}

		// Each branch disables number, shownumber and the disable fields, plus fields particular
		// to that dimension; for example a preset Version member also loses parent, aggoprt and
		// vtype, while a preset ChangeType member also loses isperioddistribution and
		// showchildren.
		if(isPreset) {
			if(SysDimensionEnum.Version.getNumber().equals(dimensionNumber)) {
				view.setEnable(Boolean.FALSE, new String[] {"number","shownumber","parent","aggoprt","vtype","disable","disabler","disabledate"});
				view.setVisible(Boolean.FALSE,new String[]{"customproperty","customproperty_v2"});
			}else if(SysDimensionEnum.Currency.getNumber().equals(dimensionNumber)) {
				view.setEnable(Boolean.FALSE, new String[] {"number","shownumber","parent","aggoprt","disable","disabler","disabledate"});
				view.setVisible(Boolean.FALSE,new String[]{"customproperty","customproperty_v2"});
			}else if(SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)) {
				view.setEnable(Boolean.FALSE, new String[] {"number","shownumber","parent","aggoprt","disable","disabler","disabledate", "isdatacollect","use"});
				view.setVisible(Boolean.FALSE,new String[]{"customproperty","customproperty_v2"});
			}else if(SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)) {
				view.setEnable(Boolean.FALSE, new String[] {"number","shownumber","parent","aggoprt","disable","disabler","disabledate","isperioddistribution","showchildren"});
				view.setVisible(Boolean.FALSE,new String[]{"customproperty","customproperty_v2"});
			} else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
				view.setEnable(Boolean.FALSE, new String[] {"number","shownumber","parent","aggoprt","disable","disabler","disabledate","showchildren"});
				view.setVisible(Boolean.FALSE,new String[]{"customproperty","customproperty_v2"});
			} else if(SysDimensionEnum.DataType.getNumber().equals(dimensionNumber)) {
				view.setEnable(Boolean.FALSE, new String[] {"number","shownumber","parent","bizmodel","aggoprt","disable","disabler","disabledate"});
				// DataType additionally locks dataversion and datestart in a second call, which
				// has the same effect as one combined list.
				view.setEnable(Boolean.FALSE, new String[] {"dataversion","datestart"});
				view.setVisible(Boolean.FALSE,new String[]{"customproperty","customproperty_v2"});
			}else if(SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
				// Metric's list has no parent or aggoprt, and it hides flexpanelap1 instead of the
				// custom property panels.
				view.setEnable(Boolean.FALSE, new String[] {"number","shownumber","use","datatype","decimalnum","isagg",
						"comparemetric","disable","disabler","disabledate","calcrule","storagenodetail","showbyf7","selmulti"});
				view.setVisible(Boolean.FALSE,new String[]{"flexpanelap1"});
			}else {
				// Any dimension not matched above falls back to a general list that also locks
				// datatype and showchildren.
				view.setEnable(Boolean.FALSE, new String[] {"number","shownumber","parent","aggoprt","datatype","disable","disabler","disabledate","showchildren"});
				view.setVisible(Boolean.FALSE,new String[]{"customproperty","customproperty_v2"});
			}
		}
	}
}
