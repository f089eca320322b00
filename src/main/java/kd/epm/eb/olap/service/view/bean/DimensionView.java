/*
 * Holds one dimension view as a serializable bean: its id, number, localized name and description,
 * model, dimension and view group. The static of builds a view from a record of eb_dimensionview
 * and turns each reference field into a Long through toLong. The setters let a caller fill or
 * change the view, and setId gives it its id once it is saved.
 */
package kd.epm.eb.olap.service.view.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** A view of a dimension (a way to arrange its members), in a view group, of a model. */
public class DimensionView implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private Long id;
    private Long modelId;
    private String number;
    private ILocaleString description;
    private ILocaleString name;
    private Long viewGroupId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getNumber() {
        return number;
    }

    /** The view of a record of eb_dimensionview. */
    public static DimensionView of(DynamicObject record) {
        DimensionView view = new DimensionView();
        // The id goes through toLong as well, so a record without an id gives a view whose id is
        // null.
        view.id = toLong(record.get("id"));
        view.number = record.getString("number");
        // getLocaleString keeps the name in every language rather than as one string.
        view.name = record.getLocaleString("name");
        view.description = record.getLocaleString("description");
        view.modelId = toLong(record.get("model"));
        view.dimensionId = toLong(record.get("dimension"));
        view.viewGroupId = toLong(record.get("viewgroup"));
        return view;
    }

    /**
     * Takes the id of a referenced record, gives null for a null or empty value and parses
     * anything else: a referenced record with id 42 gives 42, "" gives null, and non-numeric text
     * makes Long.valueOf throw NumberFormatException.
     */
    private static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        return v == null || v.toString().isEmpty() ? null : Long.valueOf(v.toString());
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ILocaleString getName() {
        return name;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setViewGroupId(Long viewGroupId) {
        this.viewGroupId = viewGroupId;
    }
}
