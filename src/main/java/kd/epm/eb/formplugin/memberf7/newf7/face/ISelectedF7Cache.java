package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;
import kd.epm.eb.formplugin.memberf7.newf7.SelectedMember;

/**
 * The members chosen in a member F7, kept in the page cache in the order they were chosen: member
 * id (as a string) to its values ("id", "nu" number, "na" name, "sc" scope, "ty" type, "le" level,
 * "ex" excluded "1"/"0").
 */
public interface ISelectedF7Cache {
    String CACHE_SELECTED_MEMBERS = "f7_selected_members";

    default LinkedHashMap<String, Map<String, String>> getSelectedIdsFromCache(IPageCache pageCache) {
        String json = pageCache.get(CACHE_SELECTED_MEMBERS);
        if (json == null || json.isEmpty()) {
            return new LinkedHashMap<>(16);
        }
        return JSON.parseObject(json, new TypeReference<LinkedHashMap<String, Map<String, String>>>() {});
    }

    /** Keeps the selection; null or empty clears it. */
    default void cacheSelectMember(IPageCache pageCache, Map<String, Map<String, String>> selectedMembers) {
        if (selectedMembers == null || selectedMembers.isEmpty()) {
            pageCache.remove(CACHE_SELECTED_MEMBERS);
        } else {
            pageCache.put(CACHE_SELECTED_MEMBERS, JSON.toJSONString(selectedMembers));
        }
    }

    default void putSelectedMember(Map<String, Map<String, String>> selectedMembers, SelectedMember member) {
        Map<String, String> values = new LinkedHashMap<>(8);
        values.put("id", String.valueOf(member.getId()));
        values.put("nu", member.getNumber());
        values.put("na", member.getName());
        values.put("sc", member.getScope() == null ? null : String.valueOf(member.getScope()));
        values.put("ty", member.getType());
        values.put("le", member.getLevel() == null ? "0" : String.valueOf(member.getLevel()));
        values.put("ex", member.isExclude() ? "1" : "0");
        selectedMembers.put(String.valueOf(member.getId()), values);
    }
}
