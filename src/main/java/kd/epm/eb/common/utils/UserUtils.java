package kd.epm.eb.common.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.pojo.UserInfo;

/**
 * Users and user groups: a user's groups are kept in bos_usergroupstaff (user, usergroup), the
 * groups' tree in bos_usergroup (id, parent); users in bos_user (id, number, name).
 */
public class UserUtils {

    /** The current user of the request. */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }

    /**
     * The users (bos_user) among the ids; unless onlyUser, the ids that are user groups
     * (bos_usergroup) too, marked as groups.
     */
    public static List<UserInfo> getUserInfo(Collection<Long> ids, boolean onlyUser) {
        List<UserInfo> infos = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return infos;
        }
        Set<Long> rest = new LinkedHashSet<>(ids);
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id,name",
                new QFilter("id", "in", rest).toArray())) {
            infos.add(new UserInfo(row.getLong("id"), row.getString("name"), false));
            rest.remove(row.getLong("id"));
        }
        if (!onlyUser && !rest.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bos_usergroup", "id,name",
                    new QFilter("id", "in", rest).toArray())) {
                infos.add(new UserInfo(row.getLong("id"), row.getString("name"), true));
            }
        }
        return infos;
    }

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
