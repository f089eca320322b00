package kd.epm.eb.spread.template;

import kd.epm.eb.common.member.f7.MemberF7Parameter;
import com.alibaba.fastjson.JSON;
import java.util.Set;
import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;

/** Excluding members from the ranges chosen on templates. */
public class TemplateRemoveHelper {

    private Object excludeParam;
    private String showNameString;

    /** The ids of the members the conditions exclude. */
    public Set<Long> getExcludeMemberIdSet(List<MemberCondition> conditions) {
        Set<Long> ids = new LinkedHashSet<>();
        if (conditions != null) {
            for (MemberCondition c : conditions) {
                if (c.getRemoveBoolean() && c.getId() != null && !c.getId().isEmpty()) {
                    ids.add(Long.valueOf(c.getId()));
                }
            }
        }
        return ids;
    }

    public Object getExcludeParam() {
        return excludeParam;
    }

    private static final TemplateRemoveHelper INSTANCE = new TemplateRemoveHelper();

    public static TemplateRemoveHelper getInstance() {
        return INSTANCE;
    }

    /** The members kept in the page cache as a JSON list of maps; empty when none. */
    @SuppressWarnings("unchecked")
    public List<Map<String,Object>> getMemberMapListFromPageCache(String json) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            for (Object o : JSON.parseArray(json)) {
                list.add((Map<String, Object>) o);
            }
        }
        return list;
    }

    /** The names of the chosen members, and of the excluded ones after "-", as shown in a field. */
    public String getShowNameString(List<String> names, List<String> removeNames) {
        String shown = names == null ? "" : String.join(",", names);
        if (removeNames != null && !removeNames.isEmpty()) {
            shown += " -(" + String.join(",", removeNames) + ")";
        }
        return shown;
    }

    /** Whether the exclude switch of a chosen member is to be disabled: the F7 offers no exclusion, or the member is already an excluded one ("E"). */
    public boolean needSetNotEnableBoolan(MemberF7Parameter f7Param, String memberType) {
        return f7Param == null || !f7Param.isShowExclude() || "E".equals(memberType);
    }
}
