package kd.epm.eb.spread.adaptor;

public class FixSpreadJsAction extends SpreadJsAction {


}
