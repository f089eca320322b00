package kd.epm.eb.spread.template.afix.multisetting;

public class FixTemplateDynLocalStringTitle {

    private String preTextLocaleString;
    private String sufTextLocaleString;

    public String getPreTextLocaleString() {
        return preTextLocaleString;
    }

    public String getSufTextLocaleString() {
        return sufTextLocaleString;
    }
}
