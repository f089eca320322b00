package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.SysDimensionEnum;

/** A dimension of a model with its members: its own tree (view 0) and one tree per view. */
public class Dimension extends BaseCache {
    private static final long serialVersionUID = 1L;

    private String shortNumber;
    private String memberModel;
    private String memberTable;
    private boolean preset;
    private int seq;
    private String noneNumber;
    private String fieldMapped;
    private final Map<Long, View> views = new LinkedHashMap<>();

    static Dimension of(DynamicObject row) {
        Dimension d = new Dimension();
        d.setId(row.getLong("id"));
        d.setNumber(row.getString("number"));
        d.setName(row.getString("name"));
        d.shortNumber = row.getString("shortnumber");
        SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(d.getNumber());
        d.memberModel = row.getString("membermodel");
        if (d.memberModel == null) {
            d.memberModel = SysDimensionEnum.getMemberTreemodelByNumber(d.getNumber());
        }
        d.memberTable = sys != null ? sys.getMemberTreetable() : "t_eb_structofdefined";
        d.preset = row.get("issysdimension") != null ? row.getBoolean("issysdimension") : sys != null;
        d.seq = row.getInt("dseq");
        d.noneNumber = row.getString("nonenumber");
        if (d.noneNumber == null) {
            d.noneNumber = d.getNumber() + "None";
        }
        d.fieldMapped = row.getString("fieldmapped");
        return d;
    }

    void putView(View view) {
        views.put(view.getId(), view);
    }

    /** The view; null or 0 gives the dimension's own tree. */
    public View getView(Long viewId) {
        View v = views.get(viewId == null ? 0L : viewId);
        return v != null ? v : views.get(0L);
    }

    public View getView(long viewId) {
        return getView(Long.valueOf(viewId));
    }

    Collection<View> getViews() {
        return views.values();
    }

    /** The ids of the dimension's views (the base tree, view 0, left out). */
    public List<Long> getViewList() {
        List<Long> ids = new ArrayList<>();
        for (Long id : views.keySet()) {
            if (id != null && id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getMemberTable() {
        return memberTable;
    }

    public boolean isPreset() {
        return preset;
    }

    public int getSeq() {
        return seq;
    }

    public String getNoneNumber() {
        return noneNumber;
    }

    public String getFieldMapped() {
        return fieldMapped;
    }

    /** The number of the preset dimension, or this dimension's number. */
    public String getDimNum() {
        return getNumber();
    }

    public Member getMember(String number) {
        return getMember(0L, number);
    }

    /** The member of the id in the own tree (no view). */
    public Member getMember(Long id) {
        return getMember(0L, id);
    }

    public Member getMember(Long viewId, String number) {
        View v = getView(viewId);
        return v == null ? null : v.getMember(number);
    }

    public Member getMember(Long viewId, Long id) {
        View v = getView(viewId);
        return v == null ? null : v.getMember(id);
    }

    public List<Member> getMember(Long viewId, Collection<Long> ids) {
        return getMembers(ids, viewId);
    }

    public List<Member> getMembers(Collection<Long> ids, Long viewId) {
        List<Member> list = new ArrayList<>();
        if (ids != null) {
            for (Long id : ids) {
                Member m = getMember(viewId, id);
                if (m != null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    /** The member of the number in the own tree, whatever view it is shown in. */
    public Member getStructOfMember(String number) {
        return getMember(0L, number);
    }

    public List<Member> getAllMembers() {
        return getAllMembers(0L);
    }

    public List<Member> getAllMembers(Long viewId) {
        View v = getView(viewId);
        return v == null ? new ArrayList<>() : v.getAllMembers();
    }

    public List<Member> getAllMembersByAllView() {
        List<Member> list = new ArrayList<>();
        for (View v : views.values()) {
            list.addAll(v.getAllMembers());
        }
        return list;
    }

    /** The members of the data set: those kept for it and those kept for no data set. */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        List<Member> list = new ArrayList<>();
        for (Member m : getAllMembers()) {
            if (m.getDatasetId() == null || m.getDatasetId() == 0L || m.getDatasetId().equals(datasetId)) {
                list.add(m);
            }
        }
        return list;
    }

    public List<Member> getLeafMembers() {
        List<Member> list = new ArrayList<>();
        for (Member m : getAllMembers()) {
            if (m.isLeaf()) {
                list.add(m);
            }
        }
        return list;
    }

    /** Whether the members of the member tree form can be disabled. */
    public static boolean hasDisable(String memberModel) {
        return !SysDimensionEnum.Year.getMemberTreemodel().equals(memberModel)
                && !SysDimensionEnum.Period.getMemberTreemodel().equals(memberModel);
    }

    /** Whether the members of the member tree form have a short name. */
    public static boolean hasSimpleName(String memberModel) {
        return SysDimensionEnum.Entity.getMemberTreemodel().equals(memberModel)
                || SysDimensionEnum.InternalCompany.getMemberTreemodel().equals(memberModel);
    }
}
