// Stand-in for the host platform: the layout of a flex panel: how its children are laid out.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<FlexPanelAp> {
    public void setDirection(String direction) {
        features.put("direction", direction);
    }

    public void setJustifyContent(String justifyContent) {
        features.put("justifyContent", justifyContent);
    }

    public void setAlignItems(String alignItems) {
        features.put("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        features.put("alignContent", alignContent);
    }

    /** How content beyond the panel shows: "auto" scrolls, "hide" clips. */
    public void setOverflow(String overflow) {
        features.put("overflow", overflow);
    }

    public void setRadius(String radius) {
        features.put("radius", radius);
    }

    public void setWrap(boolean wrap) {
        features.put("wrap", wrap);
    }
}
