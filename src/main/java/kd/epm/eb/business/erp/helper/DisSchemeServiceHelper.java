/*
 * Builds the editing state of one distribution scheme from two queries: the scheme header, then
 * every detail row of the scheme. Each detail row is sorted into one of three places by its entity
 * number or strategy: selected template ids, selected catalog ids, or a nested member map keyed by
 * dimension number and then view id.
 */
package kd.epm.eb.business.erp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/**
 * Loads a distribution scheme (epbs_mc_disscheme: model, bizmodel) and what it distributes
 * (epbs_mc_disschemedetail: strategy, bizid, entitynumber, config = "view id!dimension number"
 * for members) into the editing state.
 */
public class DisSchemeServiceHelper {

    /**
     * Static methods only; no instances.
     */
    private DisSchemeServiceHelper() {
    }

    public static DisSchemeContext getDisSchemeContext(Long schemeId) {
        DisSchemeContext context = new DisSchemeContext();
        // queryOne gives null for an unknown id, and then the bean carries only the scheme id.
        DynamicObject scheme = QueryServiceHelper.queryOne("epbs_mc_disscheme", "id,model,bizmodel",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        McSchemeBean bean = new McSchemeBean();
        bean.setId(schemeId);
        if (scheme != null) {
            bean.setModelId(scheme.getLong("model"));
            bean.setBizModelId(scheme.getLong("bizmodel"));
        }
        context.setSchemeBean(bean);
        Map<String, Map<Long, List<Long>>> members = new HashMap<>(16);
        for (DynamicObject detail : QueryServiceHelper.query("epbs_mc_disschemedetail", "strategy,bizid,entitynumber,config",
                new QFilter[]{new QFilter("scheme", "=", schemeId)})) {
            String entity = detail.getString("entitynumber");
            long bizId = detail.getLong("bizid");
            // Template and catalog rows are checked first, so such a row is never read as a member
            // row, even if its strategy is eb_member.
            if ("eb_templateentity".equals(entity)) {
                context.getSelectedTemplateIds().add(bizId);
            } else if ("eb_templatecatalog".equals(entity)) {
                context.getSelectedTemplateCataLogIds().add(bizId);
            } else if ("eb_member".equals(detail.getString("strategy")) && detail.getString("config") != null) {
                // The split limit of 2 keeps any later "!" inside the dimension number. For
                // example, "12!Entity" gives view 12 in dimension "Entity".
                String[] config = detail.getString("config").split("!", 2);
                // A config with no "!" is skipped.
                if (config.length < 2) {
                    continue;
                }
                // Long.valueOf throws NumberFormatException if the part before "!" is not numeric.
                List<Long> ids = members.computeIfAbsent(config[1], k -> new HashMap<>(4))
                        .computeIfAbsent(Long.valueOf(config[0]), k -> new ArrayList<>());
                // A row of epm_dimension creates the dimension and view entry but adds no member
                // id, so that view can have an empty list.
                if (!"epm_dimension".equals(entity)) {
                    ids.add(bizId);
                }
            }
        }
        context.setSelectedMemberIds(members);
        // Stores a copy of the selected template ids as they stand after loading, in their
        // insertion order, under "eb_member".
        context.getLastParseParam().put("eb_member", new LinkedHashSet<>(context.getSelectedTemplateIds()));
        return context;
    }
}
