package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A small table kept in the page cache: a name, the names of its columns, and its rows. */
public class DynamicInfoCollection implements Serializable {
    private Long datasetId;
    private Long accountId;

    private static final long serialVersionUID = 1L;

    private String name;
    private final List<String> props;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String name, String[] props) {
        this.name = name;
        this.props = new ArrayList<>(Arrays.asList(props));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getProps() {
        return props;
    }

    public List<InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Adds a row: the values in the order of the columns (a shorter row leaves the columns after it empty). */
    public void addInfo(Object[] vals) {
        if (vals == null || vals.length > props.size()) {
            throw new IllegalArgumentException("values do not match the columns " + props);
        }
        values.add(new InfoObject(Arrays.copyOf(vals, props.size())));
    }

    /** Adds the row of a member: its id, number and name, its dimension's number and its view's number. */
    public void addInfo(Long id, String number, String name, String dimNumber, String viewNumber) {
        addInfo(new Object[]{id, number, name, dimNumber, viewNumber});
    }

    /** The column's value in every row, in row order. */
    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> list = new ArrayList<>(values.size());
        for (InfoObject info : values) {
            list.add(info.getValueByPropName(prop));
        }
        return list;
    }

    /** The column's value in the first row whose other column holds the given value; null when none does. */
    public Object getValOfOnePropByAnotherProp(String prop, String anotherProp, Object anotherValue) {
        for (InfoObject info : values) {
            Object v = info.getValueByPropName(anotherProp);
            if (v == null ? anotherValue == null : v.equals(anotherValue)) {
                return info.getValueByPropName(prop);
            }
        }
        return null;
    }

    /** A row of the table. */
    public class InfoObject implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object[] vals;

        InfoObject(Object[] vals) {
            this.vals = vals;
        }

        /** The row's value of the column; null for a column the table does not have. */
        public Object getValueByPropName(String prop) {
            int i = props.indexOf(prop);
            return i < 0 ? null : vals[i];
        }
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
