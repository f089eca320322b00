package kd.epm.eb.common.pojo;

public interface IterableObj {
}
