// Stand-in for the host platform: where and how a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private boolean noSwitchFocus;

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

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : " in " + targetKey) + (noSwitchFocus ? " (no focus)" : "");
    }
}
