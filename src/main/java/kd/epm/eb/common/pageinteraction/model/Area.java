package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A panel of the page (by its key) and the elements added to it, in order. */
public class Area implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<Element> elementList = new ArrayList<>();

    public Area(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<Element> getElementListList() {
        return elementList;
    }

    public void addElement(Element element) {
        elementList.add(element);
    }
}
