package kd.epm.eb.common.utils;

public interface CommonMethod {
}
