package kd.epm.eb.business.bizrule;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Whether a rule reads what another rule writes: one of the reader's right terms meets the
 * writer's left (target) members in every dimension both name (a dimension that one of them
 * leaves open meets all). With exactBoolean false, an account also meets its ancestors and
 * descendants (a parent account sums what its children hold).
 */
public class AccountRelationTester {
    private final boolean exactBoolean;

    public AccountRelationTester() {
        this(true);
    }

    public AccountRelationTester(boolean exactBoolean) {
        this.exactBoolean = exactBoolean;
    }

    public boolean isRelated(RuleDto writer, RuleDto reader, IModelCacheHelper modelCache) {
        if (writer.getLeftMembers().isEmpty()) {
            return false;
        }
        for (Map<String, Set<String>> right : reader.getRightMembers().values()) {
            if (meets(writer.getLeftMembers(), right, modelCache)) {
                return true;
            }
        }
        return false;
    }

    private boolean meets(Map<String, Set<String>> left, Map<String, Set<String>> right, IModelCacheHelper modelCache) {
        for (Map.Entry<String, Set<String>> entry : left.entrySet()) {
            Set<String> read = right.get(entry.getKey());
            if (entry.getValue() == null || entry.getValue().isEmpty() || read == null || read.isEmpty()) {
                continue;
            }
            boolean account = !exactBoolean && SysDimensionEnum.Account.getNumber().equals(entry.getKey()) && modelCache != null;
            boolean any = false;
            for (String written : entry.getValue()) {
                for (String one : read) {
                    if (written.equals(one) || account && isLineal(modelCache, entry.getKey(), written, one)) {
                        any = true;
                        break;
                    }
                }
                if (any) {
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLineal(IModelCacheHelper modelCache, String dimNumber, String first, String second) {
        Member a = modelCache.getMember(dimNumber, 0L, first);
        Member b = modelCache.getMember(dimNumber, 0L, second);
        return a != null && b != null && (isAncestor(a, b) || isAncestor(b, a));
    }

    private static boolean isAncestor(Member ancestor, Member member) {
        for (Member parent = member.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getNumber().equals(ancestor.getNumber())) {
                return true;
            }
        }
        return false;
    }
}
