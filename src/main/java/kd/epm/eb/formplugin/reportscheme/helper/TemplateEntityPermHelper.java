/*
 * Reads a report scheme's template-to-organization assignments and turns them into template id
 * sets, entity member id sets, or per-template range descriptors. getTemplateEntityRangeMap
 * queries eb_templateorg by scheme and fetches deleted entities for every record whose range is
 * not ONLY. It caches its map in an instance field, so later calls on the same instance return
 * that map whatever schemeId they pass. getEntityPermInScheme reads distinct (org, range) pairs
 * and expands each one through parseEntityRange against the model cache. getTemplatePermInScheme
 * returns the distinct template ids.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

public class TemplateEntityPermHelper {

    private static final Log log = LogFactory.getLog(TemplateEntityPermHelper.class);

    /**
     * Cache keyed by template id. It is assigned only at the end of getTemplateEntityRangeMap and
     * is not reset anywhere in this class.
     */
    private Map<Long,Set<Map<String,Object>>> templateEntityRange;


    /**
     * The scheme id is bound as a query parameter rather than joined into the SQL text.
     */
    private SqlBuilder getFilterSchemeIdSql(Long schemeId) {
        SqlBuilder sqlBuilder = new SqlBuilder();

        sqlBuilder.append("select ftemplateid,forgid,forgrange from t_eb_templateorg where fschemeid = ? " , schemeId);

        return sqlBuilder;
    }

    /**
     * Runs the given query on the epm route and wraps each usable row in a TemplateEntityDto. The
     * DataSet is closed by try-with-resources even if reading fails.
     */
    private List<TemplateEntityDto> getTemplateEntityList(SqlBuilder sqlBuilder) {
        List<TemplateEntityDto> result = new ArrayList<>(16);

        try (DataSet dataSet = DB.queryDataSet("queryTemplateOrgList", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong("ftemplateid");
                Long orgId = next.getLong("forgid");
                Integer orgrange = next.getInteger("forgrange");
                // Rows whose template or org id counts as empty under IDUtils.isEmptyLong are
                // dropped rather than producing a DTO.
                if (IDUtils.isEmptyLong(templateId) || IDUtils.isEmptyLong(orgId)) {
                    continue;
                }
                TemplateEntityDto reportPreparationTemplateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);

                result.add(reportPreparationTemplateEntityDto);
            }
        }
        return result;
    }

    /**
     * Builds a map from template id to a set of descriptor maps. Each descriptor has "range" = org
     * id, '#', range string; for example, org 1001 with orgrange "2" gives "1001#2". Descriptors
     * for records that have deleted entities also carry "deleteentity" and "record".
     */
    public Map<Long,Set<Map<String,Object>>> getTemplateEntityRangeMap(Long schemeId) {
        if(templateEntityRange!=null){
            return templateEntityRange;
        }

        Map<Long,Set<Map<String,Object>>> result = new HashMap(16);
        long startTime = System.currentTimeMillis();

        QFilter qFilter = new QFilter("scheme","=",schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateorg",
                "id,org.id, orgrange, template.id", qFilter.toArray());

        // Only ids of records whose orgrange string differs from ONLY's index string are passed to
        // the deleted-entity lookup.
        List<Object> collect = query.stream().filter(x -> !RangeEnum.ONLY.getIndStr().equals(x.getString("orgrange")))
                .map(x -> x.getLong("id")).collect(Collectors.toList());

        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(collect);

        log.info("getTemplateEntityRangeMap recordSet:{},collectSet:{}, time:{}",
                query.size(), collect.size(), System.currentTimeMillis() - startTime);
        for(DynamicObject object : query){
            Long template = object.getLong("template.id");
            Long org = object.getLong("org.id");
            String orgrange = object.getString("orgrange");
            // Groups descriptors by template. Because the set holds maps, two rows with the same
            // org and range and no deleted entities compare equal and collapse into one entry.
            Set<Map<String, Object>> maps = result.computeIfAbsent(template, t -> new HashSet<>(16));

            Map<String, Object> map = new HashMap<>(2);
            map.put("range",org+"#"+orgrange);

            // The record id is stored only alongside a non-empty deleted-entity set, tying those
            // exclusions to their source record.
            Set<Long> deleteentity = recordDeleteEntity.get(object.getLong("id"));
            if (CollectionUtils.isNotEmpty(deleteentity)) {
                map.put("deleteentity", deleteentity);
                map.put("record", object.getLong("id"));
            }
            maps.add(map);
        }
        // Only the outer map is copied before caching; the inner sets are the same objects held in
        // result.
        this.templateEntityRange = new HashMap<>(result);
        return templateEntityRange;
    }

    /***
     * 获取方案的维度成员权限包含
     * @param schemeId 方案ID
     * @param modelCacheHelper 维度缓存方案
     * @param entityViewId 组织视图ID
     * @return entityId 维度成员ID
     */
    public Set<Long> getEntityPermInScheme(Long schemeId, IModelCacheHelper modelCacheHelper, Long entityViewId) {
        // A blank scheme id or a missing cache helper returns an immutable empty set.
        if (IDUtils.isEmptyLong(schemeId) || modelCacheHelper == null) {
            return Collections.emptySet();
        }

        // The linked set merges entities covered by overlapping ranges and keeps them in
        // first-seen order.
        Set<Long> result = new LinkedHashSet<>();

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid, forgrange from t_eb_templateorg where fschemeid = ? ", schemeId);
        // Grouping makes each (org, range) pair arrive once, so each range is expanded only once.
        sqlBuilder.append(" group by forgid, forgrange");

        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long forgid = next.getLong("forgid");
                Integer forgrange = next.getInteger("forgrange");
                result.addAll(parseEntityRange(modelCacheHelper, entityViewId, forgid, forgrange));
            }
        }

        return result;
    }

    /**
     * Returns the distinct template ids assigned in the scheme, in the order the query yields
     * them.
     */
    public Set<Long> getTemplatePermInScheme(Long schemeId) {

        Set<Long> result = new LinkedHashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftemplateid from t_eb_templateorg where fschemeid = ? ",schemeId);
        sqlBuilder.append(" group by ftemplateid");

        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long ftemplateid = next.getLong("ftemplateid");
                result.add(ftemplateid);
            }
        }

        return result;
    }

    /**
     * 解析成员范围获取成员包含成员ID
     * @param modelCacheHelper 维度缓存方案
     * @param entityViewId 组织视图ID
     * @param entityId 组织成员ID
     * @param range 成员范围
     * @return entityId 维度成员ID
     */
    public Set<Long> parseEntityRange(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer range) {

        Set<Long> result = new HashSet<>(16);
        // An ONLY range returns the entity id alone, without checking that the member exists in
        // the cache.
        if (RangeEnum.ONLY.getIndex() == range) {
            result.add(entityId);
            return result;
        }

        // The id is resolved to a member in the given view. An unknown id yields an empty set.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if (member == null) {
            return result;
        }

        // Fetches the members covered by the range, looked up by the member's number.
        List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                entityViewId, member.getNumber(), range);
        for (Member childMember : memberList) {
            // Members whose number ends with "offsetentry" are excluded from the result.
            if(childMember.getNumber().endsWith("offsetentry")){
                continue;
            }
            result.add(childMember.getId());
        }
        return result;
    }
}
