package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** A data set of a model, kept for its business model. */
public class Dataset extends BaseCache {
    private static final long serialVersionUID = 1L;

    private Long businessModelId = 0L;
    private String cubeNumber;
    private final List<Dimension> dimensions = new ArrayList<>();

    private final Map<String, Long> viewIds = new HashMap<>();

    Dataset() {
    }

    public Dataset(Long id, String number) {
        setId(id);
        setNumber(number);
    }

    /** Adds the views of dimensions (dimension number to view id) the data set's cube uses. */
    public void addViewIds(Map<String, Long> views) {
        if (views != null) {
            viewIds.putAll(views);
        }
    }

    public static Dataset of(DynamicObject row) {
        if (row == null) {
            return null;
        }
        Dataset d = new Dataset();
        d.setId(row.getLong("id"));
        d.setNumber(row.getString("number"));
        d.setName(row.getString("name"));
        d.businessModelId = row.getLong("businessmodel");
        d.cubeNumber = row.getString("cubenumber");
        return d;
    }

    /** The loaded data sets (by id), in their order. */
    public static List<Dataset> of(Map<Object, DynamicObject> rows) {
        List<Dataset> list = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows.values()) {
                list.add(of(row));
            }
        }
        return list;
    }

    /** The number of the data set's cube: its own when kept, else the data set's number. */
    public String getCubeNumber() {
        return cubeNumber == null || cubeNumber.isEmpty() ? getNumber() : cubeNumber;
    }

    /** The numbers of the data set's dimensions. */
    public List<String> getDimensionList() {
        List<String> numbers = new ArrayList<>();
        for (Dimension d : dimensions) {
            numbers.add(d.getNumber());
        }
        return numbers;
    }

    List<Dimension> dimensions() {
        return new ArrayList<>(dimensions);
    }

    public void addDimension(Dimension dimension) {
        if (dimension != null && !dimensions.contains(dimension)) {
            dimensions.add(dimension);
        }
    }

    Long getBusinessModelId() {
        return businessModelId;
    }
}
