package kd.epm.eb.common.bgmddatalock;

public interface IBgmdDataLockCache {
}
