package kd.epm.eb.business.erp.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * Small helpers shared by the distribution steps.
 */
public class ErpCommonHelper {

    /** Parameter that lets users add children below members controlled by a distribution. */
    private static final String PARAM_ADD_SUB = "erp_addsub";

    /** Preset members of the system dimensions besides the root (whose number is the dimension's). */
    private static final Map<String, String[]> PRESET = new HashMap<>();

    static {
        PRESET.put("InternalCompany", new String[]{"ICNone", "ICTotal", "ICEntity"});
        PRESET.put("AuditTrail", new String[]{"EntityInput", "ATTotal"});
        PRESET.put("ChangeType", new String[]{"CurrentPeriod", "CTTotal"});
        PRESET.put("Currency", new String[]{"DC", "LC"});
        PRESET.put("DataType", new String[]{"Budget", "Actual"});
        PRESET.put("Metric", new String[]{"Money", "Quantity"});
    }

    private ErpCommonHelper() {
    }

    /** The preset member numbers of a dimension: its root, and its system members. */
    public static Set<String> getPersetNumbers(String dimNumber) {
        Set<String> numbers = new HashSet<>(8);
        if (dimNumber == null) {
            return numbers;
        }
        numbers.add(dimNumber);
        String[] preset = PRESET.get(dimNumber);
        if (preset != null) {
            Collections.addAll(numbers, preset);
        }
        return numbers;
    }

    /**
     * A number not yet in the used set, from the given one: the number itself, or it with "_1",
     * "_2", ..., cut so the whole fits the given length.
     */
    public static String buildNumber(String number, Set<String> used, int maxLength) {
        String base = number.length() > maxLength ? number.substring(0, maxLength) : number;
        if (!used.contains(base)) {
            return base;
        }
        for (int i = 1; ; i++) {
            String suffix = "_" + i;
            String head = number.length() + suffix.length() > maxLength ? number.substring(0, maxLength - suffix.length()) : number;
            String candidate = head + suffix;
            if (!used.contains(candidate)) {
                return candidate;
            }
        }
    }

    /** A value of a nested map by a dotted path ("parent.number"); null when a step is missing. */
    @SuppressWarnings("unchecked")
    public static Object getObject(Map<String, Object> map, String path) {
        Object current = map;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(key);
        }
        return current;
    }

    /** Whether users may add children below members a distribution controls in the model. */
    public static boolean isAddSub(long modelId) {
        String value = ParamServiceHelper.queryParam(PARAM_ADD_SUB + "_" + modelId,
                ParamServiceHelper.queryParam(PARAM_ADD_SUB, "false"));
        return Boolean.parseBoolean(value) || "1".equals(value);
    }

    /** The preset member numbers of a dimension; a custom dimension also has its "none" member. */
    public static Set<String> getPersetNumbers(String dimNumber, Long viewId, IModelCacheHelper modelCache) {
        Set<String> numbers = getPersetNumbers(dimNumber);
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension != null && dimension.getNoneNumber() != null) {
            numbers.add(dimension.getNoneNumber());
        }
        return numbers;
    }

    /** Loads the mappings of earlier batches into the receiving state (entity number to origin id to local id). */
    public static void initOldMapping(ReceiveSchemeContext context) {
        Map<String, Map<Long, Long>> oldMappings = context.getOldMappings();
        oldMappings.clear();
        Long modelId = context.getMcSchemeNoticeBean().getTarModelId();
        for (DynamicObject row : QueryServiceHelper.query(ErpMappingRelationService.ENTITY, "entitynumber,originbizid,targetbizid",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            oldMappings.computeIfAbsent(row.getString("entitynumber"), k -> new HashMap<>(64))
                    .put(row.getLong("originbizid"), row.getLong("targetbizid"));
        }
    }

    /** Drops the mappings of earlier batches from the receiving state. */
    public static void clearOldMapping(ReceiveSchemeContext context) {
        context.getOldMappings().clear();
    }

    /** The members selected in a view of a dimension (empty when none). */
    public static Set<Member> getSelectedViewMemberSet(Map<String, Map<Long, Set<Member>>> selected, String dimNumber, Long viewId) {
        Map<Long, Set<Member>> byView = selected == null ? null : selected.get(dimNumber);
        Set<Member> members = byView == null ? null : byView.get(viewId == null ? 0L : viewId);
        return members == null ? new HashSet<>() : members;
    }
}
