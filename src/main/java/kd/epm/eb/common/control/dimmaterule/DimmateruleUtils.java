package kd.epm.eb.common.control.dimmaterule;

public class DimmateruleUtils {

}
