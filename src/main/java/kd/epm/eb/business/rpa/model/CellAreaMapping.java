package kd.epm.eb.business.rpa.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The cell mappings of one data area of a report ("g_1" for a fixed area, "f_1" for a float area).
 */
public class CellAreaMapping {

    private String area;
    private List<Object> mappings = new ArrayList<>();

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public List<Object> getMappings() {
        return mappings;
    }

    public void setMappings(List<Object> mappings) {
        this.mappings = mappings;
    }
}
