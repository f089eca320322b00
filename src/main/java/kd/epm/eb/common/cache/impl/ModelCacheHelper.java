/*
 * Loads a whole model once into maps and answers every later dimension, member, view, data set and
 * view-group lookup from them without querying again. load works in a fixed order, because each
 * step reads maps filled by the one before. Dimensions come first, in dseq order, each holding its
 * own member tree as view 0L. Then come the stored views and each dimension's default view, then
 * the data sets and their dimensions, and last the business-model view groups. Lookups by number
 * go through getDimension, which also matches a number in another letter case. Lookups by business
 * model fall back to the default view, or to the dimension's own tree, when no group names a view.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A model loaded from the data store: the model (epm_model), its dimensions (epm_dimension) with
 * their members (the dimension's member tree entity), views (eb_dimensionview, members in
 * eb_viewmember), data sets (eb_dataset, their dimensions in entryentity.datasetdim) and the views each business model uses
 * (eb_dimensionview_group: businessmodel, dimension, view).
 */
public class ModelCacheHelper implements IModelCacheHelper {
    /**
     * The same field list is used for every member entity, so an entity holding members of several
     * dimensions is read once. Its rows are then split by their dimension value.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,longnumber,simplename,shownumber,level,dseq,"
            + "isleaf,disable,enable,dataset,datatype,membersource,use,refview,isagg,dimension,model";
    /**
     * memberid is the id of the dimension member that a view row shows, and view is the view the
     * row belongs to.
     */
    private static final String VIEW_MEMBER_FIELDS = "id,memberid,number,name,parent,longnumber,simplename,shownumber,"
            + "level,dseq,isleaf,disable,enable,dataset,datatype,membersource,use,refview,isagg,view";

    private final Model model;
    /**
     * Keyed by dimension number in dseq order; every list and map built from it later keeps that
     * order.
     */
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();
    /**
     * Holds the same Dimension objects as dimensions, keyed by id.
     */
    private final Map<Long, Dimension> dimensionsById = new LinkedHashMap<>();
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>();
    /**
     * Dimension id to the view id used when no business model group names one.
     */
    private final Map<Long, Long> defaultViews = new HashMap<>();
    /** business model id to dimension number to view ids */
    private final Map<Long, Map<String, List<Long>>> bizModelViews = new HashMap<>();

    /**
     * Instances come only from load, which fills every map before returning.
     */
    private ModelCacheHelper(Model model) {
        this.model = model;
    }

    public static IModelCacheHelper load(Long modelId) {
        QFilter[] byModel = new QFilter("model", "=", modelId).toArray();
        DynamicObject modelRow = QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype,level",
                new QFilter("id", "=", modelId).toArray());
        // When Model.of yields null, a bare Model carrying only the id is used, so getModelobj
        // never returns null.
        Model model = Model.of(modelRow);
        if (model == null) {
            model = new Model();
            model.setId(modelId);
        }
        ModelCacheHelper cache = new ModelCacheHelper(model);
        List<DynamicObject> dimRows = new ArrayList<>(QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,membermodel,issysdimension,dseq,nonenumber,fieldmapped", byModel));
        // Sorting by dseq here is what gives every later dimension list and map its order.
        dimRows.sort(Comparator.comparingInt(r -> r.getInt("dseq")));
        Map<String, DynamicObjectCollection> memberRowsByEntity = new HashMap<>();
        for (DynamicObject row : dimRows) {
            Dimension dim = Dimension.of(row);
            // The cache is keyed by member entity, so dimensions that share an entity cause a
            // single query.
            DynamicObjectCollection memberRows = memberRowsByEntity.computeIfAbsent(dim.getMemberModel(),
                    entity -> QueryServiceHelper.query(entity, MEMBER_FIELDS, byModel));
            List<Member> members = new ArrayList<>();
            for (DynamicObject memberRow : memberRows) {
                // Rows without a dimension value are taken into every dimension that shares the
                // entity. The other rows go only to their own dimension.
                if (memberRow.get("dimension") == null || memberRow.getLong("dimension") == dim.getId()) {
                    Member m = Member.of(memberRow);
                    m.setDimension(dim);
                    members.add(m);
                }
            }
            // Members reach the view in seq order.
            members.sort(Comparator.comparingInt(Member::getSeq));
            // The dimension's own tree is stored as a view with id 0L. This is the view the 0L
            // lookups below, such as getMemberByAnyView, read.
            View own = new View(0L, dim.getNumber(), dim.getName());
            own.load(members);
            dim.putView(own);
            cache.dimensions.put(dim.getNumber(), dim);
            cache.dimensionsById.put(dim.getId(), dim);
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,number,name,dimension,isdefault", byModel)) {
            Dimension dim = cache.dimensionsById.get(row.getLong("dimension"));
            // Views whose dimension is not in the model are dropped.
            if (dim == null) {
                continue;
            }
            View view = new View(row.getLong("id"), row.getString("number"), row.getString("name"));
            view.load(viewMembers(view.getId(), dim));
            dim.putView(view);
            // The first view of a dimension becomes its default until a view flagged isdefault
            // replaces it, and the last flagged view wins. For example, views A (not flagged), B
            // (flagged) and C (not flagged), in that order, give B.
            if (row.getBoolean("isdefault") || !cache.defaultViews.containsKey(dim.getId())) {
                cache.defaultViews.put(dim.getId(), view.getId());
            }
        }
        Map<Long, Set<Long>> datasetDims = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel,entryentity.datasetdim.id", byModel)) {
            // The query returns one row per data set dimension entry, so a data set id repeats.
            // The first row builds the Dataset, and every row adds its entry's dimension id.
            cache.datasets.computeIfAbsent(row.getLong("id"), id -> Dataset.of(row));
            datasetDims.computeIfAbsent(row.getLong("id"), id -> new LinkedHashSet<>()).add(row.getLong("entryentity.datasetdim.id"));
        }
        for (Dataset d : cache.datasets.values()) {
            // Dimensions are added in model order, not entry order. The get on datasetDims always
            // finds a set, since each data set id was added to both maps in the same loop.
            for (Dimension dim : cache.dimensions.values()) {
                if (datasetDims.get(d.getId()).contains(dim.getId())) {
                    d.addDimension(dim);
                }
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview_group", "businessmodel,dimension,view", byModel)) {
            // The row's dimension value is tried as an id first and then as a dimension number.
            // Rows matching neither are dropped.
            Dimension dim = cache.dimensionsById.get(row.getLong("dimension"));
            if (dim == null) {
                dim = cache.dimensions.get(row.getString("dimension"));
            }
            if (dim != null) {
                // The views are kept in row order. The first one is the view that
                // getViewsByBusModel and getViewGroupByBusModelAndDimNumber hand out.
                cache.bizModelViews.computeIfAbsent(row.getLong("businessmodel"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(dim.getNumber(), k -> new ArrayList<>()).add(row.getLong("view"));
            }
        }
        return cache;
    }

    /** The members of a view; each keeps the id of the dimension's member it shows. */
    private static List<Member> viewMembers(Long viewId, Dimension dim) {
        // This runs in two passes. The first maps each row id to the member id it shows, or to the
        // row id itself when memberid is 0. The second rewrites each member's id and parent id
        // through that map, so parents point at the same ids as members. Example: row 10 shows
        // member 5 and row 11, whose parent is row 10, shows member 6; this gives member 6 with
        // parent 5. A parent id that is not among the rows is kept unchanged.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_viewmember", VIEW_MEMBER_FIELDS,
                new QFilter("view", "=", viewId).toArray());
        Map<Long, Long> memberIdOfRow = new HashMap<>();
        for (DynamicObject row : rows) {
            long memberId = row.getLong("memberid");
            memberIdOfRow.put(row.getLong("id"), memberId == 0L ? row.getLong("id") : memberId);
        }
        List<Member> members = new ArrayList<>();
        for (DynamicObject row : rows) {
            Member m = ViewMember.of(row);
            m.setId(memberIdOfRow.get(row.getLong("id")));
            Long parent = memberIdOfRow.get(m.getParentId());
            m.setParentId(parent == null ? m.getParentId() : parent);
            m.setDimension(dim);
            members.add(m);
        }
        members.sort(Comparator.comparingInt(Member::getSeq));
        return members;
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String number) {
        // An exact match is tried first. Only on a miss are the dimensions scanned ignoring case,
        // so "entity" finds "Entity". A null number gives null.
        Dimension d = number == null ? null : dimensions.get(number);
        if (d == null && number != null) {
            for (Dimension each : dimensions.values()) {
                if (number.equalsIgnoreCase(each.getNumber())) {
                    return each;
                }
            }
        }
        return d;
    }

    @Override
    public Dimension getDimension(Long id) {
        return id == null ? null : dimensionsById.get(id);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset d = getDataSet(datasetId);
        // A null or unknown data set id gives all dimensions of the model.
        return d == null ? getDimensionList() : d.dimensions();
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long bizModelId) {
        // This collects the union of the dimensions of every data set of the business model. The
        // second loop then puts that union back into model order.
        Set<Dimension> dims = new LinkedHashSet<>();
        for (Dataset d : datasets.values()) {
            if (d.getBusinessModelId().equals(bizModelId)) {
                dims.addAll(d.dimensions());
            }
        }
        List<Dimension> list = new ArrayList<>();
        for (Dimension dim : dimensions.values()) {
            if (dims.contains(dim)) {
                list.add(dim);
            }
        }
        return list;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return new LinkedHashMap<>(dimensions);
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        for (Dimension d : getDimensionList(datasetId)) {
            map.put(d.getNumber(), d);
        }
        return map;
    }

    @Override
    public Map<String, Dimension> getDimensionMap(String[] numbers) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        if (numbers != null) {
            for (String number : numbers) {
                Dimension d = getDimension(number);
                if (d != null) {
                    // The key is the number as asked, which may differ in letter case from the
                    // dimension's own number.
                    map.put(number, d);
                }
            }
        }
        return map;
    }

    @Override
    public Map<Long, Dimension> getDimensionMapById() {
        return new LinkedHashMap<>(dimensionsById);
    }

    @Override
    public Map<Long, Dimension> getDimensions() {
        return getDimensionMapById();
    }

    @Override
    public String[] getDimensionNums() {
        return dimensions.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        List<Dimension> list = getDimensionList(datasetId);
        String[] nums = new String[list.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = list.get(i).getNumber();
        }
        return nums;
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(viewId, number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long id) {
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(viewId, id);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        // A number that finds no member gives an empty list, whatever the range.
        return inRange(getMember(dimNumber, viewId, number), viewId, range);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, Long id, int range) {
        return inRange(getMember(dimNumber, viewId, id), viewId, range);
    }

    private List<Member> inRange(Member member, Long viewId, int range) {
        List<Member> list = new ArrayList<>();
        if (member == null) {
            return list;
        }
        // A range value RangeEnum does not know is treated as ONLY, which returns just the member.
        RangeEnum r = RangeEnum.getRangeByVal(range);
        if (r == null) {
            r = RangeEnum.ONLY;
        }
        switch (r) {
            case DIRECTSUB:
                list.add(member);
                list.addAll(member.getChildren());
                break;
            case DIRECTSUB_EXCLUDE:
                list.addAll(member.getChildren());
                break;
            // LEVEL and ALL, and likewise LEVEL_EXCLUDE and ALL_EXCLUDE, give the same result
            // here; no level depth is applied.
            case ALL:
            case LEVEL:
                list.addAll(member.getAllMembers());
                break;
            case ALL_EXCLUDE:
            case LEVEL_EXCLUDE:
                list.addAll(member.getChildren(true));
                break;
            case ALL_DETAIL:
                list.addAll(member.getLeaf());
                break;
            case ALL_NOTDETAIL:
                // This gives the non-leaf members of the member's getAllMembers result.
                for (Member m : member.getAllMembers()) {
                    if (!m.isLeaf()) {
                        list.add(m);
                    }
                }
                break;
            case ANCESTOR:
                // Ancestors come root first, and the member itself is not included.
                list.addAll(getParentsByOrder(viewId, member, false));
                break;
            default:
                list.add(member);
        }
        return list;
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String number, int range) {
        List<Member> list = getMember(dimNumber, viewId, number, range);
        // The result is ordered by level and, within a level, by seq.
        list.sort(Comparator.comparingInt(Member::getLevel).thenComparingInt(Member::getSeq));
        return list;
    }

    @Override
    public List<Member> getMembers(Dimension dimension, Long viewId, Set<String> numbers) {
        List<Member> list = new ArrayList<>();
        if (dimension != null && numbers != null) {
            for (String number : numbers) {
                Member m = dimension.getMember(viewId, number);
                if (m != null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Collection<String> numbers) {
        return getMembers(getDimension(dimNumber), viewId, numbers == null ? null : new LinkedHashSet<>(numbers));
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, List<Long> ids) {
        Dimension d = getDimension(dimNumber);
        return d == null ? new ArrayList<>() : d.getMembers(ids, viewId);
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        Dimension d = getDimension(dimNumber);
        return d == null ? new ArrayList<>() : d.getAllMembers(viewId);
    }

    @Override
    public List<Member> getMembersByViews(Dimension dimension, List<Long> viewIds, Set<String> numbers) {
        Map<String, Member> found = new LinkedHashMap<>();
        if (viewIds != null) {
            for (Long viewId : viewIds) {
                for (Member m : getMembers(dimension, viewId, numbers)) {
                    // Views are tried in list order, and for each number the first view that has
                    // it supplies the member.
                    found.putIfAbsent(m.getNumber(), m);
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    @Override
    public Member getMemberByAnyView(Long bizModelId, String dimNumber, String number) {
        // The business model's group views are tried in order first. Then comes the dimension's
        // own tree, and after it every view of the dimension.
        for (Long viewId : viewsOf(bizModelId, dimNumber)) {
            Member m = getMember(dimNumber, viewId, number);
            if (m != null) {
                return m;
            }
        }
        return getMemberByAnyView(dimNumber, number);
    }

    @Override
    public Member getMemberByAnyView(Long bizModelId, String dimNumber, Long id) {
        for (Long viewId : viewsOf(bizModelId, dimNumber)) {
            Member m = getMember(dimNumber, viewId, id);
            if (m != null) {
                return m;
            }
        }
        // Unlike the number overload, the id fallback reads only the dimension's own tree (view
        // 0L) and does not scan the other views.
        Dimension d = getDimension(dimNumber);
        return d == null ? null : d.getMember(0L, id);
    }

    @Override
    public List<Member> getMemberByAnyView(String dimNumber, Long bizModelId, String number, int range) {
        Member member = getMemberByAnyView(bizModelId, dimNumber, number);
        if (member == null) {
            return new ArrayList<>();
        }
        // This finds the view that holds the number, so the range is expanded in that view's tree.
        // The group views are tried first, then the own tree; if the own tree lacks it too, the
        // first view of the dimension that has it. getDimension is not null here, because a member
        // was found.
        Long viewId = 0L;
        for (Long candidate : viewsOf(bizModelId, dimNumber)) {
            if (getMember(dimNumber, candidate, number) != null) {
                viewId = candidate;
                break;
            }
        }
        if (viewId == 0L && getMember(dimNumber, 0L, number) == null) {
            for (View v : getDimension(dimNumber).getViews()) {
                if (v.getMember(number) != null) {
                    viewId = v.getId();
                    break;
                }
            }
        }
        return getMember(dimNumber, viewId, number, range);
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, String number) {
        Dimension d = getDimension(dimNumber);
        if (d == null) {
            return null;
        }
        Member own = d.getMember(0L, number);
        if (own != null) {
            return own;
        }
        for (View v : d.getViews()) {
            Member m = v.getMember(number);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private List<Long> viewsOf(Long bizModelId, String dimNumber) {
        Map<String, List<Long>> views = bizModelViews.get(bizModelId);
        List<Long> list = views == null ? null : views.get(dimNumber);
        // An empty list means the business model has no group views for the dimension.
        return list == null ? Collections.emptyList() : list;
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        Dimension d = getDimension(dimNumber);
        View v = d == null ? null : d.getView(viewId);
        if (v == null) {
            return null;
        }
        List<Member> roots = v.getRootMember();
        // When a view has several roots, only the first is returned.
        return roots.isEmpty() ? null : roots.get(0);
    }

    @Override
    public List<Member> getChildren(Member member, boolean all) {
        return member == null ? new ArrayList<>() : member.getChildren(all);
    }

    @Override
    public List<Member> getParentsByOrder(Long viewId, Member member, boolean self) {
        List<Member> list = new ArrayList<>();
        if (member == null) {
            return list;
        }
        Member current = member;
        if (member.getDimension() != null) {
            // The member is looked up again by id in the given view, so its ancestors come from
            // that view's tree. When the view lacks it, the member passed in is used.
            Member inView = member.getDimension().getMember(viewId, member.getId());
            if (inView != null) {
                current = inView;
            }
        }
        for (Member p = current.getParent(); p != null; p = p.getParent()) {
            // Inserting at the front builds the list root first.
            list.add(0, p);
        }
        if (self) {
            list.add(current);
        }
        return list;
    }

    @Override
    public Set<String> getLeafOfNumbers(Member member) {
        Set<String> numbers = new LinkedHashSet<>();
        if (member != null) {
            for (Member leaf : member.getLeaf()) {
                numbers.add(leaf.getNumber());
            }
        }
        return numbers;
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        return datasetId == null ? null : datasets.get(datasetId);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset d = getDataSet(datasetId);
        // A null or unknown data set gives 0L.
        return d == null ? 0L : d.getBusinessModelId();
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long bizModelId) {
        Map<String, Long> map = new LinkedHashMap<>();
        Map<String, List<Long>> views = bizModelViews.get(bizModelId);
        // For each dimension in model order, the first group view is used. Failing that, the
        // default view is used, unless the dimension is in View.NoViewDimNums; such dimensions are
        // left out of the map.
        for (Dimension d : dimensions.values()) {
            List<Long> ids = views == null ? null : views.get(d.getNumber());
            if (ids != null && !ids.isEmpty()) {
                map.put(d.getNumber(), ids.get(0));
            } else if (!View.NoViewDimNums.contains(d.getNumber())) {
                map.put(d.getNumber(), getDefaultViewIdOnDim(d.getNumber()));
            }
        }
        return map;
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        return getViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        Long viewId = getViewsByBusModel(bizModelId).get(dimNumber);
        // This gives 0L for dimensions left out of the map, such as those in NoViewDimNums.
        return viewId == null ? 0L : viewId;
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByBusModel(Long bizModelId) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        Map<String, List<Long>> views = bizModelViews.get(bizModelId);
        if (views != null) {
            for (Map.Entry<String, List<Long>> e : views.entrySet()) {
                // The lists are copied, so callers can change them without touching the cache.
                map.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        return map;
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId) {
        return getViewGroupViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        return new ArrayList<>(viewsOf(bizModelId, dimNumber));
    }

    @Override
    public List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewGroupViewsByBusModelAndDimNumber(getBusModelByDataSet(datasetId), dimNumber);
    }

    @Override
    public Long getViewGroupByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        List<Long> views = viewsOf(bizModelId, dimNumber);
        // This gives the first group view, or else the dimension's default view, which is 0L when
        // the dimension has none.
        return views.isEmpty() ? getDefaultViewIdOnDim(dimNumber) : views.get(0);
    }

    @Override
    public Long getDefaultViewIdOnDim(String dimNumber) {
        Dimension d = getDimension(dimNumber);
        Long viewId = d == null ? null : defaultViews.get(d.getId());
        return viewId == null ? 0L : viewId;
    }

    @Override
    public Map<String, String> getBpMemberYearMap() {
        Map<String, String> map = new HashMap<>();
        Dimension bp = getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        if (bp == null) {
            return map;
        }
        for (Member m : bp.getAllMembers()) {
            Member year = m;
            // Each member climbs until its ancestor's parent is a root, and that ancestor is taken
            // as the member's year. With root R, child Y and grandchild M, both M and Y map to Y,
            // while R is left out because it has no parent.
            while (year.getParent() != null && year.getParent().getParent() != null) {
                year = year.getParent();
            }
            if (year.getParent() != null) {
                map.put(m.getNumber(), year.getNumber());
            }
        }
        return map;
    }
}
