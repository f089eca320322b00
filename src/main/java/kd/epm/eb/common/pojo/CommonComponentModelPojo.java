package kd.epm.eb.common.pojo;

public class CommonComponentModelPojo {
    private String insideHtmlString;
    private String prefabricatedValueString;
    private StylePojo rootStylePojo;

    public void setInsideHtmlString(String insideHtmlString) {
        this.insideHtmlString = insideHtmlString;
    }

    public String getPrefabricatedValueString() {
        return prefabricatedValueString;
    }

    public void setPrefabricatedValueString(String prefabricatedValueString) {
        this.prefabricatedValueString = prefabricatedValueString;
    }

    public void setRootStylePojo(StylePojo rootStylePojo) {
        this.rootStylePojo = rootStylePojo;
    }
}
