/*
 * Reads RPA integration sheet mappings and the report templates linked to them. It checks that a
 * single mapping's template still exists and is of type "4", and builds DTOs, including catalog
 * and parent catalog data, for a scheme's type-"4" mappings. Both the DTO list and the list of
 * their mapping ids can be cached in an IPageCache as JSON under scheme-specific keys, and
 * removeLeafNodeCache drops both keys.
 */
package kd.epm.eb.formplugin.regularreport.cellmapping.dao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.regularreport.cellmapping.dto.EbSheetMappingDto;

public class RegularCellMappingDao {

    private static final String ENTITY_NAME = "eb_rpa_integration_sheet";
    private static final String FORM_TEMPLATE_ENTITY = "eb_templateentity";
    public static final String LEAF_NODE_IDS_ = "leafnodeids_";

    /**
     * Holder class. The single instance is created when getInstance first touches InnerClass.
     */
    private static class InnerClass {
        private static final RegularCellMappingDao instance;

        static {
            instance = new RegularCellMappingDao();
        }
    }

    public static RegularCellMappingDao getInstance() {
        return RegularCellMappingDao.InnerClass.instance;
    }

    /**
     * Returns a localized error message, or an empty string when the mapping's template exists and
     * has type "4".
     */
    public String checkTemp(Long sheetMappingId) {
        DynamicObject dy =
                QueryServiceHelper.queryOne(ENTITY_NAME, "template,template.templatetype",
                        new QFilter[]{
                                new QFilter("id", "=",
                                        sheetMappingId)
                        });
        // Both a missing mapping row and an empty template id produce the "template does not
        // exist" message.
        if (null == dy || IDUtils.isEmptyLong(dy.getLong("template"))) {
            return ResManager.loadKDString("报表模板不存在，请检查。", "RpaSheetMappingListPlugin_22",
                    "epm-eb-formplugin", new Object[0]);
        }
        String tempType = dy.getString("template.templatetype");
        // Any template type other than "4" is reported as a changed template type.
        boolean isform = StringUtils.equals("4", tempType);
        if (!isform) {
            return ResManager.loadKDString("报表模板类型发生改变，请检查。", "RpaSheetMappingListPlugin_26",
                    "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    public List<EbSheetMappingDto> queryEbSheetMappingDto(Long schemeId) {
        QFilter schemeFilter = new QFilter("rpainte", "=", schemeId);
        // Only mappings that have a template of type "4" are kept, the same condition checkTemp
        // enforces for a single mapping.
        List<DynamicObject> sheetMappings = QueryServiceHelper.query(ENTITY_NAME,
                "id,sheetname,template,template.name,template.number,template.templatetype,"
                        + "template.templatecatalog,template.templatecatalog.name,"
                        + "template.templatecatalog.number",
                new QFilter[]{
                        schemeFilter}).stream()
                .filter(v -> IDUtils.isNotEmptyLong(v.getLong("template")) && StringUtils
                        .equals("4", v.getString("template.templatetype"))).collect(
                        Collectors.toList());
        List<EbSheetMappingDto> result = new ArrayList<EbSheetMappingDto>(sheetMappings.size());
        if (sheetMappings == null || sheetMappings.isEmpty()) {
            return result;
        }
        // Catalogs are looked up once for all the distinct catalog ids, not once per mapping.
        Set<Long> cids = sheetMappings.stream()
                .map(v -> v.getLong("template.templatecatalog"))
                .collect(Collectors.toSet());
        DynamicObjectCollection dys =
                QueryServiceHelper.query("eb_templatecatalog", "id,number,parent",
                        new QFilter[]{
                                new QFilter("id", "in", cids)
                        });
        // Maps catalog id to parent id. Catalogs numbered "root" are left out, and on duplicate
        // ids the later row wins.
        Map<Long, Long> catalogParentMap = dys.stream()
                .filter(v -> !"root".equals(v.getString("number")))
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("parent"), (o1, o2) -> o2));
        for (DynamicObject sheetMapping : sheetMappings) {
            EbSheetMappingDto ebSheetMappingDto = new EbSheetMappingDto();
            ebSheetMappingDto.setSheetMappingId(sheetMapping.getLong("id"));
            // Mappings without a template number or catalog number are skipped, and their DTO is
            // discarded.
            if (IDUtils.isEmptyLong(sheetMapping.getLong("template")) || StringUtils
                    .isEmpty(sheetMapping.getString("template.number")) || StringUtils
                    .isEmpty(sheetMapping.getString("template.templatecatalog.number"))) {
                continue;
            }
            ebSheetMappingDto.setSheetName(sheetMapping.getString("sheetname"));
            String tempNumber = sheetMapping.getString("template.number");
            ebSheetMappingDto.setTempNumber(tempNumber);
            ebSheetMappingDto.setTempName(sheetMapping.getString("template.name"));
            ebSheetMappingDto.setTempCatalogId(sheetMapping.getString("template.templatecatalog"));
            ebSheetMappingDto.setTempCatalogNumber(sheetMapping.getString("template.templatecatalog.number"));
            ebSheetMappingDto.setTempCatalogName(sheetMapping.getString("template.templatecatalog.name"));
            // The map only holds catalogs used directly by the queried templates. The parent id is
            // therefore kept only when the parent catalog is itself one of them, is not "root",
            // and has a non-zero parent of its own. For example, if catalog 11 has parent 10 and
            // 10 is in the map with parent 5, the result is "10". If 10 is absent from the map,
            // the result is "0".
            Long pid = catalogParentMap.get(sheetMapping.getLong("template.templatecatalog"));
            boolean noParent = catalogParentMap.get(pid) == null || catalogParentMap.get(pid) == 0;
            ebSheetMappingDto.setTempCatalogParentId(String.valueOf(noParent ? 0L : pid));
            BigDecimal versionNumber = null;
            String version =
                    versionNumber != null ? versionNumber.setScale(1, RoundingMode.HALF_UP)
                            .toPlainString() : "";
            ebSheetMappingDto.setVersionNumber("V" + version);
            result.add(ebSheetMappingDto);
        }
        return result;
    }

    /**
     * The cache key is "leafnodeids_" plus the scheme id. A blank cached value triggers a query,
     * and the result is stored as a JSON list of id strings.
     */
    public List<String> getLeafNodeIdsFromCache(Long schemeId, IPageCache pageCache) {
        List<String> nodeIds = new ArrayList<>(8);
        String leafNodeIdKey = LEAF_NODE_IDS_ + schemeId;
        String leafNodeIds = pageCache.get(leafNodeIdKey);
        // Ids come from a fresh DTO query, not from the DTO cache below.
        if(StringUtils.isBlank(leafNodeIds)){
            List<Long> sheetMappingIds = queryEbSheetMappingIds(schemeId);
            nodeIds = sheetMappingIds.stream().map(String::valueOf).collect(Collectors.toList());
            leafNodeIds = SerializationUtils.toJsonString(nodeIds);
            pageCache.put(leafNodeIdKey, leafNodeIds);
        }else {
            nodeIds = SerializationUtils.fromJsonStringToList(leafNodeIds, String.class);
        }
        return nodeIds;
    }

    /**
     * Removes both keys written by getLeafNodeIdsFromCache and queryEbSheetMappingDtoFromCache, so
     * the next call to either one queries the data again.
     */
    public void removeLeafNodeCache(Long rpaInteId, IPageCache pageCache) {
        String leafNodeIdKey = LEAF_NODE_IDS_ + rpaInteId;
        String key = EbSheetMappingDto.class.getName() + "_" + rpaInteId;
        pageCache.remove(leafNodeIdKey);
        pageCache.remove(key);
    }

    /**
     * The cache key is the DTO class name, an underscore, and the scheme id. This must match the
     * key built in removeLeafNodeCache for removal to work.
     */
    public List<EbSheetMappingDto> queryEbSheetMappingDtoFromCache(Long schemeId, IPageCache pageCache) {
        String key = EbSheetMappingDto.class.getName() + "_" + schemeId;
        String value = pageCache.get(key);
        List<EbSheetMappingDto> ebSheetMappingDtos;
        if(StringUtils.isBlank(value)){
            ebSheetMappingDtos = getInstance().queryEbSheetMappingDto(schemeId);
            value = SerializationUtils.toJsonString(ebSheetMappingDtos);
            pageCache.put(key, value);
        }else {
            ebSheetMappingDtos = SerializationUtils.fromJsonStringToList(value, EbSheetMappingDto.class);
        }
        return ebSheetMappingDtos;
    }


    /**
     * Returns ids only for the DTOs that passed all the filters in queryEbSheetMappingDto, in the
     * same order.
     */
    private List<Long> queryEbSheetMappingIds(Long schemeId) {
        List<EbSheetMappingDto> sheetMappingDTOS = queryEbSheetMappingDto(schemeId);
        return sheetMappingDTOS.stream().map(EbSheetMappingDto::getSheetMappingId).collect(Collectors.toList());
    }

}
