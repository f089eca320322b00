package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The data locks of a business model (bgmd_datalock: model, businessmodel, year: the budget period
 * of the year, version, datatype, audittrail: members by id, entity: the organisation's number,
 * periodinteger: the locked periods of the year, bit k the (k+1)-th of its detail periods in order,
 * datalockcase: the lock case that locked them), each as the member numbers it locks.
 */
class BgmdDataLock implements IBgmdDataLockCache {
    private static final String PERIOD = SysDimensionEnum.BudgetPeriod.getNumber();

    /** Each lock: dimension number to the members it locks (one, or the locked periods), and its case. */
    private final List<Pair<Map<String, Set<String>>, Long>> locks = new ArrayList<>();

    BgmdDataLock(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject row : QueryServiceHelper.query("bgmd_datalock", "year,version,datatype,audittrail,entity,periodinteger,datalockcase",
                new QFilter("model", "=", modelId).and(new QFilter("businessmodel", "=", bizModelId)).toArray())) {
            Map<String, Set<String>> lock = new HashMap<>(8);
            lock.put(SysDimensionEnum.Entity.getNumber(), single(row.getString("entity")));
            lock.put(SysDimensionEnum.Version.getNumber(), number(modelCache, SysDimensionEnum.Version.getNumber(), row.getLong("version")));
            lock.put(SysDimensionEnum.DataType.getNumber(), number(modelCache, SysDimensionEnum.DataType.getNumber(), row.getLong("datatype")));
            lock.put(SysDimensionEnum.AuditTrail.getNumber(), number(modelCache, SysDimensionEnum.AuditTrail.getNumber(), row.getLong("audittrail")));
            lock.put(PERIOD, lockedPeriods(modelCache, row.getLong("year"), row.getInt("periodinteger")));
            locks.add(Pair.of(lock, row.getLong("datalockcase") == 0L ? null : row.getLong("datalockcase")));
        }
    }

    private static Set<String> single(String number) {
        Set<String> numbers = new LinkedHashSet<>(2);
        if (number != null && !number.isEmpty()) {
            numbers.add(number);
        }
        return numbers;
    }

    /** The member's number; empty when no member is set (any member). */
    private static Set<String> number(IModelCacheHelper modelCache, String dimension, long id) {
        Member member = id == 0L ? null : modelCache.getMember(dimension, null, id);
        return single(member == null ? (id == 0L ? null : String.valueOf(id)) : member.getNumber());
    }

    private static Set<String> lockedPeriods(IModelCacheHelper modelCache, long yearId, int periodBits) {
        Set<String> periods = new LinkedHashSet<>();
        Member year = modelCache.getMember(PERIOD, null, yearId);
        if (year == null) {
            periods.add(String.valueOf(yearId));
            return periods;
        }
        List<Member> leaves = new ArrayList<>(year.getLeaf());
        leaves.sort(Comparator.comparingInt(Member::getSeq));
        for (int k = 0; k < leaves.size() && k < Integer.SIZE; k++) {
            if ((periodBits & (1 << k)) != 0) {
                periods.add(leaves.get(k).getNumber());
            }
        }
        return periods;
    }

    @Override
    public boolean isDataLock(Map<String, String> cell) {
        return Boolean.TRUE.equals(isDataLockWithCase(cell).getLeft());
    }

    @Override
    public Pair<Boolean, Long> isDataLockWithCase(Map<String, String> cell) {
        for (Pair<Map<String, Set<String>>, Long> lock : locks) {
            if (matches(lock.getLeft(), dimension -> {
                String member = cell.get(dimension);
                return member == null ? null : single(member);
            })) {
                return Pair.of(true, lock.getRight());
            }
        }
        return Pair.of(false, null);
    }

    @Override
    public boolean isDataLockScope(Map<String, Set<String>> scope) {
        for (Pair<Map<String, Set<String>>, Long> lock : locks) {
            if (matches(lock.getLeft(), scope::get)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the members asked for (null: any) meet the lock in every dimension it sets (a lock
     * without a member of a dimension locks all its members; one without periods locks none).
     */
    private static boolean matches(Map<String, Set<String>> lock, Function<String, Collection<String>> asked) {
        for (Map.Entry<String, Set<String>> dimension : lock.entrySet()) {
            Set<String> locked = dimension.getValue();
            if (locked.isEmpty()) {
                if (PERIOD.equals(dimension.getKey())) {
                    return false;
                }
                continue;
            }
            Collection<String> members = asked.apply(dimension.getKey());
            if (members != null && members.stream().noneMatch(locked::contains)) {
                return false;
            }
        }
        return true;
    }
}
