package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/** The model of controls a page adds at run time: its areas, each a panel holding elements. */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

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

    /** The element with this key (sign) in any area; null when none. */
    public Element findElementBySign(String sign) {
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                if (element.getSign() != null && element.getSign().equals(sign)) {
                    return element;
                }
            }
        }
        return null;
    }

    /** Makes the elements' keys controls of the view, which the plug-in creates in onGetControl. */
    public void bindCtrlMapping(IFormView view) {
        List<String> signs = new ArrayList<>();
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                if (element.getSign() != null) {
                    signs.add(element.getSign());
                }
            }
        }
        if (view != null && !signs.isEmpty()) {
            view.addCustomControls(signs.toArray(new String[0]));
        }
    }

    /**
     * Draws the page's areas in the view: each area's panel gets its elements (key, name and
     * look), and the elements become controls of the view.
     */
    public void updatePage(IFormView view) {
        for (Area area : areaList) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Element element : area.getElementListList()) {
                Map<String, Object> item = new LinkedHashMap<>(element.getUserObjects());
                item.put("key", element.getSign());
                item.put("name", element.getName());
                items.add(item);
            }
            Map<String, Object> metadata = new LinkedHashMap<>(2);
            metadata.put("items", items);
            view.updateControlMetadata(area.getKey(), metadata);
        }
        bindCtrlMapping(view);
    }
}
