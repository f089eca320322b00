// Stand-in for the host platform: where and how a form opens.
package kd.bos.form;

import java.util.Map;

/**
 * Holds where and how a form opens, starting as a new tab of the main page; toString joins the
 * show type with whichever other settings are set.
 */
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private boolean noSwitchFocus;
    private StyleCss inlineStyleCss;
    private FloatingDirection floatingDirection;
    private Map<String, String> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setNoSwitchFocus(boolean noSwitchFocus) {
        this.noSwitchFocus = noSwitchFocus;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : " in " + targetKey) + (noSwitchFocus ? " (no focus)" : "")
                + (inlineStyleCss == null ? "" : " " + inlineStyleCss) + (floatingDirection == null ? "" : " " + floatingDirection)
                + (custParam == null ? "" : " " + custParam);
    }
}
