package kd.epm.eb.spread.analyze;

public class QuickAnalyzeMenuList {

    public void displayMenuItems() {
        throw new UnsupportedOperationException("displayMenuItems");
    }
}
