package kd.epm.eb.common.cache;

public interface IModelCacheHelper {
}
