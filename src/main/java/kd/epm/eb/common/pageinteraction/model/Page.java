package kd.epm.eb.common.pageinteraction.model;

import java.util.ArrayList;
import java.util.List;

/** The model of controls a page adds at run time: its areas, each a panel holding elements. */
public class Page {
    private String key;
    private String name;
    private final List<Area> areaList = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    public void addArea(Area area) {
        areaList.add(area);
    }
}
