/*
 * Works out, for each dataset of a version-copy scheme, which members of each dimension take part
 * in the copy. getDatasetDimAndMem walks each dataset's dimensions and fills Version and
 * AuditTrail from the source or target side of the scheme. It hands the other dimensions to
 * resolveComditionMember, which evaluates the scheme's member conditions. Results are grouped by
 * condition type: NORMAL holds the shared dimension map, and SRC and TAR maps appear only when a
 * condition of that type exists. checkDataSetAccountIsNull reads one dataset's grouped result and
 * reports whether it lacks Account members to copy.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.versioncopy.VersionCopySchemeExecuteEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

import org.apache.commons.collections4.CollectionUtils;

public class VersionCopyApiUtils {


    /**
     * Returns a map from dataset id to condition type to dimension number to members. isSrcVision
     * picks the source side (version_1, trial_1) or the target side (version_2, trial_2). With
     * isValidation, the Entity dimension takes validationEntity as given instead of evaluating
     * conditions. An empty or null dataset list gives an empty map.
     */
    public static Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> getDatasetDimAndMem(IModelCacheHelper modelCache, VersionCopySchemeExecuteEntity versionCopyEntity, boolean isSrcVision, boolean isValidation, Set<Member> validationEntity) {
        //HashMap<数据集,HashMap<条件类型,HashMap<维度,Set<成员>>>>
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(versionCopyEntity.getDateSetList())) {
            return map;
        }
        for (Dataset dataset : versionCopyEntity.getDateSetList()) {
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> temp = new HashMap<>(16);
            // temp and dimMap are new for each dataset. resolveComditionMember adds SRC and TAR
            // entries to temp, and dimMap becomes temp's NORMAL entry after the loop.
            List<Dimension> dimensionList = modelCache.getDimensionList(dataset.getId());
            Map<String, Set<Member>> dimMap = new HashMap<>();
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                // 版本维度只取对应层报的版本
                if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                    Set<Member> versions = new HashSet<>(16);
                    // Only one version member is kept, looked up by the version number of the
                    // chosen side.
                    if (isSrcVision) {
                        versions.add(modelCache.getMember(SysDimensionEnum.Version.getNumber(), null, versionCopyEntity.getVersion_1()));
                    } else {
                        versions.add(modelCache.getMember(SysDimensionEnum.Version.getNumber(), null, versionCopyEntity.getVersion_2()));
                    }
                    dimMap.put(dimension.getNumber(), versions);

                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                    // 审计追踪维度取对应层报的追踪成员
                    Set<Member> trialList = new HashSet<>(16);
                    //源层报
                    if (isSrcVision) {
                        for (String s : versionCopyEntity.getTrial_1()) {
                            Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, s);
                            // Audit-trail numbers that do not resolve to a member are skipped.
                            if (member != null) {
                                trialList.add(member);
                            }
                        }
                        // The all-members check below replaces this entry, so both branches end
                        // the same way.
                        dimMap.put(dimension.getNumber(), trialList);
                    } else {
                        for (String s : versionCopyEntity.getTrial_2()) {
                            Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, s);
                            if (member != null) {
                                trialList.add(member);
                            }
                        }
                    }
                    //选择全部
                    List<Member> members = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, SysDimensionEnum.AuditTrail.getNumber(), RangeEnum.ALL.getIndex());
                    // Every AuditTrail member in the ALL range is fetched under the dimension's
                    // own number. A non-empty selection that contains all of them is stored as
                    // null instead of as the set. For example, two selected members against an ALL
                    // list of the same two gives null, and against three members gives the
                    // two-member set. An empty selection stays an empty set.
                    if (CollectionUtils.isNotEmpty(trialList) && trialList.containsAll(members)) {
                        dimMap.put(dimension.getNumber(), null);
                    } else {
                        dimMap.put(dimension.getNumber(), trialList);
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    resolveComditionMember(modelCache, versionCopyEntity, dimMap, dimension, dimNumber, dataset, temp);
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    if (isValidation) {
                        dimMap.put(dimNumber, validationEntity);
                    } else {
                        resolveComditionMember(modelCache, versionCopyEntity, dimMap, dimension, dimNumber, dataset, temp);
                    }
                } else {
                    // Apart from Entity and Account, a dimension with no matching condition gets
                    // no entry in dimMap.
                    resolveComditionMember(modelCache, versionCopyEntity, dimMap, dimension, dimNumber, dataset, temp);
                }
            }
            temp.put(CopyConditionTypeEnum.NORMAL, dimMap);
            map.put(dataset.getId(), temp);
        }
        return map;

    }

    /**
     * Applies the scheme's conditions for one dimension. Each condition DTO yields the union of
     * the members of all its conditions, looked up in the DTO's view with each condition's range.
     * The set goes into dimMap for NORMAL, or into resultMap under TAR or SRC, which is created on
     * first use. A later DTO of the same type for the same dimension replaces the set of an
     * earlier one.
     */
    public static void resolveComditionMember(IModelCacheHelper modelCache, VersionCopySchemeExecuteEntity versionCopyEntity, Map<String, Set<Member>> dimMap, Dimension dimension, String dimNumber, Dataset dataset, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> resultMap) {
        List<VersionCopyConditionDto> versionCopyConditionDtos = versionCopyEntity.getVersionCopyConditionDtoList().stream().filter(x -> x.getDimNumber().equals(dimNumber)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
            List<Member> dataSetAccount = new ArrayList<>(16);
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                // Account results are later cut down to the members this dataset uses.
                dataSetAccount = dimension.getAllMembersByDataSetId(dataset.getId());
            }

            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                Long viewId = versionCopyConditionDto.getViewId();
                Set<Member> list = new HashSet<>(16);
                for (MemberCondition condition : versionCopyConditionDto.getConditions()) {
                    // The range string must parse as an integer, or a NumberFormatException is
                    // thrown.
                    List<Member> member = modelCache.getMember(dimNumber, viewId, condition.getNumber(), Integer.parseInt(condition.getRange()));
                    if (CollectionUtils.isNotEmpty(member)) {
                        list.addAll(member);
                    }
                }
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && CollectionUtils.isNotEmpty(dataSetAccount)) {
                    // The cut is skipped when the dataset returns no accounts, and the condition
                    // result is then kept whole.
                    list.retainAll(dataSetAccount);
                }
                // 符合各自条件
                if (CopyConditionTypeEnum.NORMAL.getCode().equals(versionCopyConditionDto.getType())) {
                    dimMap.put(dimension.getNumber(), list);
                } else if (CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType())) {
                    Map<String, Set<Member>> stringSetMap = resultMap.computeIfAbsent(CopyConditionTypeEnum.TAR, k -> new HashMap<>(16));
                    stringSetMap.put(dimension.getNumber(), list);
                } else if (CopyConditionTypeEnum.SRC.getCode().equals(versionCopyConditionDto.getType())) {
                    Map<String, Set<Member>> stringSetMap = resultMap.computeIfAbsent(CopyConditionTypeEnum.SRC, k -> new HashMap<>(16));
                    stringSetMap.put(dimension.getNumber(), list);
                }
            }
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            // 如果是实体维度 所有视图下所有成员
            List<Long> viewGroupViewsByDataSetAndDimNumber = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), dimNumber);
            Set<Member> allMembers = new HashSet<>(16);
            // Without conditions, Entity takes the union of members over all views of the
            // dataset's view group. When there are no views, no entry is added.
            if (CollectionUtils.isNotEmpty(viewGroupViewsByDataSetAndDimNumber)) {
                for (Long aLong : viewGroupViewsByDataSetAndDimNumber) {
                    allMembers.addAll(modelCache.getMembers(aLong, dimNumber));
                }
                dimMap.put(dimension.getNumber(), allMembers);
            }
        } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            // Without conditions, Account takes every member the dataset uses.
            List<Member> allMembers = dimension.getAllMembersByDataSetId(dataset.getId());
            dimMap.put(dimension.getNumber(), Sets.newHashSet(allMembers));
        }
    }

    /**
     * Returns true when there are no Account members to copy, and a null or empty map counts as
     * none. When NORMAL has an Account entry, that entry decides alone. Otherwise SRC and TAR must
     * both exist with the same number of dimensions, and both must hold Account members. For
     * example, SRC with Account and Entity against TAR with only Account gives true from the size
     * check.
     */
    public static boolean checkDataSetAccountIsNull(Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap) {
        if (allMap == null || allMap.isEmpty()) {
            return true;
        }
        Map<String, Set<Member>> stringSetMap = allMap.get(CopyConditionTypeEnum.NORMAL);
        // containsKey lets an Account entry with a null value be decided here, giving true.
        if (stringSetMap != null && stringSetMap.containsKey(SysDimensionEnum.Account.getNumber())) {
            Set<Member> members = stringSetMap.get(SysDimensionEnum.Account.getNumber());
            return CollectionUtils.isEmpty(members);
        }
        Map<String, Set<Member>> srcMap = allMap.get(CopyConditionTypeEnum.SRC);
        Map<String, Set<Member>> tarMap = allMap.get(CopyConditionTypeEnum.TAR);

        if (srcMap == null || tarMap == null || srcMap.size() != tarMap.size()) {
            return true;
        }
        Set<Member> srcMembers = srcMap.get(SysDimensionEnum.Account.getNumber());
        Set<Member> tarMembers = tarMap.get(SysDimensionEnum.Account.getNumber());
        return CollectionUtils.isEmpty(srcMembers) || CollectionUtils.isEmpty(tarMembers);
    }


}
