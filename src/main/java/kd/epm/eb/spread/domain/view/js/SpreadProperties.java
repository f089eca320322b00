package kd.epm.eb.spread.domain.view.js;

public class SpreadProperties {


    public static final String UpdataValueMethod = "UpdataValueMethod";
}
