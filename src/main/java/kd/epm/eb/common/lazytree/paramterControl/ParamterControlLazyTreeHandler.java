package kd.epm.eb.common.lazytree.paramterControl;

public class ParamterControlLazyTreeHandler {
}
