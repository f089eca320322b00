package kd.epm.eb.formplugin.erp.scheme;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/** The context of a distribution scheme as the scheme's wizard hands it to its pages ("schemeContext"). */
public final class ErpSchemeJobs {
    private ErpSchemeJobs() {
    }

    public static DisSchemeContext context(long schemeId, long modelId) {
        McSchemeBean scheme = new McSchemeBean();
        scheme.setId(schemeId);
        scheme.setModelId(modelId);
        scheme.setBizModelId(0L);
        DisSchemeContext context = new DisSchemeContext();
        context.setSchemeBean(scheme);
        return context;
    }

    public static String encoded(DisSchemeContext context) {
        return SerializationUtils.serializeToBase64(context);
    }

    /** A context with templates and members chosen (dimension to view to member ids). */
    public static String encoded(long schemeId, long modelId, Set<Long> templateIds, Map<String, Map<Long, List<Long>>> members) {
        DisSchemeContext context = context(schemeId, modelId);
        context.setSelectedTemplateIds(templateIds);
        context.setSelectedMemberIds(members);
        return encoded(context);
    }
}
