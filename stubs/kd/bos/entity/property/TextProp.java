// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    private int maxLenth = 255;

    public TextProp() {
        super(null, String.class);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
