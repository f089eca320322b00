package kd.epm.eb.common.gridfilter;

public interface CommonFilter {
}
