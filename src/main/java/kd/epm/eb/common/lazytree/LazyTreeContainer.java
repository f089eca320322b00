package kd.epm.eb.common.lazytree;

public class LazyTreeContainer {
}
