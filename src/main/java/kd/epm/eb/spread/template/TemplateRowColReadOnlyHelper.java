package kd.epm.eb.spread.template;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import java.util.Set;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;

/** Read-only rows and columns of dynamic templates: checks of their settings and the members they name. */
public class TemplateRowColReadOnlyHelper {

    /** The read-only settings of templates (by template). */
    private static final String READ_ONLY_ENTITY = "eb_dyntempl_readonlymems";

    /** Copies the read-only settings of the source template for its copy, kept under the copy's number until the copy is saved. */
    public static void addRelatedDynReadOnlySet(Map<String, List<DynamicObject>> toSaveByNumber, DynamicObject sourceTemplate, DynamicObject copy) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(READ_ONLY_ENTITY, "id", new QFilter("template", "=", sourceTemplate.getLong("id")).toArray())) {
            ids.add(row.get("id"));
        }
        if (ids.isEmpty()) {
            return;
        }
        List<DynamicObject> copies = toSaveByNumber.computeIfAbsent(copy.getString("number"), number -> new ArrayList<>());
        for (DynamicObject setting : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(READ_ONLY_ENTITY))) {
            copies.add((DynamicObject) OrmUtils.clone(setting, true, true));
        }
    }

    /** Whether no read-only setting names a member (nothing to save). */
    public static boolean checkIsEmpty(List<TemplateRowColReadOnlySettingPojo> settings) {
        if (settings == null) {
            return true;
        }
        for (TemplateRowColReadOnlySettingPojo setting : settings) {
            if (setting.getReadOnlyInfoMap() != null) {
                for (List<MemberCondition> conditions : setting.getReadOnlyInfoMap().values()) {
                    if (conditions != null && !conditions.isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Refuses (KDBizException) a read-only member that the template part no longer uses: each
     * member of a setting must be among the members that the part's members of its dimension stand for (each with its range).
     */
    public static boolean checkReadOnlyMemberQuote(List<TemplateRowColReadOnlySettingPojo> settings,
            Map<String, Map<String, List<MemberCondition>>> partDimMembers) {
        if (settings == null || partDimMembers == null) {
            return true;
        }
        for (TemplateRowColReadOnlySettingPojo setting : settings) {
            Map<String, List<MemberCondition>> partMembers = partDimMembers.get(setting.getPartNumber());
            if (partMembers == null || setting.getReadOnlyInfoMap() == null) {
                continue;
            }
            for (Map.Entry<String, List<MemberCondition>> e : setting.getReadOnlyInfoMap().entrySet()) {
                List<MemberCondition> used = partMembers.get(e.getKey());
                if (used == null || e.getValue() == null) {
                    continue;
                }
                Set<String> usedNumbers = new HashSet<>(getMemberNumberByScopeAndProp(setting.getModelId(), e.getKey(), used));
                for (MemberCondition c : e.getValue()) {
                    if (!usedNumbers.contains(c.getNumber())) {
                        throw new KDBizException(ResManager.loadResFormat("只读设置的成员“%1”已不在模板中，请重新设置。",
                            "TemplateRowColReadOnlyHelper_0", "epm-eb-spread", c.getNumber()));
                    }
                }
            }
        }
        return true;
    }

    /** The numbers of the members the conditions stand for (each member with its range), in the dimension's view of the first condition. */
    public static List<String> getMemberNumberByScopeAndProp(Long modelId, String dimNumber, List<MemberCondition> conditions) {
        List<String> numbers = new ArrayList<>();
        if (conditions == null) {
            return numbers;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        for (MemberCondition c : conditions) {
            int range = 0;
            try {
                range = c.getRange() == null || c.getRange().isEmpty() ? 0 : Integer.parseInt(c.getRange().trim());
            } catch (NumberFormatException e) {
                range = 0;
            }
            Long viewId = conditions.get(0).getViewIdLong();
            List<Member> members = cache.getMember(dimNumber, viewId, c.getNumber(), range);
            if (members == null || members.isEmpty()) {
                numbers.add(c.getNumber());
            } else {
                for (Member m : members) {
                    if (!numbers.contains(m.getNumber())) {
                        numbers.add(m.getNumber());
                    }
                }
            }
        }
        return numbers;
    }

    /** Saves the copied read-only settings of each saved template (found by its number), now on the saved template. */
    public static void saveRelatedReadOnlyConfig(Object[] savedTemplates, Map<String, List<DynamicObject>> toSaveByNumber) {
        if (savedTemplates == null || toSaveByNumber == null || toSaveByNumber.isEmpty()) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>();
        for (Object template : savedTemplates) {
            List<DynamicObject> settings = template instanceof DynamicObject ? toSaveByNumber.get(((DynamicObject) template).getString("number")) : null;
            if (settings != null) {
                for (DynamicObject setting : settings) {
                    setting.set("template", ((DynamicObject) template).getLong("id"));
                    toSave.add(setting);
                }
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}
