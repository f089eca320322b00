package kd.epm.eb.common.log;

public class BcmLogFactory {

}
