/*
 * Tracks which user is editing each bill in a shared cache, and runs business logic under a
 * distributed lock. Each cache entry is keyed by the bill id from getApprovalId. Its value is the
 * user id, IP and name joined by underscores, and it expires after two hours. The get, remove and
 * verification methods read the same key and split the value on underscores, so the field order
 * written in setMutuallyExclusiveObject fixes the indices read later. All lock overloads go
 * through the three-argument lock, which fills in the default wait.
 */
package kd.epm.eb.formplugin.applybill.util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 单据编辑互斥对象的缓存管理与分布式锁工具。
 */
public class BgApplyLockUtils {

    private static final Log log = LogFactory.getLog(LockUtils.class);
    /**
     * Milliseconds: 30 * 1000 = 30000, used when a caller passes null or a non-positive wait.
     */
    public static final long MAX_TRY_LOCK_TIME_LONG = 30 * 1000L;//默认最大等待毫秒时间（30秒）

    /**
     * The unit is supplied by TimeUnit.HOURS at the set call, so changing to another unit needs
     * both places edited.
     */
    public static final int MAX_MUTEX_TIME_INT = 2;//默认设置互斥时间（2小时）

    //设置互斥对象 以单据号为key，缓存占用人信息
    public static List<BgApplyMutexPojo> setMutuallyExclusiveObject(List<BgApplyMutexPojo> bgApplyMutexPojoList) {
        // An empty list returns null, not the list; the argument itself must not be null.
        if (bgApplyMutexPojoList.isEmpty()) {
            return null;
        }
        for (BgApplyMutexPojo bgApplyMutexPojo : bgApplyMutexPojoList) {
            // The value layout is userId_userIP_userName, for example "7_ip_nm".
            Cache.get().set(bgApplyMutexPojo.getApprovalId(), bgApplyMutexPojo.getUserId() + "_" + bgApplyMutexPojo.getUserIP() + "_" + bgApplyMutexPojo.getUserName(), MAX_MUTEX_TIME_INT, TimeUnit.HOURS);
        }
        return bgApplyMutexPojoList;
    }

    //获取互斥对象 根据单据号
    public static List<BgApplyMutexPojo> getMutuallyExclusiveObject(List<String> keyStringList) {
        if (keyStringList != null && !keyStringList.isEmpty()) {
            // Keys with no cache value are filtered out, so the result holds only occupied bills
            // and may be shorter than the input.
            return keyStringList.stream()
                    .filter(key -> Cache.get().get(key) != null)
                    .map(key -> {
                        String value = Cache.get().get(key);
                        // Indices 0, 1 and 2 follow the write order in setMutuallyExclusiveObject.
                        String[] split = value.split("_");
                        BgApplyMutexPojo bgApplyMutexPojo = new BgApplyMutexPojo();
                        bgApplyMutexPojo.setApprovalId(key);
                        bgApplyMutexPojo.setUserId(split[0]);
                        bgApplyMutexPojo.setUserIP(split[1]);
                        bgApplyMutexPojo.setUserName(split[2]);
                        return bgApplyMutexPojo;
                    })
                    .collect(Collectors.toList());
        } else {
            // Null or empty input gives an immutable empty list, unlike the null returned by
            // setMutuallyExclusiveObject on empty input.
            return Collections.emptyList();
        }
    }

    //移除互斥对象 根据单据号
    public static void removeMutuallyExclusiveObject(List<String> keyStringList) {
        if (keyStringList != null && !keyStringList.isEmpty()) {
            for (String key : keyStringList) {
                if (Cache.get().get(key) != null) {
                    Cache.get().remove(key);
                }
            }
        }
    }

    /**
     * 进行lock，再执行supplier，结束时自动unlock。
     *
     * @param keyString       锁对象key
     * @param maxWaitTimeLong 最大等待毫秒时间
     * @param supplier        业务逻辑
     */
    public static <T> T lock(String keyString, Long maxWaitTimeLong, Supplier<T> supplier) {
        // The lock is created before the try so that the finally block can always reach it.
        DLock lock = DLock.create(keyString);
        try {
            // Reassigning the boxed parameter only changes the wait for this call.
            if (maxWaitTimeLong == null || maxWaitTimeLong <= 0) {
                maxWaitTimeLong = MAX_TRY_LOCK_TIME_LONG;
            }
            // Waits up to maxWaitTimeLong milliseconds. On failure a localized business exception
            // reaches the caller and the supplier is never run.
            if (!lock.tryLock(maxWaitTimeLong)) {
                // 获取分布式锁失败
                throw new KDBizException(ResManager.loadKDString("获取分布式锁失败,请稍后重试。", "BgApplyLockUtils_1", "epm-eb-formplugin"));
            }
            return supplier.get();
        } finally {
            // Runs whether the supplier returns or throws.
            lock.unlock();
        }
    }

    //锁定 默认
    public static <T> T lock(String keyString, Supplier<T> supplier) {
        return lock(keyString, null, supplier);
    }

    //锁定 默认无返回值
    public static void lock(String keyString, Runnable runnable) {
        // Wraps the Runnable as a Supplier returning null, so it shares the default wait and
        // unlock path.
        lock(keyString, null, () -> {
            runnable.run();
            return null;
        });
    }

    //若被占用 返回占用人提示
    public static String returnVerificationInformation(List<String> keyStringList) {
        if (keyStringList == null || keyStringList.isEmpty()) {
            return null;
        }
        // Stops at the first occupied key in list order, so only one editor's name is reported
        // even when several bills are held; index 2 is the user name.
        for (String key : keyStringList) {
            String value = Cache.get().get(key);
            if (value != null) {
                String userName = value.split("_")[2];
                return ResManager.loadResFormat("当前单据正在被用户%1编辑。", "RuleManagePlugin3_61", "epm-eb-formplugin", userName);
            }
        }

        // Null means that no key in the list is occupied.
        return null;
    }
}
