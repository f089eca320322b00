package kd.epm.eb.common.bgmddatalock;

public class BgmdDataLockCacheHelper {

}
