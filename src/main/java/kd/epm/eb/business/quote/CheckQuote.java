package kd.epm.eb.business.quote;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * What a reference check looks for: objects of one type (members, variables, views, ...) of a
 * dimension of a model, and how far it looks.
 */
public class CheckQuote {

    private final Long modelId;
    private final Long dimensionId;
    private final Set<Long> ids;
    private final MemberTypeEnum type;
    private Long viewId = 0L;
    private Long datasetId = 0L;
    private boolean checkChild;
    private boolean dataCheck;
    private boolean onlyCurrView;
    private boolean checkReport;
    private final Set<MemberQuoteResourceEnum> excludes = new HashSet<>();

    public CheckQuote(Long modelId, Long dimensionId, Set<Long> ids, MemberTypeEnum type) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.ids = ids == null ? new LinkedHashSet<>() : new LinkedHashSet<>(ids);
        this.type = type;
    }

    Long getModelId() {
        return modelId;
    }

    Long getDimensionId() {
        return dimensionId;
    }

    Set<Long> getIds() {
        return ids;
    }

    MemberTypeEnum getType() {
        return type;
    }

    public Long getViewId() {
        return viewId;
    }

    void setViewId(Long viewId) {
        this.viewId = viewId == null ? 0L : viewId;
    }

    Long getDatasetId() {
        return datasetId;
    }

    /** Looks only at references from this dataset. */
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId == null ? 0L : datasetId;
    }

    boolean isCheckChild() {
        return checkChild;
    }

    /** Looks at the objects' descendants too. */
    public void setCheckChild(boolean checkChild) {
        this.checkChild = checkChild;
    }

    boolean isDataCheck() {
        return dataCheck;
    }

    /** Looks at the reports that hold data of the members too. */
    public void setDataCheck(boolean dataCheck) {
        this.dataCheck = dataCheck;
    }

    boolean isOnlyCurrView() {
        return onlyCurrView;
    }

    /** Looks only at references in the view. */
    public void setOnlyCurrView(boolean onlyCurrView) {
        this.onlyCurrView = onlyCurrView;
    }

    boolean isCheckReport() {
        return checkReport;
    }

    /** Looks at the reports made for the members too. */
    public void setCheckReport(boolean checkReport) {
        this.checkReport = checkReport;
    }

    Set<MemberQuoteResourceEnum> getExcludes() {
        return excludes;
    }

    /** Ignores references from this kind of resource. */
    public void addExclude(MemberQuoteResourceEnum resource) {
        excludes.add(resource);
    }

    /** Ignores the kinds of resource listed (comma-separated names) in the parameter of this key. */
    public void addAllExclude(String paramKey) {
        String value = ParamServiceHelper.queryParam(paramKey, "");
        for (String name : value.split(",")) {
            for (MemberQuoteResourceEnum resource : MemberQuoteResourceEnum.values()) {
                if (resource.name().equalsIgnoreCase(name.trim())) {
                    excludes.add(resource);
                }
            }
        }
    }
}
