package kd.epm.eb.common.olapdao;

public class OlapContext {

}
