/*
 * Handles toolbar commands from the rule management custom control: add, delete and copy a rule
 * row, and open or apply the non-leaf storage dimension setting. Each row command parses the
 * current ModelPojo from the event arguments and edits its list of RuleManageRowPojo rows and its
 * focus ID. It caches the focused rule's ID and number through BgmdMainSubControlHelper and pushes
 * the whole pojo back to the control with updateModelPojo. showNotLeafStoreDim stores the raw
 * event arguments in the page cache under eventArgsString before opening a dimension picker.
 * backShowNotLeafStoreDim runs afterwards, reads them back, applies the picked dimensions and
 * removes the entry.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BizRuleConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleButtonJsAction extends RuleJsAction {

	private static final Log log = LogFactory.getLog(RuleButtonJsAction.class);

	public RuleButtonJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
		super(plugin, args);
	}

	public RuleButtonJsAction() {
		super();
	}

	public void newRule() {
		ModelPojo modelPojo = getModelPojo();

		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if (ruleManageRowPojoList == null) {
			ruleManageRowPojoList = new ArrayList<>(16);
			modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
		}

		// The new row takes the plugin's model and business-control-range IDs and the account
		// dimension number.
		RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(getModelId(),
				getBizCtrlRangeId(),
				SysDimensionEnum.Account.getNumber());

		// The row is appended, so the focus set next lands on the last row.
		modelPojo.getRuleManageRowPojoList().add(emptyRuleManageRowPojo);

		// focus最后一条
		modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());

		// 只有focus的时候才需要去cache focus的 业务规则ID 和 业务规则 编码，
		BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(emptyRuleManageRowPojo.getIdString(),
				emptyRuleManageRowPojo.getNumberString(),
				getPageCache());

		// The control sees no change until the edited pojo is pushed back here.
		RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
	}


	public void delRule() {
		ModelPojo modelPojo = getModelPojo();

		// 获取focus的业务规则
		RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
		if (ruleManageRowPojo == null) {
			return;
		}
		// Read-only rules are refused with a tip showing the rule number, before any service check
		// runs.
		if(Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
			getView().showTipNotification(ResManager.loadResFormat("无法删除只读模式的%1规则。","RuleManagePlugin3_7", "epm-eb-formplugin",
					new Object[]{ruleManageRowPojo.getNumberString()} ));
			return;
		}
		RuleCachePojo ruleCachePojo = CacheUtils.get(getPlugin().getPageCache(), RuleCachePojo.class);
		// 校验控制规则是否可删除
		if (ruleCachePojo != null) {
			// Runs only when a RuleCachePojo is cached on the page; it is given this rule's number
			// and the cached control rule numbers.
			ErpRuleBusinessService.getInstance().checkDeleteControlRule(
					Lists.newArrayList(ruleManageRowPojo.getNumberString()),
					ruleCachePojo.getControlRuleNumberStringSet());
		}

		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

		//判断规则是否被引用
		CheckQuote checkQuote = QuoteBuilder.build(modelIdLong, 0L, Sets.newHashSet(Long.parseLong(ruleManageRowPojo.getIdString())), MemberTypeEnum.RULE);
		QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
		if (check.isHasQuote()) {
			this.getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除。", "DimDeleteAction_1", "epm-eb-formplugin", new Object[0]), check.getMsg(), MessageTypes.Default);
			return;
		}

		if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
			return;
		}
		// 删除
		ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		Integer targetRuleManageRowPojoIndexInt = null;
		List<RuleManageRowPojo> newRuleManageRowPojoList = new ArrayList<>(16);
		int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();
		// Copies every row except the focused one and records the focused row's index. Rows match
		// by ID string, so with duplicate IDs all matches are dropped and the last index is kept.
		for (int i = 0; i < ruleManageRowPojoListSizeInt; i++) {
			RuleManageRowPojo itemRuleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo.getIdString().equals(itemRuleManageRowPojo.getIdString())) {
				targetRuleManageRowPojoIndexInt = i;
			} else {
				newRuleManageRowPojoList.add(itemRuleManageRowPojo);
			}
		}
		ruleManageRowPojoList = newRuleManageRowPojoList;
		// Deleting the only row would leave an empty list, so a fresh empty row is added and
		// focused in its place. It is built from the deleted row's model, business model and
		// dimension.
		if (CollectionUtils.isEmpty(newRuleManageRowPojoList)) {
			RuleManageRowPojo emptyRuleManageRowPojo =
					RuleJsUtils.getEmptyRuleManageRowPojo(modelIdLong,
							ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()),
							ruleManageRowPojo.getDimensionNumberString());
			ruleManageRowPojoList.add(emptyRuleManageRowPojo);
			// focus新建
			modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());

			// 只有focus的时候才需要去cache focus的 业务规则ID 和 业务规则 编码)，
			BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(emptyRuleManageRowPojo.getIdString(),
					emptyRuleManageRowPojo.getNumberString(),
					getPageCache());

		} else {
			// Focus moves to the row before the deleted one, or to the new first row when the
			// first was deleted. For example, deleting B from [A, B, C] focuses A, and deleting A
			// focuses B. If no row matched, focus is left as it was.
			if (targetRuleManageRowPojoIndexInt != null) {
				// focus相邻的一条
				if (targetRuleManageRowPojoIndexInt == 0) {
					modelPojo.setFocusIdString(ruleManageRowPojoList.get(0).getIdString());

					// 只有focus的时候才需要去cache focus的 业务规则ID 和 业务规则 编码)，
					BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleManageRowPojoList.get(0).getIdString(),
							ruleManageRowPojoList.get(0).getNumberString(),
							getPageCache());
				} else {
					modelPojo.setFocusIdString(ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt - 1).getIdString());

					// 只有focus的时候才需要去cache focus的 业务规则ID 和 业务规则 编码
					BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt - 1).getIdString(),
							ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt - 1).getNumberString(),
							getPageCache());
				}
			}
		}

		// The removal was done on a new list, so it only takes effect once that list is stored in
		// the pojo here.
		modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
		RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
	}

	public void copyRule() {
		ModelPojo modelPojo = getModelPojo();
		RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
		if (ruleManageRowPojo == null) {
			return;
		}
		// The clone is appended at the end and focused under whatever ID RuleUtils gives it.
		RuleManageRowPojo copyRuleManageRowPojo = RuleUtils.getDeepCloneRuleManageRowPojo(ruleManageRowPojo);
		modelPojo.getRuleManageRowPojoList().add(copyRuleManageRowPojo);
		// focus
		modelPojo.setFocusIdString(copyRuleManageRowPojo.getIdString());

		// 只有focus的时候才需要去cache focus的 业务规则ID 和 业务规则 编码，
		BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(copyRuleManageRowPojo.getIdString(),
				copyRuleManageRowPojo.getNumberString(),
				getPageCache());

		RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
	}


    /**
     * 显示业务规则带非明细数据参照维度设置
     */
    public void showNotLeafStoreDim() {
        String eventArgsString = getArgs().getEventArgs();
        // Saved before any check so backShowNotLeafStoreDim can rebuild the rule and the model
        // pojo after the picker closes. The callback reads the ruleManageRowPojo and modelPojo
        // nodes.
        getPageCache().put("eventArgsString", eventArgsString);
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);

        RuleManageRowPojo ruleManageRowPojo =
                JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        // A missing or read-only rule returns without any message.
        if (ruleManageRowPojo == null || BooleanUtils.isTrue(ruleManageRowPojo.getReadOnlyBoolean())) {
            return;
        }

        String mainDimNum = ruleManageRowPojo.getDimensionNumberString();
        long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // 新建规则，没有公式
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            // A rule with no formulas is refused before the dataset lookup.
            throw new KDBizException(ResManager.loadKDString("请先添加规则。",
                    "RuleManagePlugin2_73",
                    "epm-eb-formplugin", new Object[]{}));
        }

        // 根据当前规则获取数据集ID
        Long datesetIdLong = RuleUtils.getDatesetIdLong(modelIdLong, ruleManageRowPojo);
        // An empty dataset ID stops here; the message asks for an account member in the rule's
        // scope.
        if (IDUtils.isEmptyLong(datesetIdLong)) {
            throw new KDBizException(ResManager.loadKDString("请在规则适用范围中选择科目成员。",
                    "RuleErrorInfo_91",
                    "epm-eb-formplugin", new Object[]{}));
        }

        // 获取目标维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(datesetIdLong);
        // Offers the dataset's dimensions minus the rule's main dimension and those listed in
        // BizRuleConstant.notInNotLeafStoreDims. For example, {Account, Entity, Period} with main
        // dimension Account leaves {Entity, Period}, unless the constant lists them.
        Set<String> dimNumSet = dimensions.stream()
                .map(BaseCache::getNumber)
                .filter(number -> !number.equals(mainDimNum) &&
                        !BizRuleConstant.notInNotLeafStoreDims.contains(number))
                .collect(Collectors.toSet());
        List<QFilter> qFilterList = new ArrayList<>(16);
        // Limits the picker to these dimension numbers within this model.
        qFilterList.add(new QFilter("model", "=", modelIdLong));
        qFilterList.add(new QFilter("number", "in", dimNumSet));

        RuleUtils.showEpmDimensionPage(getPlugin(),
                getView(),
                ruleManageRowPojo,
                dimensions,
                qFilterList);
    }

	/**
	 * 显示业务规则带非明细数据参照维度设置---回调
	 *
	 * @param closedCallBackEvent
	 */
	public void backShowNotLeafStoreDim(ClosedCallBackEvent closedCallBackEvent) {
		// 未返回数据时不处理
		Object returnData = closedCallBackEvent.getReturnData();
		// If nothing is returned, the rule is left unchanged and eventArgsString stays in the
		// cache.
		if (ObjectUtils.isEmpty(returnData)) {
			return;
		}

		// 打开弹窗时缓存的事件参数
		String eventArgsString = getPageCache().get("eventArgsString");
		if (StringUtils.isBlank(eventArgsString)) {
			return;
		}
		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		RuleManageRowPojo currentRuleManageRowPojo =
				JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
		ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

		// Finds the rule by ID inside the parsed model pojo, so the change lands in the pojo that
		// is pushed back, not in the separate currentRuleManageRowPojo.
		RuleManageRowPojo ruleManageRowPojo =
				RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
		if (ruleManageRowPojo == null) {
			return;
		}

		// The return data is cast to ListSelectedRowCollection, the picker's selected rows.
		RuleUtils.handleNotLeafStoreDims((ListSelectedRowCollection) returnData, ruleManageRowPojo);
		
		// The cache entry is cleared only after the selection has been applied.
		getPageCache().remove("eventArgsString");
		RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
	}



}
