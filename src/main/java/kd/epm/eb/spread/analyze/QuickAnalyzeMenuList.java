package kd.epm.eb.spread.analyze;

public class QuickAnalyzeMenuList {

    public Object displayMenuItems() {
        throw new UnsupportedOperationException("displayMenuItems");
    }
}
