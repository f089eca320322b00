package kd.epm.eb.common.utils.log;

public class EpmLogFactory {
}
