package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/** The cached structure of one model: its dimensions, views, members, data sets and business models. */
public interface IModelCacheHelper {

    Model getModelobj();

    Dimension getDimension(String number);

    Dimension getDimension(Long id);

    List<Dimension> getDimensionList();

    /** The dimensions of the data set. */
    List<Dimension> getDimensionList(Long datasetId);

    List<Dimension> getDimensionListByBusModel(Long bizModelId);

    Map<String, Dimension> getDimensionMap();

    Map<String, Dimension> getDimensionMap(Long datasetId);

    Map<String, Dimension> getDimensionMap(String[] numbers);

    Map<Long, Dimension> getDimensionMapById();

    Map<Long, Dimension> getDimensions();

    String[] getDimensionNums();

    String[] getDimensionNums(Long datasetId);

    Member getMember(String dimNumber, Long viewId, String number);

    Member getMember(String dimNumber, Long viewId, Long id);

    /** The members in the range (RangeEnum index) of the member. */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    List<Member> getMember(String dimNumber, Long viewId, Long id, int range);

    /** getMember with a range, the members sorted by level and sequence. */
    List<Member> getMemberSort(String dimNumber, Long viewId, String number, int range);

    List<Member> getMembers(Dimension dimension, Long viewId, Set<String> numbers);

    List<Member> getMembers(String dimNumber, Long viewId, Collection<String> numbers);

    List<Member> getMembers(Long viewId, String dimNumber);

    /** The members with the ids. */
    List<Member> getMembers(String dimNumber, Long viewId, List<Long> ids);

    List<Member> getMembersByViews(Dimension dimension, List<Long> viewIds, Set<String> numbers);

    Member getMemberByAnyView(Long bizModelId, String dimNumber, String number);

    Member getMemberByAnyView(Long bizModelId, String dimNumber, Long id);

    Member getMemberByAnyView(String dimNumber, String number);

    /** The members in the range of the member, in the first of the business model's views that has it. */
    List<Member> getMemberByAnyView(String dimNumber, Long bizModelId, String number, int range);

    Member getRootMember(String dimNumber, Long viewId);

    /** The children of the member; with all, every descendant. */
    List<Member> getChildren(Member member, boolean all);

    /** The parents of the member from the root down; with self, the member last. */
    List<Member> getParentsByOrder(Long viewId, Member member, boolean self);

    Set<String> getLeafOfNumbers(Member member);

    Dataset getDataSet(Long datasetId);

    Long getBusModelByDataSet(Long datasetId);

    /** The view of each dimension in the business model (dimension number to view id). */
    Map<String, Long> getViewsByBusModel(Long bizModelId);

    Map<String, Long> getViewsByDataSet(Long datasetId);

    Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber);

    Map<String, List<Long>> getViewGroupViewsByBusModel(Long bizModelId);

    Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId);

    List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bizModelId, String dimNumber);

    List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /** The first view of the dimension's view group in the business model. */
    Long getViewGroupByBusModelAndDimNumber(Long bizModelId, String dimNumber);

    Long getDefaultViewIdOnDim(String dimNumber);

    /** The year member number of each budget period member number. */
    Map<String, String> getBpMemberYearMap();

    /** The member's ancestors, the nearest first, after the member itself if asked. */
    default List<Member> getParents(Long viewId, Member member, boolean self) {
        List<Member> list = getParentsByOrder(viewId, member, self);
        Collections.reverse(list);
        return list;
    }

    /** The view of the dimension in the data set's business model; 0 for none. */
    default Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        Long viewId = getViewsByDataSet(datasetId).get(dimNumber);
        return viewId == null ? 0L : viewId;
    }

    /** The views of the business model's dimensions, with 0 (the base tree) for those without a view. */
    default Map<String, Long> getViewsByBusModelIncludeBase(Long bizModelId) {
        Map<String, Long> views = new LinkedHashMap<>();
        for (Dimension dimension : getDimensionList()) {
            views.put(dimension.getNumber(), 0L);
        }
        views.putAll(getViewsByBusModel(bizModelId));
        return views;
    }

    /** The dimensions of the numbers, in the model's order; unknown numbers are left out. */
    default List<Dimension> getDimensionList(String[] numbers) {
        Set<String> wanted = new HashSet<>(Arrays.asList(numbers));
        List<Dimension> dimensions = new ArrayList<>();
        for (Dimension dimension : getDimensionList()) {
            if (wanted.contains(dimension.getNumber())) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /** The members of the range from the member, hidden (cosmic) members included. */
    default List<Member> getMemberIncludeCosmic(String dimNumber, long viewId, String number, int range) {
        return getMember(dimNumber, viewId, number, range);
    }

    /** The view group of each dimension of the business model that has one. */
    default Map<String, Long> getViewGroupsByBusModel(Long bizModelId) {
        Map<String, Long> groups = new LinkedHashMap<>();
        for (Dimension dimension : getDimensionList()) {
            Long group = getViewGroupByBusModelAndDimNumber(bizModelId, dimension.getNumber());
            if (group != null && group != 0L) {
                groups.put(dimension.getNumber(), group);
            }
        }
        return groups;
    }
}
