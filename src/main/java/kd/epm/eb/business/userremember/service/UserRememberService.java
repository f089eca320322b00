package kd.epm.eb.business.userremember.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;

/**
 * Values the current user's pages remember (epm_userremember: user, number = key, keygroup, value).
 */
public class UserRememberService {
    private static final String ENTITY = "epm_userremember";
    private static final String FIELDS = "id,user,number,keygroup,value";

    private static final UserRememberService INSTANCE = new UserRememberService();

    public static UserRememberService getInstance() {
        return INSTANCE;
    }

    private static QFilter filter(String key, String keyGroup) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("keygroup", "=", keyGroup);
        if (key != null) {
            filter.and("number", "=", key);
        }
        return filter;
    }

    /** The remembered value; null when there is none. */
    public UserRememberEntity getUserRemember(String key, String keyGroup) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, filter(key, keyGroup).toArray());
        return row == null ? null : new UserRememberEntity(key, keyGroup, row.getString("value"));
    }

    /** Remembers a value, replacing the one remembered before. */
    public void saveRemember(String key, Object value, String keyGroup) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, filter(key, keyGroup).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", RequestContext.get().getCurrUserId());
            row.set("number", key);
            row.set("keygroup", keyGroup);
        }
        row.set("value", value == null ? null : String.valueOf(value));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Forgets the value of the key, or every value of the group when the key is null. */
    public void deleteUserRemember(String key, String keyGroup) {
        DeleteServiceHelper.delete(ENTITY, filter(key, keyGroup).toArray());
    }
}
