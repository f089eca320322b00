/*
 * Runs as a background task that loads one rule by id and builds a report of what the rule
 * affects: the templates it matches, the account members on its left side, and the entity members
 * under those accounts. Each of the three sections is built in its own LambdaUtils.run block and
 * appended, in that order, to one list held by a RuleInfluenceModelPojo. Progress is fed back at
 * the steps 10, 30, 50, 80 and 100. At the end the model is serialized to JSON and sent back as
 * custom data with a status flag.
 */
package kd.epm.eb.formplugin.rulemanage.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbTemplate;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;
import kd.epm.eb.common.pojo.RuleInfluencePojo;
import kd.epm.eb.common.pojo.RuleInfluenceRowPojo;
import kd.epm.eb.common.pojo.RuleInfluenceTypeEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleInfluenceTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(16);
        // The payload must carry modelId and ruleId as Long values; any other numeric type fails
        // the cast.
        Long modelId = (Long) map.get("modelId");
        Long ruleIdLong = (Long) map.get("ruleId");
        setProgress(10);
        QFilter qFilter = new QFilter("id", "=", ruleIdLong);
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        setProgress(30);
        // Takes the first rule found for the id, so the id must match a stored rule; an empty
        // result throws here.
        RuleDto ruleDto = ruleDtoList.get(0);
        // The leaf feature filters the account and entity rows: LEAF keeps only leaf members,
        // NOTLEAF keeps only non-leaf members, and any other value keeps both.
        LeafFeature leafFeature = ruleDto.getLeafFeature();
        RuleInfluenceModelPojo ruleInfluenceModelPojo = new RuleInfluenceModelPojo();
        List<RuleInfluencePojo> ruleInfluencePojoList = Lists.newArrayList();
        // The list is attached to the model before it is filled, so the blocks below add their
        // sections straight into the serialized result.
        ruleInfluenceModelPojo.setRuleInfluencePojoList(ruleInfluencePojoList);
        // 影响的模板
        LambdaUtils.run(() -> {
            Set<Long> templateIdLongSet = RuleRelationService.getInstance().getRuleMatchedTemplateTaskDtoList(ruleDto);
            if (CollectionUtils.isEmpty(templateIdLongSet)) {
                return;
            }
            // Loads only id, number and name for the matched templates, keyed by fid, so each id
            // in the set can be looked up.
            Map<Long, EbTemplate> ebTemplateMap = OrmBuilder.clazz(EbTemplate.class).field("fid", "fnumber", "fname").
                    whereIn("fid", templateIdLongSet).toLongRowMap("fid");
            if (MapUtils.isEmpty(ebTemplateMap)) {
                return;
            }
            // One row per id in the set, in the set's iteration order.
            List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = templateIdLongSet.stream().map(item -> {
                RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                EbTemplate ebTemplate = ebTemplateMap.get(item);
                ruleInfluenceRowPojo.setNumberString(ebTemplate.getNumberString());
                ruleInfluenceRowPojo.setNameString(ebTemplate.getNameString());
                return ruleInfluenceRowPojo;
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleInfluenceRowPojoList)) {
                return;
            }
            // The template section is added only when there is at least one row.
            RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
            ruleInfluencePojoList.add(ruleInfluencePojo);
            ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.template);
            ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);
        });
        setProgress(50);
        // Maps a dimension number to the member numbers on the rule's left side; both the account
        // block and the entity block read it.
        Map<String, Set<String>> leftDimensionMemberNumberStringMap = ruleDto.getLeftMembers();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 影响的科目
        LambdaUtils.run(() -> {
            Set<String> accountMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                return;
            }
            // Unlike the template section, this section is added before the loop, so it stays in
            // the output with no rows when the leaf filter skips every account.
            RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
            ruleInfluencePojoList.add(ruleInfluencePojo);
            ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.account);
            List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = new ArrayList<>(16);
            ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);
            for (String memberNumberString : accountMemberNumberStringSet) {
                // Accounts are looked up with no view id, unlike entities below.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memberNumberString);
                // Example: with LEAF, a parent account is skipped and a leaf account is kept; with
                // NOTLEAF, the reverse.
                if ((LeafFeature.LEAF == leafFeature && !member.isLeaf()) || (LeafFeature.NOTLEAF == leafFeature && member.isLeaf())) {
                    continue;
                }
                RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);
                ruleInfluenceRowPojo.setNumberString(member.getNumber());
                ruleInfluenceRowPojo.setNameString(member.getName());
                if (member.isLeaf()) {
                    // The yes/no leaf label is loaded as a localized resource, so its text follows
                    // the request language.
                    ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是", "RuleReleasePlugin_4", "epm-eb-formplugin", new Object[0]));
                } else {
                    ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否", "RuleReleasePlugin_5", "epm-eb-formplugin", new Object[0]));
                }
            }
        });
        setProgress(80);
        // 影响的组织
        LambdaUtils.run(() -> {
            // The entity section depends on left-side accounts, not on entities: if the rule lists
            // no accounts, no entity section is added even when entities are listed.
            Set<String> accountMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                return;
            }
            Set<String> entityMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(SysDimensionEnum.Entity.getNumber());
            Map<String, Long> viewMap = ruleDto.getViewMap();
            RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
            ruleInfluencePojoList.add(ruleInfluencePojo);
            ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.entity);
            List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = Lists.newArrayList();
            ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);
            // The rule's entity view id is used both to look up listed entity members and to find
            // the root when none are listed.
            Long viewId = viewMap.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isNotEmpty(entityMemberNumberStringSet)) {
                for (String memberNumberString : entityMemberNumberStringSet) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, memberNumberString);
                    if ((LeafFeature.LEAF == leafFeature && !member.isLeaf()) || (LeafFeature.NOTLEAF == leafFeature && member.isLeaf())) {
                        continue;
                    }
                    RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                    ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);
                    ruleInfluenceRowPojo.setNumberString(member.getNumber());
                    ruleInfluenceRowPojo.setNameString(member.getName());
                    if (member.isLeaf()) {
                        ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是", "RuleReleasePlugin_4", "epm-eb-formplugin", new Object[0]));
                    } else {
                        ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否", "RuleReleasePlugin_5", "epm-eb-formplugin", new Object[0]));
                    }
                }
            } else {
                // When the rule lists no entity members, it is treated as covering the whole
                // entity dimension under the view. Every member returned from the root is listed,
                // after the same leaf filter is applied.
                Member entityMember = modelCacheHelper.getRootMember(SysDimensionEnum.Entity.getNumber(), viewId);
                List<Member> memberList = entityMember.getAllMembers();
                if (LeafFeature.LEAF == leafFeature) {
                    memberList = memberList.stream().filter(Member::isLeaf).collect(Collectors.toList());
                } else if (LeafFeature.NOTLEAF == leafFeature) {
                    memberList = memberList.stream().filter(item -> !item.isLeaf()).collect(Collectors.toList());
                }
                for (Member member : memberList) {
                    RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                    ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);
                    ruleInfluenceRowPojo.setNumberString(member.getNumber());
                    ruleInfluenceRowPojo.setNameString(member.getName());
                    if (member.isLeaf()) {
                        ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是", "RuleReleasePlugin_4", "epm-eb-formplugin", new Object[0]));
                    } else {
                        ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否", "RuleReleasePlugin_5", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }

        });
        setProgress(100);
        // The status is sent as the string "true", not as a Boolean.
        returnData.put("status", "true");
        // The whole model, with all its sections, travels as one JSON string under influencePojo.
        returnData.put("influencePojo", SerializationUtils.toJsonString(ruleInfluenceModelPojo));
        doReturnData(returnData);
    }

    /**
     * Thin wrapper that forwards the percentage to the scheduler's progress feedback.
     */
    public void setProgress(int i) {
        feedbackProgress(i);
    }

    /**
     * Sends the result map to the caller through the task's custom-data feedback.
     */
    public void doReturnData(Map<String, Object> returnData) {
        feedbackCustomdata(returnData);
    }

}
