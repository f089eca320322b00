/*
 * Holds the settings of one report element, which ModelHelper.getModel parses from the element's
 * JSON with fastjson and updateModel writes back. The list and object fields start empty, so a
 * report with no settings reads as no dimensions, views or edits rather than null.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * The settings of a report element of a canvas: model, template, dataset, dimensions and views, edited cells.
 */
public class ReportModel {

    private String model;
    private String tempId;
    private String dataset;
    /**
     * Each entry is a dimension with its fixed flag and the members picked for it.
     */
    private List<DimensionModel> dims = new ArrayList<>();
    /**
     * Maps a dimension number to a view id; ModelHelper.getViewMap turns it into a map of Long
     * values.
     */
    private JSONObject dimensionViews = new JSONObject();
    /**
     * Each edited cell is an open key-value map, kept as its JSON gives it.
     */
    private List<Map<String, Object>> changeCells = new ArrayList<>();

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        // The list is stored as passed, not copied, so later changes to it show here.
        this.dims = dims;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }

    public List<Map<String, Object>> getChangeCells() {
        return changeCells;
    }

    public void setChangeCells(List<Map<String, Object>> changeCells) {
        this.changeCells = changeCells;
    }
}
