package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/**
 * The state of editing a distribution scheme: the scheme, the members selected per dimension and
 * view (dimension number to view id to member ids; an empty list means the dimension alone), the
 * templates and template catalogs selected, and what the last parse of the templates was made from.
 */
public class DisSchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private McSchemeBean schemeBean;
    private Map<String, Map<Long, List<Long>>> selectedMemberIds = new HashMap<>(16);
    private Set<Long> selectedTemplateIds = new LinkedHashSet<>();
    private Set<Long> selectedTemplateCataLogIds = new LinkedHashSet<>();
    private final Map<String, Set<Long>> lastParseParam = new HashMap<>(4);

    public McSchemeBean getSchemeBean() {
        return schemeBean;
    }

    public void setSchemeBean(McSchemeBean schemeBean) {
        this.schemeBean = schemeBean;
    }

    public Map<String, Map<Long, List<Long>>> getSelectedMemberIds() {
        return selectedMemberIds;
    }

    public void setSelectedMemberIds(Map<String, Map<Long, List<Long>>> selectedMemberIds) {
        this.selectedMemberIds = selectedMemberIds;
    }

    public Set<Long> getSelectedTemplateIds() {
        return selectedTemplateIds;
    }

    public void setSelectedTemplateIds(Set<Long> selectedTemplateIds) {
        this.selectedTemplateIds = selectedTemplateIds;
    }

    public Set<Long> getSelectedTemplateCataLogIds() {
        return selectedTemplateCataLogIds;
    }

    public void setSelectedTemplateCataLogIds(Set<Long> selectedTemplateCataLogIds) {
        this.selectedTemplateCataLogIds = selectedTemplateCataLogIds;
    }

    /** What the last parse was made from, by parse kind (e.g. the template ids under "eb_member"). */
    public Map<String, Set<Long>> getLastParseParam() {
        return lastParseParam;
    }

    /** The dimensions the scheme distributes. */
    public Set<String> getDisDimNumSet() {
        return selectedMemberIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(selectedMemberIds.keySet());
    }

    /** The selected members as members of the model: dimension number to view id to members. */
    public Map<String, Map<Long, Set<Member>>> getSelectedViewMembers() {
        Map<String, Map<Long, Set<Member>>> result = new HashMap<>(16);
        if (selectedMemberIds == null || schemeBean == null) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(schemeBean.getModelId());
        for (Map.Entry<String, Map<Long, List<Long>>> dim : selectedMemberIds.entrySet()) {
            Map<Long, Set<Member>> byView = result.computeIfAbsent(dim.getKey(), k -> new HashMap<>(4));
            for (Map.Entry<Long, List<Long>> view : dim.getValue().entrySet()) {
                List<Long> ids = view.getValue() == null ? new ArrayList<>() : view.getValue();
                byView.put(view.getKey(), new LinkedHashSet<>(modelCache.getMembers(dim.getKey(), view.getKey(), ids)));
            }
        }
        return result;
    }
}
