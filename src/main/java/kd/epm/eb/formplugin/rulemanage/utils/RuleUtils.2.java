package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleUtils {

	/**
	 * Returns true only when problems were found and an alert was shown; with a null view it never
	 * alerts and always returns false, even if problems exist.
	 */
	public static boolean checkExistErrorBoolean(Long modelIdLong, IFormView formView) {

		// Rules of type '1' are left out here, and the subquery below uses the same filter, so
		// formula rows always match the rule map keyed by id.
		Map<String, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
				.field("fid", "fperiodoffset", "fusescope", "fnumber", "fbizctrlrangeid", "fmodel")
				.whereAppend("fmodel", "= ?", "and", "fruletype<> '1'").paramNumber(modelIdLong).toStringRowMap("fid");
		List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
				.field("fruleid", "fmemberkey", "fdimenstionjsonfix")
				.whereAppend("fruleid", "in", "(", "select", "fid", "from", "t_eb_bizruleset", "where", "fmodel", "= ?",
						"and", "fruletype", "<> '1')")
				.paramNumber(modelIdLong).toRowList();
		Map<String, RuleErrorPojo> ruleErrorPojoMap = getRuleErrorPojoMap(ebBizrulesetMap, ebBizruleformulaaccList);
		List<String> tipNotificationStringList = getTipNotificationStringList(ruleErrorPojoMap);
		if (!CollectionUtils.isEmpty(tipNotificationStringList) && formView != null) {
			DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
			dynamicAlertPojo.setTitleString(ResManager.loadKDString("维度及维度成员检测结果", "RuleManageQueryOp_9", "epm-eb-formplugin"));
			dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
			dynamicAlertPojo.setOperationTypeString("know");
			DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
			return true;
		}
		return false;
	}

	public static void openRule(IFormView formView, OpenRulePojo openRulePojo) {

		if (ObjUtils.notNullOrZero(openRulePojo.getBusinessModelIdLong())) {
			List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance()
					.getDataSetIdByBizModelId(openRulePojo.getBusinessModelIdLong());
			if (CollectionUtils.isEmpty(dataSetIdLongList)) {
				throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin"));
			}
		}
		// Only a model whose account dimension root exists but has no children is refused; a
		// missing model id or a missing account root lets the open go ahead.
		LambdaUtils.run(() -> {
			if (ObjUtils.nullOrZero(openRulePojo.getModelIdLong())) {
				return;
			}
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRulePojo.getModelIdLong());
			Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					SysDimensionEnum.Account.getNumber());
			if (accountMember == null) {
				return;
			}
			List<Member> accountChildrenMemberList = accountMember.getChildren();
			if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
				throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员。", "RuleManagePlugin2_116", "epm-eb-formplugin"));
			}
		});

		// NEW and PREVIEW need no existing rules; every other type needs between 1 and 50 selected
		// rule ids, all of which must exist.
		if (!StringUtils.equalsAny(openRulePojo.getTypeString(), OpenRulePojoTypeEnum.NEW.name(),
				OpenRulePojoTypeEnum.PREVIEW.name())) {
			if (CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())) {
				throw new KDBizException(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
			}
			if (openRulePojo.getRuleIdLongList().size() > 50) {
				throw new KDBizException(ResManager.loadKDString("请选择不超过50条规则。", "BizRuleGroupListPlugin2_46", "epm-eb-formplugin"));
			}

			List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
					.field("fid", "fnumber", "frulebatch").whereIn("fid", openRulePojo.getRuleIdLongList()).toRowList();
			// Rules are loaded by id, so two selected ids can share one number; the editor is
			// opened per rule number, so duplicates are rejected before anything is shown.
			Set<String> moreThanOneRuleNumberStringSet = ebBizrulesetList.stream()
					.collect(Collectors.groupingBy(EbBizruleset::getNumberString)).entrySet().stream()
					.filter(item -> item.getValue().size() > 1).map(item -> item.getKey()).collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(moreThanOneRuleNumberStringSet)) {
				throw new KDBizException(ResManager.loadResFormat("存在多个编码为%1的规则。", "RuleManagePlugin3_35", "epm-eb-formplugin",
						StrUtils.join(",", moreThanOneRuleNumberStringSet)));
			}
			Set<Long> existRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong)
					.collect(Collectors.toSet());
			// Ids that were selected but returned no row, e.g. selecting ids 1, 2 and 3 when only
			// 1 and 3 exist leaves 2 in this collection and stops the open.
			Collection<Long> subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(),
					existRuleIdLongSet);
			if (CollectionUtils.isNotEmpty(subtractCollection)) {
				throw new KDBizException(ResManager.loadResFormat("业务规则“%1”不存在。", "RuleManagePlugin3_9",
						"epm-eb-formplugin", StrUtils.join(",", subtractCollection)));
			}
			// A selection that mixes batch-generated rules with ordinary ones is refused; if every
			// selected rule has a nonzero rule batch, the type is switched to RULE_BATCH, which
			// also decides the caption set below.
			LambdaUtils.run(() -> {
				Pair<List<EbBizruleset>, List<EbBizruleset>> matchedAndNotMatchedListPair = LambdaUtils
						.getMatchedAndNotMatchedListPair(ebBizrulesetList,
								item -> ObjUtils.notNullOrZero(item.getRulebatchLong()));
				List<EbBizruleset> ruleBatchEbBizrulesetList = matchedAndNotMatchedListPair.getLeft();
				if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
					return;
				}
				if (CollectionUtils.isNotEmpty(matchedAndNotMatchedListPair.getRight())) {
					String messageString = ruleBatchEbBizrulesetList.stream().map(EbBizruleset::getNumberString)
							.collect(Collectors.joining(","));
					throw new KDBizException(ResManager.loadResFormat("请单独打开批量生成的规则“%1”。", "RuleManagePlugin3_43",
							"epm-eb-formplugin", messageString));
				}
				// This overwrites the caller's type, so a batch rule requested for EDIT or
				// READ_ONLY still opens with the batch caption.
				openRulePojo.setTypeString(OpenRulePojoTypeEnum.RULE_BATCH.name());
			});
		}

		// The whole pojo goes to the opened form as JSON under its class name, so any change made
		// above, such as the batch type, reaches the editor.
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "eb_rulemanage5");
		openParameter.put(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));

		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
		IFormView parentView = formView.getParentView();
		// Without a parent view an empty parent page id is sent rather than null.
		showParameter.setParentPageId(parentView == null ? "" : parentView.getPageId());
		// A fresh page id on every call means opening the same rules twice gives two separate
		// tabs.
		showParameter.setPageId(StrUtils.getSimpleUuidIdString());
		showParameter.setStatus(OperationStatus.EDIT);
		// An unknown or empty show type falls back to a main new tab page.
		ShowType showType = EnumUtils.getEnum(ShowType.class, openRulePojo.getShowTypeString());
		if (showType == null) {
			showType = ShowType.MainNewTabPage;
		}
		showParameter.getOpenStyle().setShowType(showType);
		LambdaUtils.run(() -> {
			if (OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())) {
				showParameter.setCaption(
						ResManager.loadKDString("业务规则-预览", "BizRuleGroupListPlugin2_51", "epm-eb-formplugin"));
			} else if (OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())
					|| OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())) {
				showParameter
						.setCaption(ResManager.loadKDString("业务规则-新增", "BizRuleGroupListPlugin2_2", "epm-eb-formplugin"));
			} else if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
				showParameter
						.setCaption(ResManager.loadKDString("业务规则-编辑", "BizRuleGroupListPlugin2_44", "epm-eb-formplugin"));
			} else if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
				showParameter.setCaption(
						ResManager.loadKDString("业务规则-批量生成的规则", "BizRuleGroupListPlugin2_50", "epm-eb-formplugin"));
			} else if (OpenRulePojoTypeEnum.READ_ONLY.name().equals(openRulePojo.getTypeString())
					|| Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
				showParameter
						.setCaption(ResManager.loadKDString("业务规则-只读模式", "BizRuleGroupListPlugin2_52", "epm-eb-formplugin"));
			} else {
				showParameter
						.setCaption(ResManager.loadKDString("业务规则-修改", "BizRuleGroupListPlugin2_42", "epm-eb-formplugin"));
			}
		});
		// The calling view's own page id is passed as a custom parameter, apart from the parent
		// page id set above.
		showParameter.setCustomParam("parentpageid", formView.getPageId());
		formView.showForm(showParameter);
	}
}
