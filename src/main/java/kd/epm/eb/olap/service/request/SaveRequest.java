/*
 * Carries one write of cells into a model's dataset: the model and dataset ids, the cells, and
 * view ids keyed by string. The constructors and both collection setters turn null into an empty
 * collection, so getDatas and getViewMap never return null, while either id may stay null.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;

/** Cells to write into a model's dataset, with the views of their dimensions. */
public class SaveRequest {

    public SaveRequest() {
        // Passing nulls gives an empty cell list and an empty view map rather than null fields.
        this(null, null, null, null);
    }


    private Long modelId;
    private Long datasetId;
    private List<BGCell> datas;
    private Map<String, Long> viewMap;

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas, Map<String, Long> viewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.datas = datas == null ? new ArrayList<>() : datas;
        // A LinkedHashMap keeps the views in the order they are put.
        this.viewMap = viewMap == null ? new LinkedHashMap<>() : viewMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<BGCell> getDatas() {
        return datas;
    }

    public void setDatas(List<BGCell> datas) {
        this.datas = datas == null ? new ArrayList<>() : datas;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap == null ? new LinkedHashMap<>() : viewMap;
    }
}
