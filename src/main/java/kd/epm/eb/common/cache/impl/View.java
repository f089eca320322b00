/*
 * Keeps one view's members, indexed by id and by number, and the members that start its tree. A
 * View is built empty, and load then fills both indexes and links each member to its parent; the
 * lookups and lists read only what load stored. Members whose parent id is not among the loaded
 * ones, or who are their own parent, become roots. Both list getters hand out new lists, so
 * callers cannot change the view's indexes or its roots.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/** A view of a dimension: its own tree of the dimension's members. */
public class View extends BaseCache {
    private static final long serialVersionUID = 1L;

    /** The dimensions that have no views. */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Metric.getNumber())));

    /**
     * Kept in load order, so getAllMembers lists the members in the order they were given.
     */
    private final Map<Long, Member> byId = new LinkedHashMap<>();
    /**
     * A number met twice keeps only the later member.
     */
    private final Map<String, Member> byNumber = new LinkedHashMap<>();
    /**
     * Tree tops: members with no loaded parent, in load order.
     */
    private final List<Member> roots = new ArrayList<>();

    View(Long id, String number, String name) {
        setId(id);
        setNumber(number);
        setName(name);
    }

    /** Puts the members in and links them into a tree by their parent ids. */
    void load(List<Member> members) {
        // All members are indexed before any is linked, so a parent listed after its child is
        // still found.
        for (Member m : members) {
            byId.put(m.getId(), m);
            byNumber.put(m.getNumber(), m);
        }
        for (Member m : members) {
            // Example: A(id 1, parent 0) and B(id 2, parent 1), with no id 0 loaded, give A as a
            // root and B as A's child.
            Member parent = byId.get(m.getParentId());
            // A member whose parent id is its own id would become its own child, so it is made a
            // root instead.
            if (parent != null && parent != m) {
                parent.addChild(m);
            } else {
                roots.add(m);
            }
        }
    }

    Member getMember(Long id) {
        return byId.get(id);
    }

    Member getMember(String number) {
        return byNumber.get(number);
    }

    public List<Member> getAllMembers() {
        return new ArrayList<>(byId.values());
    }

    public List<Member> getRootMember() {
        return new ArrayList<>(roots);
    }
}
