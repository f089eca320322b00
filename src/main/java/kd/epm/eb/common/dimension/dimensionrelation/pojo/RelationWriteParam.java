/*
 * Gathers the inputs of a combination import into one mutable object that callers fill through
 * setters before passing it on. The rows are arrays of cell text, and the relation is a
 * DimRelation that maps keys to its dimension entries. Each setter stores the reference it is
 * given, with no copy or check. A later change to a list by the caller therefore shows through the
 * getters.
 */
package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;

/** An import of member combinations: the rows read, the relation, its columns' keys (in order) and the model. */
public class RelationWriteParam {
    /**
     * Each array is one row's cells; rows may differ in length, since nothing here checks them
     * against the head.
     */
    private List<String[]> dataList;
    private DimRelation dimRelation;
    /**
     * The column keys, held in the order in which they were given.
     */
    private List<String> head;
    private Map<String,String> propertyMap;
    private Long modelId;

    public void setDataList(List<String[]> dataList) {
        this.dataList = dataList;
    }

    public void setDimRelation(DimRelation dimRelation) {
        this.dimRelation = dimRelation;
    }

    public void setHead(List<String> head) {
        this.head = head;
    }

    public void setPropertyMap(Map<String,String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<String[]> getDataList() {
        return dataList;
    }

    public DimRelation getDimRelation() {
        return dimRelation;
    }

    public List<String> getHead() {
        return head;
    }

    public Long getModelId() {
        return modelId;
    }
}
