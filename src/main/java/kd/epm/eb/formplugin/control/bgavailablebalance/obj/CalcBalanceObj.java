/*
 * Builds, from one flat input map, the figures and the period range for one budget
 * available-balance panel row. The constructor reads the account, model, current period,
 * coefficient and control type, then sorts prefixed amount entries into per-period maps or, when
 * grouped "extBg"/"extAc" entries exist, into maps keyed first by a dimension key without period
 * and data-type members and then by period. It then builds the column titles and picks the periods
 * to show from the control type. That step calls getAllPeriod and hasActual over the maps already
 * filled, so the maps must be populated first. Helpers parse "!"-joined keys whose segments read
 * "Dimension_member", and expand a month into its quarter, half-year or year.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

public class CalcBalanceObj{
	private static final Log log = LogFactory.getLog(CalcBalanceObj.class);
	/**
	 * Raw input map, replaced by the constructor argument. Read by key: "Account", "model",
	 * "Year"/"Period" or "BudgetPeriod", "setting", "definedDimMem", "hasActualPeriods", and
	 * amounts whose keys start with a data-type prefix.
	 */
	private Map<String, Object> calObj = new HashMap();
	private IModelCacheHelper modelCacheHelper;
	private String modelType;
	private List<String> title;
	private String account;
	private String userDefinedDimStr;
	private List<String> period = new ArrayList();
	private BigDecimal coefficient;
	private String controlType;
	private String currPeriod;
	/**
	 * Plain amount maps are keyed by period. They are filled only when the input has no grouped
	 * entries, and they never hold zero amounts because getAmount drops them.
	 */
	private Map<String, BigDecimal> budgetMap = new HashMap(16);
	private Map<String, BigDecimal> occupationMap = new HashMap(16);
	private Map<String, BigDecimal> executeMap = new HashMap(16);
	private Map<String, BigDecimal> budgetOccupation = new HashMap(16);
	private Map<String, BigDecimal> actualChanges = new HashMap(16);
	/**
	 * Grouped maps: the outer key comes from getPDCKey and the inner key is the period.
	 * LinkedHashMap keeps keys in the order they were first seen.
	 */
	private Map<String, Map<String, BigDecimal>> extBgMap = new LinkedHashMap(16);
	private Map<String, Map<String, BigDecimal>> extOccupationMap = new LinkedHashMap(16);
	private Map<String, Map<String, BigDecimal>> extExecuteMap = new LinkedHashMap(16);
	private Map<String, Map<String, BigDecimal>> extBudgetOccupation = new LinkedHashMap(16);
	private Map<String, Map<String, BigDecimal>> extActualChanges = new LinkedHashMap(16);
	/**
	 * Cache behind getAllPeriod, filled on the first call that finds any period.
	 */
	private Set<String> olapPeriods = new HashSet();
	/**
	 * Sorted copy of the input "hasActualPeriods" set; stays empty when that key is absent.
	 */
	private List<String> hasActualPeriods = new ArrayList();

	public Map<String, Object> getCalObj() {
		return this.calObj;
	}

	public List<String> getTitle() {
		return this.title;
	}

	public String getAccount() {
		return this.account;
	}

	public String getUserDefinedDimStr() {
		return this.userDefinedDimStr;
	}

	public List<String> getPeriod() {
		return this.period;
	}

	public BigDecimal getCoefficient() {
		// Falls back to 1.0 when unset; otherwise this is the setting value rounded to two places
		// by the constructor.
		if (this.coefficient == null) {
			return new BigDecimal("1.0");
		}
		return this.coefficient;
	}

	public String getControlType() {
		return this.controlType;
	}

	public String getCurrPeriod() {
		return this.currPeriod;
	}

	public Map<String, BigDecimal> getBudgetMap() {
		return this.budgetMap;
	}

	public Map<String, BigDecimal> getOccupationMap() {
		return this.occupationMap;
	}

	public Map<String, BigDecimal> getExecuteMap() {
		return this.executeMap;
	}

	public Map<String, Map<String, BigDecimal>> getExtBgMap() {
		return this.extBgMap;
	}

	public Map<String, Map<String, BigDecimal>> getExtOccupationMap() {
		return this.extOccupationMap;
	}

	public Map<String, Map<String, BigDecimal>> getExtExecuteMap() {
		return this.extExecuteMap;
	}

	public Map<String, Map<String, BigDecimal>> getExtBudgetOccupation() {return this.extBudgetOccupation;}

	public Map<String, Map<String, BigDecimal>> getExtActualChanges() {return this.extActualChanges;}

	public Map<String, BigDecimal> getBudgetOccupation() {
		return this.budgetOccupation;
	}

	public List<String> getHasActualPeriods() {
		return this.hasActualPeriods;
	}
	public Map<String, BigDecimal> getActualChanges() {return this.actualChanges;}
	public IModelCacheHelper getModelCacheHelper() {
		return this.modelCacheHelper;
	}

	public String getModelType() {
		return this.modelType;
	}

	public final Map<String, Object> getMap(String key) {
		// Unchecked cast; yields null when the key is missing.
		return (Map)this.calObj.get(key);
	}

	/**
	 * Steps run in a fixed order: amounts and grouped maps first, then titles, then periods,
	 * because period selection reads every amount map.
	 */
	public CalcBalanceObj(Map<String, Object> calObj) {
		this.calObj = calObj;
		// "Account", "model" and "setting" must be present, and "bgnumber" must be non-null; a
		// missing "bgname" gives an empty name.
		Map<String, Object> accountMap = getMap("Account");
		this
				.account = showAccount(accountMap
						.get("bgname") != null ? accountMap.get("bgname").toString() : "",
						accountMap.get("bgnumber").toString());

		Map<String, Object> model = getMap("model");
		Long modelId = (Long ) model.get("id");

		// Kept for userDefinedDim, which resolves member names through it.
		this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		DynamicObject model_new = ModelUtils.getModel(modelId);
		String reporttype = model_new.getString("reporttype");
		this.modelType = reporttype;
		// EB models build the period from the year and period members; other models use the single
		// budget-period member. periodMember, getPeriodName and getPeriodListByCurPeriod split
		// periods along the same two formats.
		if (ApplicationTypeEnum.EB.getIndex().equals(reporttype)) {
			Map<String, Object> yearMap = (HashMap<String, Object>) this.calObj.get("Year");
			Map<String, Object> periodMap = (HashMap<String, Object>) this.calObj.get("Period");
			this.currPeriod = yearMap.get("number") + "_" + periodMap.get("number");
		} else {
			Map<String, Object> budgetPeriodMap = (HashMap<String, Object>)this.calObj.get("BudgetPeriod");
			this.currPeriod = ((String)budgetPeriodMap.get("number"));
		}

		if (this.calObj.containsKey("hasActualPeriods")) {
			// The value must be a HashSet; it is sorted by natural string order.
			this.hasActualPeriods = ((List)((HashSet)this.calObj.get("hasActualPeriods"))
											.stream()
											.sorted()
											.collect(Collectors.toList()));
		}

		Map<String, Object> setting = getMap("setting");
		// HALF_UP rounds 1.005 to 1.01. A coefficient missing from the
		// setting fails here on the cast.
		this.coefficient = ((BigDecimal)setting.get("coefficient")).setScale(2, BigDecimal.ROUND_HALF_UP);
		this.controlType = ((String)setting.get("controltype"));

		// Plain maps are read only when both grouped sets are empty, so plain and grouped maps are
		// never both filled from the input.
		Map<String, BigDecimal> extBgMap = getAmount("extBg");
		Map<String, BigDecimal> extAcMap = getAmount("extAc");

		if ((extBgMap.isEmpty()) && (extAcMap.isEmpty())) {
			this.budgetMap = getAmount("budget");
			this.occupationMap = getAmount("occupation");
			this.executeMap = getAmount("execute");
			this.budgetOccupation = getAmount("budgetOccupation");
			this.actualChanges = getAmount("actualChanges");
		}

		log.info("extBgMap:" + JSONUtils.toString(extBgMap));
		String key;
		String pdcKey;
		String periodMember;
		String auditTrailNumber;

		// Each grouped budget entry is routed by its AuditTrail member. "BudgetOccupation" goes to
		// extBudgetOccupation; anything else, including a key with no AuditTrail segment, goes to
		// extBgMap. A later entry with the same dimension key and period overwrites the earlier
		// one.
		for (Map.Entry<String, BigDecimal> extBg : extBgMap.entrySet()) {
			key = extBg.getKey();
			BigDecimal v = extBg.getValue();
			pdcKey = getPDCKey(key);
			periodMember = periodMember(key);
			auditTrailNumber = getMemberByDimNumber(key, "AuditTrail");

			//预算占用
			if ("BudgetOccupation".equals(auditTrailNumber)) {
				// getOrDefault hands back a new, unregistered map when the key is absent, so the
				// put below is what stores it.
				Map<String, BigDecimal> map = this.extBudgetOccupation
						.getOrDefault(pdcKey, new LinkedHashMap());
				map.put(periodMember, v);
				this.extBudgetOccupation.put(pdcKey, map);
			} else {
				Map<String, BigDecimal> map = this.extBgMap
						.getOrDefault(pdcKey, new LinkedHashMap());
				map.put(periodMember, v);
				this.extBgMap.put(pdcKey, map);
			}
		}

		log.info("extAcMap:" + JSONUtils.toString(extAcMap));
		// Grouped actual entries are routed by ChangeType: Occupation, Execute or ActualChanges.
		// An entry with any other change type, or none, is dropped.
		for (Map.Entry<String, BigDecimal> extAc : extAcMap.entrySet()) {
			key = extAc.getKey();
			BigDecimal v = extAc.getValue();

			getMemberByDimNumber(key, "Account");
			periodMember = periodMember(key);
			String changeType = getMemberByDimNumber(key, "ChangeType");
			pdcKey = getPDCKey(key);


			if ("Occupation".equals(changeType)) {
				Map<String, BigDecimal> map = this.extOccupationMap
						.getOrDefault(pdcKey, new LinkedHashMap());
				map.put(periodMember, v);
				this.extOccupationMap.put(pdcKey, map);

			} else if ("Execute".equals(changeType)) {

				Map<String, BigDecimal> map = this.extExecuteMap
						.getOrDefault(pdcKey, new LinkedHashMap());
				map.put(periodMember, v);
				this.extExecuteMap.put(pdcKey, map);
			} else if ("ActualChanges".equals(changeType)) {

				Map<String, BigDecimal> map = this.extActualChanges
						.getOrDefault(pdcKey, new LinkedHashMap());
				map.put(periodMember, v);
				this.extActualChanges.put(pdcKey, map);
			}
		}
		log.info("extBudget:" + JSONUtils.toString(this.extBgMap));
		log.info("extoccu:" + JSONUtils.toString(this.extOccupationMap));
		log.info("extExe:" + JSONUtils.toString(this.extExecuteMap));
		log.info("extActualChanges:" + JSONUtils.toString(this.extActualChanges));
		log.info("extBudgetOccupation:" + JSONUtils.toString(this.extBudgetOccupation));
		// Seven fixed columns. The budget-occupation column and then the actual-change column are
		// appended only when matching data exists.
		this.title = Lists.newArrayList(new String[] { PanelUtils.getTitleAccount(), PanelUtils.getTitleUserdef(), PanelUtils.getTitlePeriod(), PanelUtils.getTitleBudget(), PanelUtils.getTitleCoef(), PanelUtils.getTitleOcc(), PanelUtils.getTitleExe()});
		if ((!this.budgetOccupation.isEmpty()) || (!this.extBudgetOccupation.isEmpty())) {
			this.title.add(PanelUtils.getTitleBo());
		}
		if ((!this.actualChanges.isEmpty()) || (!this.extActualChanges.isEmpty())) {
			this.title.add(PanelUtils.getTitleAc());
		}

		// MONTH shows only the current period. QUARTER and HALFYEAR show every month of the
		// containing quarter or half-year. YEAR and WHOLE_PERIOD show every period holding data,
		// sorted, without adding the current one.
		if (BgControlSettingTypeEnum.MONTH.getNumber().equals(this.controlType)) {
			this.period.add(this.currPeriod);
		} else if (BgControlSettingTypeEnum.QUARTER.getNumber().equals(this.controlType)) {
			this.period.addAll(getPeriodListByCurPeriod(this.currPeriod, "quarter"));
		} else if (BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(this.controlType)) {
			this.period.addAll(getPeriodListByCurPeriod(this.currPeriod, "halfyear"));
		} else if ((BgControlSettingTypeEnum.YEAR.getNumber().equals(this.controlType)) || (BgControlSettingTypeEnum.WHOLE_PERIOD.getNumber().equals(this.controlType))) {
			this.period.addAll(
					getAllPeriod().stream()
							.sorted()
							.collect(Collectors.toList()));
		} else if (BgControlSettingTypeEnum.isMonthAddUp(this.controlType)) {
			// The set is copied so that adding the current period does not leak into the
			// olapPeriods cache.
			Set<String> alldataperiod = new HashSet(getAllPeriod());
			alldataperiod.add(this.currPeriod);
			List<String> periods = alldataperiod.stream().sorted().collect(Collectors.toList());
			this.period.addAll(periods);
		} else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(this.controlType)) {
			// Example: a current period ending in M05 gives plist M04, M05, M06, and maxMonth is
			// M06. The unioned periods are then walked in sorted order.
			List<String> plist = getPeriodListByCurPeriod(this.currPeriod, "quarter");
			String maxMonth = plist.get(2);
			Set<String> alldataperiod = new HashSet(getAllPeriod());
			alldataperiod.addAll(plist);
			List<String> periods = alldataperiod.stream().sorted().collect(Collectors.toList());
			for (String p : periods)
				if ((BgPeriodHelper.compareTo(p, maxMonth) <= 0) || (hasActual(p))) {
					// The whole quarter is added at its first month, so this check skips the
					// quarter's remaining months.
					if (!this.period.contains(p)) {
						this.period.addAll(getPeriodListByCurPeriod(p, "quarter"));
					}
				}
		} else if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(this.controlType)) {
			// Same walk as the quarter case, but over whole years. maxMonth is the twelfth month
			// of the current period's year.
			List<String> plist = getPeriodListByCurPeriod(this.currPeriod, "year");
			String maxMonth = plist.get(11);
			Set<String> alldataperiod = new HashSet(getAllPeriod());
			alldataperiod.addAll(plist);
			List<String> periods = alldataperiod.stream().sorted().collect(Collectors.toList());
			for (String p : periods)
				if ((BgPeriodHelper.compareTo(p, maxMonth) <= 0) || (hasActual(p))) {
					if (!this.period.contains(p)) {
						this.period.addAll(getPeriodListByCurPeriod(p, "year"));
					}
				}
		}
		log.info("periodList:" + StringUtils.join(this.period, ","));

		// When present, "definedDimMem" must be a String.
		this.userDefinedDimStr = (this.calObj
				.get("definedDimMem") != null ? (String) this.calObj.get("definedDimMem") : "");
	}

	/**
	 * Collects entries whose key starts with "dataType : " and whose value is a non-null, non-zero
	 * BigDecimal, keyed by the rest of the key. For example, "budget : P1" → 5 becomes P1 → 5. A
	 * non-BigDecimal value fails the cast.
	 */
	private final Map<String, BigDecimal> getAmount(String dataType) {
		String prex = dataType + " : ";
		Map<String, BigDecimal> retMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : this.calObj.entrySet()) {
			String key = entry.getKey();
			BigDecimal bigDecimal;
			if ((key.startsWith(prex)) && (entry.getValue() != null) && (BigDecimal.ZERO.compareTo(bigDecimal = (BigDecimal)entry.getValue()) != 0)) {
				retMap.put(key.replace(prex, ""), bigDecimal);
			}
		}
		return retMap;
	}

	public final Boolean hasActual(List<String> periods) {
		return periods.stream()
				.anyMatch(p->hasActual(p));
	}

	public final Boolean hasActual(String period) {
		// A period counts as having actuals when any occupation, execution, budget-occupation or
		// actual-change amount exists for it. A budget amount counts only when it is negative.
		// Grouped maps follow the same rules.
		if ((this.occupationMap.containsKey(period)) || (this.executeMap.containsKey(period)) || (this.budgetOccupation.containsKey(period)) || (this.actualChanges.containsKey(period)) || ((this.budgetMap.containsKey(period)) && (BigDecimal.ZERO
				.compareTo(this.budgetMap.get(period)) > 0))) {
			return true;
		}
		for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extBgMap.entrySet()) {
			for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
				if ((period.equals(subEntry.getKey())) && (BigDecimal.ZERO
						.compareTo(subEntry.getValue()) > 0)) {
					return true;
				}
			}
		}
		for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extOccupationMap.entrySet()) {
			for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
				if (period.equals(subEntry.getKey())) {
					return true;
				}
			}
		}
		for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extExecuteMap.entrySet()) {
			for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
				if (period.equals(subEntry.getKey())) {
					return true;
				}
			}
		}
		for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extBudgetOccupation.entrySet()) {
			for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
				if (period.equals(subEntry.getKey())) {
					return true;
				}
			}
		}
		for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extActualChanges.entrySet()) {
			for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
				if (period.equals(subEntry.getKey())) {
					return true;
				}
			}
		}
		return false;
	}

	public final Boolean hasGrpData() {
		// True when any grouped map holds data, which happens only when the input had
		// "extBg"/"extAc" entries.
		return (!this.extBgMap.isEmpty()) || (!this.extOccupationMap.isEmpty()) || (!this.extExecuteMap.isEmpty()) || (!this.extBudgetOccupation.isEmpty()) || (!this.extActualChanges.isEmpty());
	}
	
	/**
	 * Returns the cached set itself, not a copy, so a caller that adds to it changes later
	 * results. With no data at all the set stays empty and is rebuilt on every call.
	 */
	public final Set<String> getAllPeriod() {
		if (this.olapPeriods.isEmpty()) {
			this.olapPeriods.addAll(this.budgetMap.keySet());
			this.olapPeriods.addAll(new HashSet(this.occupationMap.keySet()));
			this.olapPeriods.addAll(new HashSet(this.executeMap.keySet()));
			this.olapPeriods.addAll(new HashSet(this.budgetOccupation.keySet()));
			this.olapPeriods.addAll(new HashSet(this.actualChanges.keySet()));

			for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extBgMap.entrySet()) {
				for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
					this.olapPeriods.add(subEntry.getKey());
				}
			}
			for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extOccupationMap.entrySet()) {
				for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
					this.olapPeriods.add(subEntry.getKey());
				}
			}
			for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extExecuteMap.entrySet()) {
				for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
					this.olapPeriods.add(subEntry.getKey());
				}
			}
			for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extBudgetOccupation.entrySet()) {
				for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
					this.olapPeriods.add(subEntry.getKey());
				}
			}
			for (Map.Entry<String, Map<String, BigDecimal>> entry : this.extActualChanges.entrySet()) {
				for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
					this.olapPeriods.add(subEntry.getKey());
				}
			}
		}
		return this.olapPeriods;
	}

	/**
	 * Joins "dimName_memberName" with "!" for each user-defined dimension whose member appears in
	 * the key. The member is looked up in the default view first, then in any view. Dimensions
	 * absent from the key, or members that cannot be resolved, are skipped; with none resolved the
	 * result is "".
	 */
	public String userDefinedDim(String pcdKey) {
		List<Dimension> dimNumbers = new ArrayList();
		List<Dimension> dimensions = this.modelCacheHelper.getDimensionList();
		for (Dimension dimension : dimensions) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				dimNumbers.add(dimension);
			}
		}
		StringBuilder userdefs = new StringBuilder();

		for (Dimension dim : dimNumbers) {
			String memberByDimNumber = getMemberByDimNumber(pcdKey, dim.getNumber());
			if (memberByDimNumber != null) {
				Member member = this.modelCacheHelper.getMember(dim.getNumber(), null, memberByDimNumber);

				if (member == null) {
					member = this.modelCacheHelper.getMemberByAnyView(dim.getNumber(),memberByDimNumber);
				}
				if (member != null) {
					String name = member.getName();
					userdefs.append(dim.getName()).append("_").append(name).append("!");
				}
			}
		}
		if (userdefs.length() > 0) {
			// Drops the trailing "!" left by the loop.
			userdefs.setLength(userdefs.length() - 1);
		}
		return userdefs.toString();
	}
	
	public final String showAccount(String accountName, String accountNumber) {
		return accountName + PanelUtils.getTxtBracket(accountNumber);
	}

	/**
	 * For EB the period needs at least three "_"-separated parts; otherwise it needs at least two
	 * "."-separated parts. The month part is parsed after "M" is removed. Example: "FY2024.M05"
	 * gives year 2024 and quarter ceil(5/3)=2. A label is returned only for QUARTER_ADDUP or
	 * YEAR_MODEL_ADDIP; every other control type gets "".
	 */
	public String getPeriodName(String period) {
		String[] split = null;
		String year = null;
		int quarter = 0;
		if (ApplicationTypeEnum.EB.getIndex().equals(this.modelType)) {
			split = period.split("_");
			year = split[0].replace("FY", "");
			int month = Integer.parseInt(split[2].replace("M", ""));
			quarter = (int) Math.ceil(month / 3.0D);
		} else {
			split = period.split("\\.");
			year = split[0].replace("FY", "");
			int month = Integer.parseInt(split[1].replace("M", ""));
			quarter = (int) Math.ceil(month / 3.0D);
		}
		if ((split != null) && (split.length >= 2) && (year != null)) {
			if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(this.controlType)) {
				return ResManager.loadResFormat("%1年第%2季度", "CalcBalanceObj_1", "epm-eb-formplugin", new Object[] { year, Integer.valueOf(quarter) });
			}
			if (BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber().equals(this.controlType)) {
				// Both branches yield the same year text, since year was already stripped of "FY".
				if (ApplicationTypeEnum.EB.getIndex().equals(this.modelType)) {
					return ResManager.loadResFormat("%1年", "CalcBalanceObj_2", "epm-eb-formplugin", new Object[] { split[0].replace("FY", "") });
				}
				return ResManager.loadResFormat("%1年", "CalcBalanceObj_2", "epm-eb-formplugin", new Object[] { year });
			}
			return "";
		}
		return "";
	}

	/**
	 * Removes period, audit-trail, change-type, data-type, version, year, period and
	 * internal-company segments, so amounts from different periods share one key. Example:
	 * "Entity_E1!Year_FY1!Account_A1" becomes "Entity_E1!Account_A1".
	 */
	public final String getPDCKey(String key) {
		String[] dims = key.split("!");

		StringBuilder sb = new StringBuilder();
		for (String str : dims) {
			if ((!str.startsWith("BudgetPeriod_")) && (!str.startsWith("AuditTrail_")) && (!str.startsWith("ChangeType_")) && (!str.startsWith("DataType_")) && (!str.startsWith("Version_")) && (!str.startsWith("Year_")) && (!str.startsWith("Period_")) && (!str.startsWith("InternalCompany_"))) {
				sb.append(str).append("!");
			}
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * EB models join the year and period members with "_"; other models return the budget-period
	 * member. A key missing the needed segment throws NoSuchElementException from get().
	 */
	public final String periodMember(String key) {
		String yearMember;

		String[] datakey = key.split("!");
		String periodMember;
		if (ApplicationTypeEnum.EB.getIndex().equals(this.modelType)) {
			// Matching uses "Year" and "Period" without the underscore, so the first segment
			// merely beginning with that text is taken.
			String period, year = Arrays.stream(datakey).filter(k -> k.startsWith("Year")).findAny().get();
			yearMember = year.replaceFirst("Year_", "");
			period = Arrays.stream(datakey).filter(k -> k.startsWith("Period"))
					.findAny().get();
			periodMember = period.replaceFirst("Period_", "");
			periodMember = yearMember + "_" + periodMember;

		} else {
			String budgetPeriod = Arrays.stream(datakey).filter(k -> k
					.startsWith("BudgetPeriod")).findAny().get();
			periodMember = budgetPeriod.replaceFirst("BudgetPeriod_", "");
		}
		return periodMember;
	}

	/**
	 * Returns the text after "dimnumber_" in the first segment that starts with dimnumber, or null
	 * when no segment does. Matching is by plain prefix, so the dimension number should not be a
	 * prefix of another segment's dimension.
	 */
	public final String getMemberByDimNumber(String key, String dimnumber) {
		String[] datakey = key.split("!");
		if (Arrays.stream(datakey).noneMatch(k -> k.startsWith(dimnumber)))
			return null;
		String accountKey = Arrays.stream(datakey).filter(k -> k.startsWith(dimnumber))
				.findAny().get();
		String repKey = dimnumber + "_";
		return accountKey.replaceFirst(repKey, "");
	}


	/**
	 * Expands a month into its quarter (3 months), half-year (6) or year (12), keeping the year
	 * prefix and zero-padding months below 10. Example: "FY2024.M05" with "quarter" gives
	 * FY2024.M04, FY2024.M05, FY2024.M06; with "halfyear" it gives M01–M06. Any other periodType
	 * returns an empty list.
	 */
	public final List<String> getPeriodListByCurPeriod(String preiod, String periodType) {
		String prefix = "";
		String monthStr = "";
		String monthFlag = ".M";
		List<String> periodList = new ArrayList();
		if (ApplicationTypeEnum.EB.getIndex().equals(this.modelType)) {
			// EB periods keep their first two "_" parts as the prefix and take the month from the
			// third.
			String[] split = preiod.split("_");
			prefix = split[0] + "_" + split[1];
			monthStr = split[2];
			monthFlag = "_M";
		} else {
			// The dot is escaped because split takes a regular expression.
			String[] split = preiod.split("\\.");
			prefix = split[0];
			monthStr = split[1];
			monthFlag = ".M";
		}
		int month = Integer.parseInt(monthStr.replace("M", ""));
		if ("quarter".equals(periodType)) {
			int quarter = (int) Math.ceil(month / 3.0D);
			for (int i = 1; i <= 3; i++) {
				// Month numbers are (quarter−1)·3+i; for quarter 4 they run 10, 11, 12, with no
				// padding.
				String m = prefix + monthFlag + ((quarter - 1) * 3 + i <= 9 ? "0" + ((quarter - 1) * 3 + i) : Integer.valueOf((quarter - 1) * 3 + i));
				periodList.add(m);
			}
		} else if ("halfyear".equals(periodType)) {
			int halfYear = (int) Math.ceil(month / 6.0D);
			for (int i = 1; i <= 6; i++) {
				String m = prefix + monthFlag + ((halfYear - 1) * 6 + i <= 9 ? "0" + ((halfYear - 1) * 6 + i) : Integer.valueOf((halfYear - 1) * 6 + i));
				periodList.add(m);
			}
		} else if ("year".equals(periodType)) {
			for (int i = 1; i <= 12; i++) {
				String m = prefix + monthFlag + (i <= 9 ? "0" + i : Integer.valueOf(i));
				periodList.add(m);
			}
		}
		return periodList;
	}
}
