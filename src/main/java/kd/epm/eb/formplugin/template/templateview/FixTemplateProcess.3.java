package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Page plugin for a fixed template. Before saving, it checks that the template's dimension members
 * still match what was cached and what the mobile display settings refer to.
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,
		EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

	/**
	 * 检查模板维度成员是否已经发生变化，用于防止脏数据存储的
	 */
	private Boolean checkMember() {
		Boolean isPageChanged = false;

		/** 非发布时检查报表填充区域是否含有空数据 **/
		if (!checkIsClickPublish()){
			// This throws KDBizException, so the member checks below never run while a region
			// setting is incomplete.
			checkAreaHasEmptyInfo();
		}
		Map<String, Collection<String>> collectionMap = dealWithMember();


		Map<String, Collection<String>> cachedCollectionMap = (Map<String, Collection<String>>) SerializationUtils
				.deSerializeFromBase64(this.getPageCache().get("members"));
		List<String> rowColDims = this.getTemplateModel().getRowcolDims();
		List<String> cachedRowColDims = (List<String>) SerializationUtils
				.deSerializeFromBase64(this.getPageCache().get("rowcoldims"));

		// Row and column dimensions are compared only when both lists are non-empty. If either is
		// empty, no change is flagged.
		if (CollectionUtils.isNotEmpty(rowColDims) && CollectionUtils.isNotEmpty(cachedRowColDims)) {
			// The size check catches removals, because the loop below only finds entries that are
			// new. For example, current [A,B] against cached [A,B,C] passes the loop but differs
			// in size.
			if (rowColDims.size() != cachedRowColDims.size()) {
				isPageChanged = true;
			}

			for (String rowColDim : rowColDims) {
				if (!cachedRowColDims.contains(rowColDim)) {
					isPageChanged = true;
				}
			}
		}

		Collection<String> accountNumbers = collectionMap.get(SysDimensionEnum.Account.getNumber());
		if (accountNumbers != null) {
			// Only account numbers starting with "@" are sent to the dataset check.
			List<String> accountNum = accountNumbers.stream().filter(e -> e.startsWith("@")).collect(Collectors.toList());
			String checkResult = TemplateVarCommonUtil.checkVarOfAccountByDataSet(accountNum, this.getModelId(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
			if (StringUtils.isNotEmpty(checkResult)) {
				this.getView().showErrorNotification(checkResult);
				return true;
			}
		}

		if (!collectionMap.isEmpty() && !cachedCollectionMap.isEmpty()) {
			if (collectionMap.size() != cachedCollectionMap.size()) {
				isPageChanged = true;
			}

			for (Map.Entry<String, Collection<String>> collectionEntry : collectionMap.entrySet()) {
				String key = collectionEntry.getKey();

				if (cachedCollectionMap.containsKey(key)) {
					Collection<String> value = collectionEntry.getValue();
					Collection<String> cachedValue = cachedCollectionMap.get(key);

					if (value.size() != cachedValue.size()) {
						isPageChanged = true;
					}

					for (String dim : value) {
						if (!cachedValue.contains(dim)) {
							isPageChanged = true;
						}
					}
				} else {//缓存中没有该维度
					isPageChanged = true;
				}
			}
		}

		MobReportDisplayConfig mobReportDisplayConfig = null;
		// An empty cache entry means the config is loaded from eb_mobreportconfig. The value
		// "clear" means there is no config. Any other value is the config as JSON.
		String mobReportDisplayConfigStr = this.getView().getPageCache().get("MobReportDisplayConfig");
		if (StringUtils.isEmpty(mobReportDisplayConfigStr)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig",
					new QFilter[] { new QFilter("template", "=", this.getTemplateModel().getTemplateBaseInfo().getId()) });
			if (dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))) {
				// The stored value is Base64 of GZIP-compressed JSON, so it is decoded and then
				// uncompressed before parsing.
				String mobconfigStr = new String(
						GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
				if (kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)) {
					mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
				}
			}
		} else if (!"clear".equals(mobReportDisplayConfigStr)) {
			mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
		}
		if (mobReportDisplayConfig != null) {
			// The parsed config is written back to the cache, so later calls skip the database
			// read.
			this.getPageCache().put("MobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
			Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
			// 构造新的CheckMap
			Map<String, Collection<String>> tempMap = this.dealWithMember();
			for (Map.Entry<String, Collection<String>> stringCollectionEntry : mobMap.entrySet()) {
				Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
				if (members == null) {
					this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后保存。", "MobReportSettingPlugin_13", "epm-eb-formplugin"));
					return true;
				}
				if (!members.containsAll(stringCollectionEntry.getValue())) {
					Collection<String> value = stringCollectionEntry.getValue();
					// This mutates the config's own collection so that only members outside the
					// template are left for the message. The cache already holds the JSON written
					// above.
					value.removeAll(members);
					this.getView().showTipNotification(ResManager.loadResFormat("移动设置中成员：“%s”不在模板范围内，请修改后保存。", "MobReportSettingPlugin_18", "epm-eb-formplugin", String.join(",", value)));
					return true;
				}
			}
			if (isPageChanged) {
				this.getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14","epm-eb-formplugin"));
			}
		}
		return false;
	}

	/**
	 * 1、校验各区域所属区域隐藏维是否设置了维度成员
	 * 2、校验各区域浮动成员设置是否完整
	 */
	private void checkAreaHasEmptyInfo() {
		Set<String> errorInfo = FixTemplateProcessHelper.checkAraeRangeViewPointMemberIsEmpty(this.getTemplateModel());
		//报错信息
		if (CollectionUtils.isNotEmpty(errorInfo)) {
			throw new KDBizException(
					ResManager.loadResFormat("以下区域所属区域隐藏维未设置维度成员，请设置后再操作:%1$s。", "FixTemplateProcess_73", "epm-eb-formplugin", String.join(",", errorInfo)));
		}
		errorInfo = FixTemplateProcessHelper.checkFloatMemberIsEmpty(this.getTemplateModel());
		if (CollectionUtils.isNotEmpty(errorInfo)) {
			throw new KDBizException(
					ResManager.loadResFormat("以下区域浮动成员设置不完整，请设置后再操作:%1$s。", "FixTemplateProcess_74", "epm-eb-formplugin", String.join(",", errorInfo)));
		}
	}

	/**
	 * 处理成员
	 */
	private Map<String, Collection<String>> dealWithMember() {
		Map<String, Collection<String>> tempMap = this.getTemplateModel()
				.retrieveQuoteMembersWithChildren(this.getModelId(), null);

		Map<String, Collection<Member>> tempMemberMap = this.getTemplateModel().retrieveQuoteMembersWithScope();

        List<String> vmemberNumers = new ArrayList<String>(8);

        Collection<String> yearMembers = new ArrayList<String>(8);

		for (Map.Entry<String, Collection<String>> tempCollectionEntry : tempMap.entrySet()) {
			Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
			Collection<Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
			//过滤变量维度
			if(vmembers != null){
                // The lookup by the entry's key returns the same collection held in tempMap, so
                // the adds below change the returned map in place.
                for (Member vmember : vmembers){
                    //预算期间维度中范围不是“仅本身”的变量单独提出，不直接加入成员
                    if(vmember.getDimension().getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())
                        && vmember.getRange() != RangeEnum.ONLY.getIndex()
                        && RangeF7PropertyCataEnum.Var.getIndex().equals(vmember.getType())){
                        // yearMembers is an alias of the budget period collection. Numbers added
                        // to it later also count as present, so a number found twice is added only
                        // once.
                        yearMembers = members;
                        vmemberNumers.add(vmember.getNumber());
                    }else if(!members.contains(vmember.getNumber())
                            && vmember.getNumber() != null){//不存在就添加
                        members.add(vmember.getNumber());
                    }
                }
            }
		}
		//查询提出的期间变量及其下级变量
        if(CollectionUtils.isNotEmpty(vmemberNumers)){

            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("model","=",this.getModelId()));
            qFilters.add(new QFilter("number","in",vmemberNumers));
            DynamicObjectCollection obj = QueryServiceHelper.query("eb_periodvariable",
                    "id,number,periodtype", qFilters.toArray(new QFilter[0]));

            // Ids are kept as strings, matching the strings that queryAllChild collects for its
            // parentid filter.
            Set<String> selectIdString = obj.stream().map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toSet());

            //查询变量所有父id下的子
            queryAllChild(obj, selectIdString);

            for (DynamicObject object : obj) {
                String number = object.getString("number");
                String periodType = object.getString("periodtype");
                //周期类型为3且不在成员中的变量加入预算期间
                if(!yearMembers.contains(number) && "3".equals(periodType)){
                    tempMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).add(number);
                }
            }

        }

		return tempMap;
	}


    /**
     * Appends every descendant of the given ids to baseQuery, one query per depth level. It stops
     * when a level returns no rows.
     */
    private void queryAllChild(DynamicObjectCollection baseQuery, Set<String> selectIdString) {
        DynamicObjectCollection childQuery = QueryServiceHelper.query("eb_periodvariable",
                "id,number,periodtype", new QFilter("parentid", "in", selectIdString).toArray());

        if (childQuery != null && !childQuery.isEmpty()) {
            baseQuery.addAll(childQuery);
            Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
            queryAllChild(baseQuery, childIds);
        }
    }

	// 页面缓存中的展示模式，默认为1
	private int getSpreadShowType() {
		int spreadShowType = 1;
		if (this.getPageCache().get("spreadShowType") != null) {
			// A non-numeric cached value makes parseInt throw NumberFormatException.
			spreadShowType = Integer.parseInt(this.getPageCache().get("spreadShowType"));
		}
		return spreadShowType;
	}

	// 将展示模式写入页面缓存
	private void setSpreadShowType(int spreadShowType) {
		this.getPageCache().put("spreadShowType", String.valueOf(spreadShowType));
	}

}
