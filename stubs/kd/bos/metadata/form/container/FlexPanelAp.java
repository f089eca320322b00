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

    public void setWrap(boolean wrap) {
        features.put("wrap", wrap);
    }
}
