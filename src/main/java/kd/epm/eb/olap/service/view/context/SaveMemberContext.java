package kd.epm.eb.olap.service.view.context;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Model;
/** What saving imported members needs: the model cache, the dimension, its member entity and table, the view, the dataset and whether rows are added or also updated. */
public class SaveMemberContext {

    private IModelCacheHelper modelCache;
    private String dimNumber;
    private String memberModel;
    private String memberTable;
    private Long viewId;

    public SaveMemberContext(IModelCacheHelper modelCache, String dimNumber, String memberModel, String memberTable, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.memberModel = memberModel;
        this.memberTable = memberTable;
        this.viewId = viewId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getMemberTable() {
        return memberTable;
    }

    public Long getViewId() {
        return viewId;
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }


    private Long datasetId;
    private MemberOperEnum operationType;

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }

    /** The model of the members. */
    public Model getModel() {
        return modelCache.getModelobj();
    }

    /** The id of the members' dimension. */
    public Long getDimensionId() {
        return modelCache.getDimension(dimNumber).getId();
    }
}
