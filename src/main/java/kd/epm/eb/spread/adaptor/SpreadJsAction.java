package kd.epm.eb.spread.adaptor;

public class SpreadJsAction {


}
