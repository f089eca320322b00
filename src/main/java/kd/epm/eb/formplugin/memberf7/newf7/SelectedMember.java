package kd.epm.eb.formplugin.memberf7.newf7;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * A member chosen in a member F7: its id, number (and the number shown), name, range scope, level,
 * whether it is excluded, and its type ("A" member, "B" variable, "C" property value, "E" the
 * current-member variable).
 */
public class SelectedMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String showNumber;
    private String name;
    private Integer scope;
    private Integer level;
    private boolean exclude;
    private String type;

    /** A dimension member ("A"). */
    public static SelectedMember of(Member member) {
        if (member == null) {
            return null;
        }
        SelectedMember selected = new SelectedMember();
        selected.setId(member.getId());
        selected.setNumber(member.getNumber());
        selected.setShowNumber(member.getShowNumber());
        selected.setName(member.getName());
        selected.setType("A");
        return selected;
    }

    /** The member of the view with the id, else the custom property value with the id ("C"); null when neither. */
    public static SelectedMember of(Long id, Integer scope, View view, MemberPropCache propCache) {
        Member member = null;
        for (Member item : view.getAllMembers()) {
            if (id.equals(item.getId())) {
                member = item;
                break;
            }
        }
        return withScope(member != null ? of(member) : ofPropertyValue(id), scope);
    }

    /** The member of the dimension with the id, else the custom property value with the id ("C"); null when neither. */
    public static SelectedMember of(Long id, Integer scope, Dimension dimension, MemberPropCache propCache) {
        Member member = dimension.getMember(0L, id);
        return withScope(member != null ? of(member) : ofPropertyValue(id), scope);
    }

    private static SelectedMember ofPropertyValue(Long id) {
        DynamicObject value = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id,number,name",
                new QFilter("id", "=", id).toArray());
        return of(value, "C");
    }

    private static SelectedMember withScope(SelectedMember member, Integer scope) {
        if (member != null) {
            member.setScope(scope);
        }
        return member;
    }

    /** A variable ("B") or a custom property value ("C") read from its record (id, number, name). */
    public static SelectedMember of(DynamicObject obj, String type) {
        if (obj == null) {
            return null;
        }
        SelectedMember member = new SelectedMember();
        member.setId(obj.getLong("id"));
        member.setNumber(obj.getString("number"));
        member.setShowNumber(obj.getString("number"));
        member.setName(obj.getString("name"));
        member.setType(type);
        return member;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
