package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Map;

public class ElementPojo {
    private List<String> classStringList;
    private Map<String, String> attributeMap;
    private StylePojo stylePojo;
    private ElementPojo parentElementPojo;

    public ElementPojo setClassStringList(List<String> classStringList) {
        this.classStringList = classStringList;
        return this;
    }

    public ElementPojo setAttributeMap(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
        return this;
    }

    public ElementPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public ElementPojo setParentElementPojo(ElementPojo parentElementPojo) {
        this.parentElementPojo = parentElementPojo;
        return this;
    }
}
