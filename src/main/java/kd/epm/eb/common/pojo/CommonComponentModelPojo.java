/*
 * Holds a component's inner HTML, a preset value and a root style, set through chained setters
 * that return this. Only the preset value has a getter.
 */
package kd.epm.eb.common.pojo;

public class CommonComponentModelPojo {
    private String insideHtmlString;
    private String prefabricatedValueString;
    private StylePojo rootStylePojo;

    public CommonComponentModelPojo setInsideHtmlString(String insideHtmlString) {
        this.insideHtmlString = insideHtmlString;
        return this;
    }

    public String getPrefabricatedValueString() {
        return prefabricatedValueString;
    }

    public CommonComponentModelPojo setPrefabricatedValueString(String prefabricatedValueString) {
        this.prefabricatedValueString = prefabricatedValueString;
        return this;
    }

    public CommonComponentModelPojo setRootStylePojo(StylePojo rootStylePojo) {
        this.rootStylePojo = rootStylePojo;
        return this;
    }
}
