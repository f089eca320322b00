package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

/**
 * What a dimension manager page has selected: model, dimension, view, member and data set.
 * Each part is loaded from the data store when its id is set.
 */
public class DimManagerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ModelInfo model;
    private DimensionInfo dimension;
    private ViewInfo view;
    private MemberInfo member;
    private DatasetInfo dataset;

    public DimManagerInfo() {
    }

    public DimManagerInfo(Long modelId, Long dimensionId, Long memberId) {
        setModel(modelId);
        setDimension(dimensionId);
        setMember(memberId);
    }

    public DimManagerInfo(Long modelId, Long dimensionId, Long memberId, Long viewId) {
        setModel(modelId);
        setDimension(dimensionId);
        setView(viewId);
        setMember(memberId);
    }

    public ModelInfo getModel() {
        return model;
    }

    public Long getModelId() {
        return model == null ? null : model.getId();
    }

    public void setModel(Long modelId) {
        this.model = modelId == null ? null : new ModelInfo(modelId);
    }

    public DimensionInfo getDimension() {
        return dimension;
    }

    public Long getDimensionId() {
        return dimension == null ? null : dimension.getId();
    }

    /** Selecting another dimension clears the member and the view. */
    public void setDimension(Long dimensionId) {
        this.dimension = dimensionId == null ? null : new DimensionInfo(dimensionId);
        this.member = null;
        this.view = null;
    }

    public ViewInfo getView() {
        return view;
    }

    public Long getViewId() {
        return view == null ? 0L : view.getId();
    }

    public void setView(Long viewId) {
        this.view = viewId == null ? null : new ViewInfo(viewId);
    }

    public MemberInfo getMember() {
        return member;
    }

    public Long getMemberId() {
        return member == null ? 0L : member.getId();
    }

    /** Loads the member from the entity of the current view's members, or of the dimension's. */
    public void setMember(Long memberId) {
        if (memberId == null) {
            this.member = null;
            return;
        }
        String entity = view != null && view.getId() != null && view.getId() != 0L ? "eb_viewmember"
                : dimension == null ? null : dimension.getMembermodel();
        this.member = new MemberInfo(memberId, entity, dimension);
    }

    public void setMemberNull() {
        this.member = null;
    }

    public DatasetInfo getDataset() {
        return dataset;
    }

    public void setDataset(Long datasetId) {
        this.dataset = datasetId == null ? null : new DatasetInfo(datasetId);
    }
}
