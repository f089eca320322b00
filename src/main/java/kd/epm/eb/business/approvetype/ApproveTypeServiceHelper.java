/*
 * Builds approval-type scopes and checks them for overlap. A scope holds the type's number, audit
 * type and dimension view id. It also holds the template numbers and org member numbers from the
 * scope rows of the type's current data version. Scopes are loaded for types with status "1" and
 * versionstatus "0". A scope is then compared with others to find the first different type that
 * covers a report in common.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approvetype.ApproveTypeScope;

/**
 * The scopes of approval types (which templates of which organizations they approve) and the
 * check that two enabled approval types do not cover the same report.
 */
public class ApproveTypeServiceHelper {
    private ApproveTypeServiceHelper() {
    }

    /** The scope of the approval type's current version. */
    public static ApproveTypeScope buildApproveTypeScope(DynamicObject approveType) {
        ApproveTypeScope scope = new ApproveTypeScope();
        scope.setNumber(approveType.getString("number"));
        scope.setAuditType(approveType.getString("audit_type"));
        Object view = approveType.get("dimview");
        // dimview may come as a loaded object or as a bare id; either way the id is used.
        scope.setDimViewId(view instanceof DynamicObject ? ((DynamicObject) view).getLong("id") : approveType.getLong("dimview"));
        // Only rows whose dataversion equals curdataversion count.
        List<DynamicObject> rows = ApproveTypeUtils.getInstance().filterCurVersionData(
                approveType.getDynamicObjectCollection("entryentity"), approveType.getLong("curdataversion"), scope.getAuditType());
        Set<String> templates = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            Object template = row.get("template");
            // A row without a template object adds no number; an empty template set later counts
            // as covering all templates.
            if (template instanceof DynamicObject) {
                templates.add(((DynamicObject) template).getString("number"));
            }
            Object entity = row.get("entity");
            long entityId = entity instanceof DynamicObject ? ((DynamicObject) entity).getLong("id") : row.getLong("entity");
            // Id 0 is skipped, so a row without an organization adds no member.
            if (entityId != 0L) {
                entityIds.add(entityId);
            }
        }
        scope.setTempNumbers(templates);
        Set<String> members = new HashSet<>(16);
        // Org ids become member numbers in one query, skipped when there are no ids, which leaves
        // the member set empty.
        if (!entityIds.isEmpty()) {
            for (DynamicObject member : QueryServiceHelper.query("epm_entitymembertree", "number",
                    new QFilter("id", "in", entityIds).toArray())) {
                members.add(member.getString("number"));
            }
        }
        scope.setDimMemNumbers(members);
        return scope;
    }

    /** The scopes of the enabled approval types that match the filter. */
    public static List<ApproveTypeScope> getHistoryApproveTypeScope(QFilter filter) {
        List<ApproveTypeScope> scopes = new ArrayList<>(16);
        QFilter enabled = new QFilter("status", "=", "1").and("versionstatus", "=", "0");
        DynamicObject[] types = BusinessDataServiceHelper.load(ApproveTypeUtils.APPROVE_TYPE,
                "id,number,audit_type,dimview,curdataversion,entryentity,entryentity.template,entryentity.entity,entryentity.dataversion",
                filter == null ? enabled.toArray() : new QFilter[]{filter, enabled});
        for (DynamicObject type : types) {
            scopes.add(buildApproveTypeScope(type));
        }
        return scopes;
    }

    /**
     * The number of the first other approval type that covers a report of the scope: a template
     * and an organization in common (an empty set covers all); "" when none does.
     */
    public static String checkApproveTypeConflict(ApproveTypeScope scope, List<ApproveTypeScope> others, Long modelId) {
        if (scope == null || others == null) {
            return "";
        }
        for (ApproveTypeScope other : others) {
            // A scope with the same number is skipped so a type does not clash with its own stored
            // scope; a scope whose number is null is always compared.
            if (other == null || other.getNumber() != null && other.getNumber().equals(scope.getNumber())) {
                continue;
            }
            // Example: scope templates {T1} with no orgs, other templates {T1, T2} with orgs {O1}:
            // T1 is shared and the empty org set overlaps any set, so the other's number is
            // returned.
            if (overlap(scope.getTempNumbers(), other.getTempNumbers()) && overlap(scope.getDimMemNumbers(), other.getDimMemNumbers())) {
                return other.getNumber();
            }
        }
        return "";
    }

    private static boolean overlap(Set<String> a, Set<String> b) {
        // A null or empty side counts as covering everything and so overlaps any set, even another
        // empty one.
        if (a == null || a.isEmpty() || b == null || b.isEmpty()) {
            return true;
        }
        return !Collections.disjoint(a, b);
    }
}
