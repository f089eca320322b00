package kd.epm.eb.common.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Users and user groups: a user's groups are kept in bos_usergroupstaff (user, usergroup), the
 * groups' tree in bos_usergroup (id, parent).
 */
public class UserUtils {

    /** The groups the user belongs to. */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup",
                new QFilter("user", "=", userId).toArray())) {
            groups.add(row.getLong("usergroup"));
        }
        return groups;
    }

    /** The groups with all the groups under them. */
    public static Set<Long> getAllUserGroupIds(Set<Long> groupIds) {
        Set<Long> all = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>(groupIds == null ? new LinkedHashSet<>() : groupIds);
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            if (all.add(id)) {
                for (DynamicObject row : QueryServiceHelper.query("bos_usergroup", "id",
                        new QFilter("parent", "=", id).toArray())) {
                    todo.add(row.getLong("id"));
                }
            }
        }
        return all;
    }

    /** The users of each group (group id to user ids). */
    public static Map<Long, Set<Long>> queryAllUserGroupMap(Set<Long> groupIds) {
        Map<Long, Set<Long>> map = new HashMap<>();
        if (groupIds == null || groupIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "user,usergroup",
                new QFilter("usergroup", "in", groupIds).toArray())) {
            map.computeIfAbsent(row.getLong("usergroup"), k -> new LinkedHashSet<>()).add(row.getLong("user"));
        }
        return map;
    }
}
