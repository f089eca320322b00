package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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

    /** Shows the page's controls on the view: their keys become its controls and each area is shown anew. */
    public void updatePage(IFormView view) {
        bindCtrlMapping(view);
        if (view != null) {
            for (Area area : areaList) {
                view.updateView(area.getKey());
            }
        }
    }
}
