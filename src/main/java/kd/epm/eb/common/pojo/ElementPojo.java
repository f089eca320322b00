package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Map;

public class ElementPojo {
    private List<String> classStringList;
    private Map<String, String> attributeMap;
    private StylePojo stylePojo;
    private ElementPojo parentElementPojo;

    public void setClassStringList(List<String> classStringList) {
        this.classStringList = classStringList;
    }

    public void setAttributeMap(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public void setParentElementPojo(ElementPojo parentElementPojo) {
        this.parentElementPojo = parentElementPojo;
    }
}
