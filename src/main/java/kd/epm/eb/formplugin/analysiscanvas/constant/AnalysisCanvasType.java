/*
 * Each constant pairs a fixed tree-node value with a display name that is resolved through
 * ResManager from its resource id.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * The nodes of the shared analysis canvas tree: all, received shares, own shares.
 */
public enum AnalysisCanvasType {
    ALL("all", "全部", "AnalysisCanvasType_0"),
    RECEIVE("receive", "我接收到的分享", "AnalysisCanvasType_1"),
    SHARE("share", "我分享的", "AnalysisCanvasType_2");

    private final String value;
    private final String name;
    private final String resId;

    AnalysisCanvasType(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    /**
     * The text is resolved on every call from resId in the epm-eb-formplugin project, with name as
     * the default text.
     */
    public String getName() {
        return ResManager.loadKDString(name, resId, "epm-eb-formplugin");
    }
}
