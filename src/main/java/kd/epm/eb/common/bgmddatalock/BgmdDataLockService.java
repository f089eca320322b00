package kd.epm.eb.common.bgmddatalock;

/** The data locks (bgmd_datalock) of the business models of a model. */
public class BgmdDataLockService {

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    private BgmdDataLockService() {
    }

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    /** The data locks of the business model, read once and kept until BgmdDataLockCacheHelper clears them. */
    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        return BgmdDataLockCacheHelper.CACHE.computeIfAbsent(BgmdDataLockCacheHelper.key(modelId, bizModelId),
                key -> new BgmdDataLock(modelId, bizModelId));
    }
}
