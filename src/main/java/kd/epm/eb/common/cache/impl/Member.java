package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A member of a dimension (in one view, or the dimension's own tree), with its place in the tree. */
public class Member extends BaseCache {
    private static final long serialVersionUID = 1L;

    private Long parentId = 0L;
    private String parentNumber;
    private String longNumber;
    private String simpleName;
    private String showNumber;
    private int level;
    private int seq;
    private boolean leaf = true;
    private boolean disable;
    private Long datasetId = 0L;
    private String datatype;
    private String source;
    private String use;
    private Long refViewId = 0L;
    private Boolean hasAgg;
    private transient Dimension dimension;
    private transient Member parent;
    private final List<Member> children = new ArrayList<>();
    private DynamicObject row;
    private String aggType;

    /** The member read from a record of a member tree entity. */
    static Member of(DynamicObject row) {
        return fill(new Member(), row);
    }

    static Member fill(Member m, DynamicObject row) {
        m.setId(row.getLong("id"));
        m.setNumber(row.getString("number"));
        m.setName(row.getString("name"));
        m.parentId = row.getLong("parent");
        m.longNumber = row.getString("longnumber");
        m.simpleName = row.getString("simplename");
        m.showNumber = row.getString("shownumber");
        m.level = row.getInt("level");
        m.seq = row.getInt("dseq");
        m.leaf = row.get("isleaf") == null || row.getBoolean("isleaf");
        m.disable = row.getBoolean("disable") || (row.get("enable") != null && !row.getBoolean("enable"));
        m.datasetId = row.getLong("dataset");
        m.datatype = row.getString("datatype");
        m.source = row.getString("membersource");
        m.use = row.getString("use");
        m.refViewId = row.getLong("refview");
        if (row.get("isagg") != null) {
            m.hasAgg = row.getBoolean("isagg");
        }
        m.aggType = row.getString("aggoprt");
        m.row = row;
        return m;
    }

    /** The parent as a member with its children, e.g. to send them to the cube. */
    public static Member of(DynamicObject parent, List<DynamicObject> children) {
        Member p = of(parent);
        for (DynamicObject row : children) {
            Member child = of(row);
            child.parentId = p.getId();
            p.addChild(child);
        }
        return p;
    }

    /** The records as members; with tree the parents are linked to their children. */
    public static List<Member> of(List<DynamicObject> rows, boolean tree) {
        List<Member> list = new ArrayList<>();
        Map<Long, Member> byId = new HashMap<>();
        for (DynamicObject row : rows) {
            Member m = of(row);
            list.add(m);
            byId.put(m.getId(), m);
        }
        if (tree) {
            for (Member m : list) {
                Member p = byId.get(m.parentId);
                if (p != null) {
                    p.addChild(m);
                }
            }
        }
        return list;
    }

    void addChild(Member child) {
        child.parent = this;
        child.parentNumber = getNumber();
        children.add(child);
        leaf = false;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Member getParent() {
        return parent;
    }

    void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentNumber() {
        return parent != null ? parent.getNumber() : parentNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getShowNumber() {
        return showNumber == null || showNumber.isEmpty() ? getNumber() : showNumber;
    }

    public int getLevel() {
        return level;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isLeaf() {
        return leaf && children.isEmpty();
    }

    public boolean isDisable() {
        return disable;
    }

    public boolean isEnable() {
        return !disable;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getSource() {
        return source;
    }

    public String getUse() {
        return use;
    }

    public Long getRefViewId() {
        return refViewId;
    }

    public boolean hasAgg() {
        return hasAgg == null || hasAgg;
    }

    public void setHasAgg(Boolean hasAgg) {
        this.hasAgg = hasAgg;
    }

    /** The value of the member's field, as the type the caller takes it for. */
    @SuppressWarnings("unchecked")
    public <T> T getPropertyValue(String key) {
        return row == null ? null : (T) row.get(key);
    }

    public List<Member> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** The children in the order of their sequence. */
    public List<Member> getChildrenBySort() {
        List<Member> list = new ArrayList<>(children);
        list.sort(Comparator.comparingInt(Member::getSeq));
        return list;
    }

    /** The children; with all, every descendant. */
    public List<Member> getChildren(boolean all) {
        if (!all) {
            return getChildren();
        }
        List<Member> list = new ArrayList<>();
        iterateNoRoot(list::add);
        return list;
    }

    /** The children but the virtual ones (number ending in "._inv"). */
    public List<Member> getChildrenNotWithCosmic() {
        List<Member> list = new ArrayList<>();
        for (Member child : children) {
            if (!child.getNumber().endsWith("._inv")) {
                list.add(child);
            }
        }
        return list;
    }

    /** The member and all its descendants. */
    public List<Member> getAllMembers() {
        List<Member> list = new ArrayList<>();
        iterate(list::add);
        return list;
    }

    /** The leaves under the member (the member itself when it is a leaf). */
    public List<Member> getLeaf() {
        List<Member> list = new ArrayList<>();
        iterate(m -> {
            if (m.isLeaf()) {
                list.add(m);
            }
        });
        return list;
    }

    /** The names of the given members and this member joined by "_" (e.g. the parents from the root). */
    public String getLongName(List<Member> parents) {
        StringBuilder name = new StringBuilder();
        if (parents != null) {
            for (Member p : parents) {
                if (p != this) {
                    name.append(p.getName()).append('_');
                }
            }
        }
        return name.append(getName()).toString();
    }

    /** Visits the member and all its descendants, parents first. */
    public void iterate(Consumer<Member> visitor) {
        visitor.accept(this);
        iterateNoRoot(visitor);
    }

    /** Visits all the descendants, parents first. */
    public void iterateNoRoot(Consumer<Member> visitor) {
        for (Member child : children) {
            child.iterate(visitor);
        }
    }

    /** Visits the member and its descendants; when the visitor answers true, the member's branch is skipped. */
    public void iterateLevel(Predicate<Member> visitor) {
        if (visitor.test(this)) {
            return;
        }
        for (Member child : children) {
            child.iterateLevel(visitor);
        }
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** How the member aggregates into its parent (aggoprt). */
    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    /** The member's fields as read from its record, as texts (e.g. datatype of a metric). */
    public Map<String, String> getProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        if (row != null && row.getDynamicObjectType() != null) {
            for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                Object value = row.get(property.getName());
                properties.put(property.getName(), value == null ? null : String.valueOf(value));
            }
        }
        if (datatype != null) {
            properties.put("datatype", datatype);
        }
        return properties;
    }
}
