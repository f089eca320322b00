package kd.epm.eb.common.permission;

public interface IMemberPermCache {
}
