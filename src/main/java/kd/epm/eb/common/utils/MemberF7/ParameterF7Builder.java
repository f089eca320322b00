/*
 * Collects the options of a member F7 through chained setters and turns them into a parameter
 * object on build. Only the type "single" is known: it gives a SingleTreeF7Parameter with the data
 * sets, the analyse-view switch, the default view id and the force-disable flag. Any other type,
 * null included, raises IllegalArgumentException.
 */
package kd.epm.eb.common.utils.MemberF7;

import java.util.List;

import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;

/** Builds the parameter of a member F7 of a type ("single": a single-selection tree). */
public class ParameterF7Builder {
    private final String type;
    private List<Long> dataSetIds;
    /**
     * The analyse view is on unless a caller turns it off.
     */
    private boolean openAnalyseView = true;
    private Long defaultViewId;
    private boolean forceDisableView;

    public ParameterF7Builder(String type) {
        this.type = type;
    }

    /** Members are limited to the data sets. */
    public ParameterF7Builder setDataSetIds(List<Long> dataSetIds) {
        this.dataSetIds = dataSetIds;
        return this;
    }

    public ParameterF7Builder setOpenAnalyseView(boolean openAnalyseView) {
        this.openAnalyseView = openAnalyseView;
        return this;
    }

    public ParameterF7Builder setDefauteViewid(Long viewId) {
        this.defaultViewId = viewId;
        return this;
    }

    public ParameterF7Builder setForceDisableView(boolean forceDisableView) {
        this.forceDisableView = forceDisableView;
        return this;
    }

    public Object build() {
        // The constant comes first, so a null type reaches the exception instead of a
        // NullPointerException.
        if ("single".equals(type)) {
            return new SingleTreeF7Parameter(dataSetIds, openAnalyseView, defaultViewId, forceDisableView);
        }
        throw new IllegalArgumentException("no member F7 of type " + type);
    }
}
