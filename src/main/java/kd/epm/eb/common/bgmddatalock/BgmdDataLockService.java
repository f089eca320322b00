/*
 * Checks whether budget cells or scopes fall under a business model's data locks. getDataLockCache
 * reads every bgmd_datalock row of the model and business model, turns each year, version, data
 * type and audit-trail id into a member number through the model cache, and wraps the rows in a
 * DataLockCache. That DataLockCache answers later checks from memory plus the model cache. Each
 * call to getDataLockCache queries the table again, so a caller reuses the returned object for a
 * batch of checks. Locks are tried in query order, and the first one that matches decides the
 * answer.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The data locks of a business model (bgmd_datalock: an organisation's data of a year, version,
 * data type and audit trail, locked up to its periodinteger-th budget period of the year, by a
 * lock case): a cell is locked when a lock of its members covers its budget period.
 */
public class BgmdDataLockService {

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    private BgmdDataLockService() {
    }

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    /** The locks of the model's business model. */
    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Lock> locks = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bgmd_datalock", "entity,year,version,datatype,audittrail,periodinteger,datalockcase",
                new QFilter("model", "=", modelId).and("businessmodel", "=", bizModelId).toArray())) {
            Lock lock = new Lock();
            lock.entity = row.getString("entity");
            // An id of 0, or one the model cache cannot find in any view of the business model,
            // becomes null. The matchers treat null as any member, so that dimension does not
            // narrow the lock.
            lock.year = number(modelCache, bizModelId, SysDimensionEnum.BudgetPeriod.getNumber(), row.getLong("year"));
            lock.version = number(modelCache, bizModelId, SysDimensionEnum.Version.getNumber(), row.getLong("version"));
            lock.dataType = number(modelCache, bizModelId, SysDimensionEnum.DataType.getNumber(), row.getLong("datatype"));
            lock.auditTrail = number(modelCache, bizModelId, SysDimensionEnum.AuditTrail.getNumber(), row.getLong("audittrail"));
            lock.periodInteger = row.getInt("periodinteger");
            // Returned unchanged with a match, as read from the row.
            lock.caseId = row.getLong("datalockcase");
            locks.add(lock);
        }
        return new DataLockCache(modelCache, bizModelId, locks);
    }

    private static String number(IModelCacheHelper modelCache, Long bizModelId, String dimNumber, long id) {
        Member member = id == 0L ? null : modelCache.getMemberByAnyView(bizModelId, dimNumber, id);
        return member == null ? null : member.getNumber();
    }

    /**
     * One lock row with its members already converted to numbers. entity is the organisation
     * number as stored, and periodInteger counts the locked leading periods of the lock's year.
     */
    private static final class Lock {
        private String entity;
        private String year;
        private String version;
        private String dataType;
        private String auditTrail;
        private int periodInteger;
        private long caseId;
    }

    private static final class DataLockCache implements IBgmdDataLockCache {

        private final IModelCacheHelper modelCache;
        private final Long bizModelId;
        private final List<Lock> locks;

        DataLockCache(IModelCacheHelper modelCache, Long bizModelId, List<Lock> locks) {
            this.modelCache = modelCache;
            this.bizModelId = bizModelId;
            this.locks = locks;
        }

        @Override
        public boolean isDataLock(Map<String, String> cellMembers) {
            return Boolean.TRUE.equals(isDataLockWithCase(cellMembers).getLeft());
        }

        @Override
        public Pair<Boolean, Long> isDataLockWithCase(Map<String, String> cellMembers) {
            for (Lock lock : locks) {
                // The period check runs last because it walks the member tree. A dimension missing
                // from the cell map passes, so a map holding only an entity matches every lock on
                // that entity whose period test passes; a missing period also passes.
                if (matches(lock.entity, one(cellMembers, SysDimensionEnum.Entity)) && matches(lock.version, one(cellMembers, SysDimensionEnum.Version))
                        && matches(lock.dataType, one(cellMembers, SysDimensionEnum.DataType))
                        && matches(lock.auditTrail, one(cellMembers, SysDimensionEnum.AuditTrail))
                        && periodLocked(lock, one(cellMembers, SysDimensionEnum.BudgetPeriod))) {
                    // Only the first matching lock's case is returned, even if later locks would
                    // also match.
                    return Pair.of(Boolean.TRUE, lock.caseId);
                }
            }
            return Pair.of(Boolean.FALSE, null);
        }

        @Override
        public boolean isDataLockScope(Map<String, Set<String>> scope) {
            for (Lock lock : locks) {
                if (inScope(lock.entity, scope.get(SysDimensionEnum.Entity.getNumber())) && inScope(lock.version, scope.get(SysDimensionEnum.Version.getNumber()))
                        && inScope(lock.dataType, scope.get(SysDimensionEnum.DataType.getNumber()))
                        && inScope(lock.auditTrail, scope.get(SysDimensionEnum.AuditTrail.getNumber()))) {
                    Collection<String> periods = scope.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // A null period set counts as any period. An empty set matches no lock, unlike
                    // the other dimensions, where an empty set means any member.
                    if (periods == null || periods.stream().anyMatch(period -> periodLocked(lock, period))) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static String one(Map<String, String> cellMembers, SysDimensionEnum dim) {
            return cellMembers.get(dim.getNumber());
        }

        /** A lock's member (null: any) matches the cell's (null: the cell has no such dimension). */
        private static boolean matches(String lockMember, String cellMember) {
            return lockMember == null || cellMember == null || lockMember.equals(cellMember);
        }

        private static boolean inScope(String lockMember, Set<String> scopeMembers) {
            // A null or empty scope set means any member of that dimension.
            return lockMember == null || scopeMembers == null || scopeMembers.isEmpty() || scopeMembers.contains(lockMember);
        }

        /** Whether the budget period lies in the lock's year among its first periodinteger periods (the year's leaves in order). */
        private boolean periodLocked(Lock lock, String periodNumber) {
            if (periodNumber == null) {
                // A cell without a budget period counts as locked as far as the period test goes.
                return true;
            }
            Member period = modelCache.getMemberByAnyView(bizModelId, SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
            Member year = period;
            // Climbs from the period through its ancestors to the one whose number equals the
            // lock's year. A null lock year equals no number, so the climb can end only at null,
            // which means not locked. An unknown period number gives a null member and also ends
            // as not locked.
            while (year != null && !year.getNumber().equals(lock.year)) {
                year = year.getParent();
            }
            if (year == null) {
                return false;
            }
            List<Member> leaves = new ArrayList<>(year.getLeaf());
            leaves.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
            int index = leaves.indexOf(period);
            // The year's leaves are sorted by seq. With periodInteger 3 and leaves M1 to M12, M3
            // at index 2 is locked and M4 at index 3 is not. A period that is not among the year's
            // leaves, such as the year itself, is locked whenever periodInteger is above 0.
            return index >= 0 ? index < lock.periodInteger : lock.periodInteger > 0;
        }
    }
}
